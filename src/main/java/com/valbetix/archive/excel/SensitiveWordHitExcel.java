/*
 * Export row for sensitive word hits, with column headers taken from each ExcelProperty. createdAt
 * is a String, so the hit time is formatted before export, while hitCount stays numeric.
 */
package com.valbetix.archive.excel;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * 敏感词命中导出行
 */
@Data
public class SensitiveWordHitExcel {

    @ExcelProperty("敏感词")
    private String word;

    @ExcelProperty("消息内容")
    private String msgContent;

    @ExcelProperty("发送人")
    private String senderId;

    @ExcelProperty("发送人角色")
    private String senderRole;

    @ExcelProperty("接收人")
    private String receiverId;

    @ExcelProperty("会话ID")
    private String sessionId;

    @ExcelProperty("命中次数")
    private Integer hitCount;

    @ExcelProperty("命中时间")
    private String createdAt;
}
