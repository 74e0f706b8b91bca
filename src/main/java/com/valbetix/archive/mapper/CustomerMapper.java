/*
 * Looks up a single customer row by its customer_id within a corporation.
 */
package com.valbetix.archive.mapper;

import com.valbetix.archive.entity.Customer;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface CustomerMapper extends BaseMapper<Customer> {
    /**
     * LIMIT 1 returns at most one row even when duplicates exist; the result is null when none
     * match.
     */
    @Select("SELECT * FROM customers WHERE customer_id = #{customerId} AND corp_id = #{corpId} LIMIT 1")
    Customer selectByCustomerId(@Param("customerId") String customerId, @Param("corpId") String corpId);
}
