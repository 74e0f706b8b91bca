package com.valbetix.archive.vo;

import lombok.Data;

/**
 * 会话存档 - 消息展示VO
 * 用于前端查看的会话消息数据
 */
@Data
public class ArchiveMessageVO {

    /** ID */
    private Long id;

    /** 消息唯一标识 */
    private String msgid;

    /** 消息序号 */
    private Long seq;

    /** 企业ID */
    private String corpId;

    /** 行为 */
    private String action;

    /** 发送人 */
    private String fromUser;

    /** 发送人昵称 */
    private String fromUserName;

    /** 发送人角色 */
    private String fromRole;

    /** 接收人 */
    private String toUser;

    /** 群聊接收人列表 */
    private String tolist;

    /** 群聊ID */
    private String roomid;

    /** 消息类型 */
    private String msgtype;

    /** 消息发送时间戳 */
    private Long msgtime;

    /** 消息发送时间（格式化为字符串） */
    private String msgTimeStr;

    /** 消息内容 */
    private String content;

    /** 媒体资源数据 */
    private String mediaData;

    /** 关联会话ID */
    private String sessionId;

    /** 解密状态 */
    private Integer decryptStatus;

    /** 解密错误信息 */
    private String decryptError;

    /** 创建时间 */
    private String createdAt;

    /** 更新时间 */
    private String updatedAt;

}
