/*
 * Maps one row of archive_sensitive_words, which defines one word per corp, the sender side and
 * chat kind it applies to, a status where 1 means enabled, and a running matchCount.
 */
package com.valbetix.archive.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 敏感词
 */
@Data
@TableName("archive_sensitive_words")
public class SensitiveWord {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String corpId;

    private String word;

    private String category;

    /** 员工 / 客户 / 全部 */
    private String targetType;

    /** 单聊 / 群聊 / 全部 */
    private String chatType;

    /** 1 启用 */
    private Integer status;

    private Integer matchCount;
}
