/*
 * Maps one row of archive_risk_configs, which switches one risk event type on or off for a corp:
 * enabled equal to 1 means on, and threshold is a limit in minutes.
 */
package com.valbetix.archive.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 风控规则配置
 */
@Data
@TableName("archive_risk_configs")
public class RiskConfig {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String corpId;

    /** 事件类型，如 RED_PACKET、TIMEOUT_NO_REPLY */
    private String eventType;

    private String eventName;

    /** 1 启用 */
    private Integer enabled;

    /** 阈值（分钟） */
    private Integer threshold;
}
