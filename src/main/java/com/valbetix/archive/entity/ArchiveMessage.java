/*
 * Maps one row of archive_messages for a pulled chat record. It holds the ids and seq from the
 * pull, the sender and receiver fields taken from the decrypted body, and either the text in
 * content or any other body as JSON in mediaData, along with the decryption outcome.
 */
package com.valbetix.archive.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 会话存档消息
 */
@Data
@TableName("archive_messages")
public class ArchiveMessage {

    /**
     * Set by the database on insert; the pull code recognises an already stored message by msgid
     * together with corpId, not by this id.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 消息唯一标识 */
    private String msgid;

    /** 消息序号 */
    private Long seq;

    /** 企业ID */
    private String corpId;

    /** 行为：send / recall / switch */
    private String action;

    /** 发送人 */
    private String fromUser;

    /** 发送人角色：INTERNAL / EXTERNAL */
    private String fromRole;

    /** 接收人 */
    private String toUser;

    /** 接收人列表（JSON数组） */
    private String tolist;

    /** 群聊ID */
    private String roomid;

    /** 消息类型 */
    private String msgtype;

    /** 消息发送时间（毫秒） */
    private Long msgtime;

    /** 文本内容 */
    private String content;

    /** 媒体资源数据（JSON） */
    private String mediaData;

    /** 会话ID */
    private String sessionId;

    /** 解密状态：1 成功，0 失败 */
    private Integer decryptStatus;

    /** 解密错误信息 */
    private String decryptError;

    private LocalDateTime createdAt;

    private LocalDateTime updatedAt;
}
