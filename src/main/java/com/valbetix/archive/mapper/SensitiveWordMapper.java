/*
 * Loads the active sensitive words for each corporation and keeps a running match tally on each
 * word.
 */
package com.valbetix.archive.mapper;

import com.valbetix.archive.entity.SensitiveWord;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface SensitiveWordMapper extends BaseMapper<SensitiveWord> {
    /**
     * A word is active when its status is 1.
     */
    @Select("SELECT * FROM archive_sensitive_words WHERE status = 1 AND corp_id = #{corpId}")
    List<SensitiveWord> selectEnabledByCorp(@Param("corpId") String corpId);

    /**
     * Adds count inside the database in one statement, so concurrent callers do not overwrite each
     * other's totals; adding 3 to a word at 10 leaves it at 13.
     */
    @Update("UPDATE archive_sensitive_words SET match_count = match_count + #{count} WHERE id = #{wordId}")
    int incrementMatchCount(@Param("wordId") Long wordId, @Param("count") int count);
}
