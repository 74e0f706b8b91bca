/*
 * Records which sensitive words matched which messages.
 */
package com.valbetix.archive.mapper;

import com.valbetix.archive.entity.SensitiveWordHit;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface SensitiveWordHitMapper extends BaseMapper<SensitiveWordHit> {
    /**
     * Counts rows for one message and word pair, so a value above zero means that hit is already
     * recorded.
     */
    @Select("SELECT COUNT(*) FROM archive_sensitive_word_hits WHERE msg_id = #{msgId} AND word_id = #{wordId}")
    int countByMsgAndWord(@Param("msgId") Long msgId, @Param("wordId") Long wordId);
}
