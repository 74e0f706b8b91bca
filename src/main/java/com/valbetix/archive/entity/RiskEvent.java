/*
 * Maps one row of archive_risk_events for one detected risk. It records who caused it, the other
 * party, the message row and session it came from, and its handling status, handler, note and
 * time.
 */
package com.valbetix.archive.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 风险事件
 */
@Data
@TableName("archive_risk_events")
public class RiskEvent {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String corpId;

    private String eventType;

    private String eventName;

    /** 0 待处理，1 已处理，2 无需处理 */
    private Integer status;

    private String userId;

    private String userName;

    private String userRole;

    /**
     * Id of the other party, such as the customer whose message was recalled; the display name
     * goes in relatedUserName, which has no column.
     */
    private String relatedUser;

    /** 关联用户名称（仅展示） */
    @TableField(exist = false)
    private String relatedUserName;

    private String description;

    /** 消息表ID */
    private Long msgId;

    private String sessionId;

    private LocalDateTime occurredAt;

    private String handler;

    private String handleNote;

    private LocalDateTime handledAt;

    private LocalDateTime createdAt;
}
