/*
 * Maps one row of staffs for an internal member of a corp, matched to archive messages through
 * staffId. Departments are kept as a JSON array string and role and status as free text; the
 * database keeps updatedAt current while updateById leaves it out.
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
 * 员工
 */
@Data
@TableName("staffs")
public class Staff {

    @TableId(type = IdType.AUTO)
    private Long id;

    /** 员工userid */
    private String staffId;

    private String corpId;

    private String name;

    private String avatar;

    /** 部门（JSON数组） */
    private String department;

    private String role;

    private String status;

    private LocalDateTime createdAt;

    /** 由数据库维护（ON UPDATE CURRENT_TIMESTAMP），updateById 不写回旧值 */
    @TableField(updateStrategy = FieldStrategy.NEVER)
    private LocalDateTime updatedAt;
}
