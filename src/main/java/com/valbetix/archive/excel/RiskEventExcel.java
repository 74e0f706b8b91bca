/*
 * Flat export row for risk events, which EasyExcel writes with each ExcelProperty text as a column
 * header. Every field is a String, so status codes and occurredAt must be turned into display text
 * before the row is filled.
 */
package com.valbetix.archive.excel;

import com.alibaba.excel.annotation.ExcelProperty;

import lombok.Data;

/**
 * 风险事件导出行
 */
@Data
public class RiskEventExcel {

    @ExcelProperty("事件类型")
    private String eventType;

    @ExcelProperty("事件名称")
    private String eventName;

    @ExcelProperty("状态")
    private String status;

    @ExcelProperty("用户ID")
    private String userId;

    @ExcelProperty("用户角色")
    private String userRole;

    @ExcelProperty("关联用户")
    private String relatedUser;

    @ExcelProperty("描述")
    private String description;

    @ExcelProperty("发生时间")
    private String occurredAt;

    @ExcelProperty("处理人")
    private String handler;

    @ExcelProperty("处理备注")
    private String handleNote;
}
