package com.valbetix.archive.vo;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 员工侧栏VO - 员工信息及存档统计
 */
@Data
public class StaffSessionVO {

    /** 员工ID */
    private String staffId;

    /** 员工名称 */
    private String name;

    /** 头像 */
    private String avatar;

    /** 部门 */
    private String department;

    /** 角色 */
    private String role;

    /** 状态 */
    private String status;

    /** 发送消息数 */
    private Integer msgCount;

    /** 今日发送消息数 */
    private Integer todayMsgCount;

    /** 客户数 */
    private Integer customerCount;

    /** 最后消息时间 */
    private Long lastMsgTime;

    /** 最后消息时间（格式化） */
    private String lastMsgTimeStr;

    /** 创建时间 */
    private LocalDateTime createdAt;

    /** 更新时间 */
    private LocalDateTime updatedAt;

}
