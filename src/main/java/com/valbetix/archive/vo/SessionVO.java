package com.valbetix.archive.vo;

import lombok.Data;

/**
 * 会话VO - 用于前端展示会话列表
 */
@Data
public class SessionVO {

    /** 会话ID */
    private String sessionId;

    /** 客户ID */
    private String customerId;

    /** 客户名称 */
    private String customerName;

    /** 员工ID */
    private String staffId;

    /** 员工名称 */
    private String staffName;

    /** 群聊ID */
    private String roomId;

    /** 消息数量 */
    private Integer msgCount;

    /** 最后消息时间 */
    private Long lastMsgTime;

    /** 最后消息时间（格式化） */
    private String lastMsgTimeStr;

    /** 最后消息内容 */
    private String lastMsgContent;

    /** 会话类型 */
    private String sessionType;

}
