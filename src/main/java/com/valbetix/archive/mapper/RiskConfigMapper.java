/*
 * Reads the risk rules for a corporation, in addition to the inherited CRUD.
 */
package com.valbetix.archive.mapper;

import com.valbetix.archive.entity.RiskConfig;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface RiskConfigMapper extends BaseMapper<RiskConfig> {
    /**
     * Returns only rows with enabled = 1; any other value in that column excludes the rule.
     */
    @Select("SELECT * FROM archive_risk_configs WHERE enabled = 1 AND corp_id = #{corpId}")
    List<RiskConfig> selectEnabledByCorp(@Param("corpId") String corpId);
}
