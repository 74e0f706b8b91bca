/*
 * Maps one row of archive_sensitive_word_hits, which records a word matching a message. The word's
 * id and text are copied next to the message row id, its content, sender, receiver and session.
 */
package com.valbetix.archive.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 敏感词命中记录
 */
@Data
@TableName("archive_sensitive_word_hits")
public class SensitiveWordHit {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String corpId;

    private Long wordId;

    private String word;

    /** 消息表ID */
    private Long msgId;

    private String msgContent;

    private String senderId;

    private String senderRole;

    private String receiverId;

    private String sessionId;

    private Integer hitCount;

    private LocalDateTime createdAt;
}
