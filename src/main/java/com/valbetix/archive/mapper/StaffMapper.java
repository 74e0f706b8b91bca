/*
 * Looks up a single staff row by staff_id within a corporation.
 */
package com.valbetix.archive.mapper;

import com.valbetix.archive.entity.Staff;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface StaffMapper extends BaseMapper<Staff> {
    /**
     * LIMIT 1 keeps the result to a single row; the result is null when none match.
     */
    @Select("SELECT * FROM staffs WHERE staff_id = #{staffId} AND corp_id = #{corpId} LIMIT 1")
    Staff selectByStaffId(@Param("staffId") String staffId, @Param("corpId") String corpId);
}
