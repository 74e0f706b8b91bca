/*
 * Exposes only the generic BaseMapper CRUD for risk event rows.
 */
package com.valbetix.archive.mapper;

import com.valbetix.archive.entity.RiskEvent;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RiskEventMapper extends BaseMapper<RiskEvent> {
}
