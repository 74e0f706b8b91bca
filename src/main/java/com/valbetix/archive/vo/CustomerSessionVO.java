package com.valbetix.archive.vo;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 客户侧栏VO - 客户信息及存档统计
 */
@Data
public class CustomerSessionVO {

    /** 客户ID */
    private String customerId;

    /** 客户名称 */
    private String name;

    /** 头像 */
    private String avatar;

    /** 类型 */
    private String type;

    /** 性别 */
    private String gender;

    /** 状态 */
    private String status;

    /** 首次消息时间 */
    private Long firstMsgTime;

    /** 首次消息时间（格式化） */
    private String firstMsgTimeStr;

    /** 最后消息时间 */
    private Long lastMsgTime;

    /** 最后消息时间（格式化） */
    private String lastMsgTimeStr;

    /** 添加时间 */
    private LocalDateTime addTime;

    /** 消息数 */
    private Integer msgCount;

    /** 今日消息数 */
    private Integer todayMsgCount;

    /** 服务员工数 */
    private Integer staffCount;

    /** 创建时间 */
    private LocalDateTime createdAt;

    /** 更新时间 */
    private LocalDateTime updatedAt;

}
