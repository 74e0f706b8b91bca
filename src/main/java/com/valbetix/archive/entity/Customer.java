/*
 * Maps one row of customers for an external contact of a corp. It carries message counters, first
 * and last message times in epoch milliseconds, and the serving staff ids kept as a JSON array
 * string.
 */
package com.valbetix.archive.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 客户（外部联系人）
 */
@Data
@TableName("customers")
public class Customer {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 客户external_userid */
    private String customerId;

    private String corpId;

    private String name;

    private String avatar;

    /** 企业 / 个人 / UNKNOWN */
    private String type;

    /** MALE / FEMALE */
    private String gender;

    private String status;

    private String unionid;

    /** 首次消息时间（毫秒） */
    private Long firstMsgTime;

    /** 最后消息时间（毫秒） */
    private Long lastMsgTime;

    /**
     * Stored message total for this customer; the pull test expects one per message whether the
     * customer sent or received it, so a four-message exchange gives 4.
     */
    private Integer msgCount;

    private Integer todayMsgCount;

    /** 服务员工ID（JSON数组） */
    private String staffIds;

    /** 添加时间 */
    private LocalDateTime addTime;

    private LocalDateTime createdAt;

    /** 由数据库维护（ON UPDATE CURRENT_TIMESTAMP），updateById 不写回旧值 */
    @TableField(updateStrategy = FieldStrategy.NEVER)
    private LocalDateTime updatedAt;
}
