/*
 * Provides the SQL reads and writes on the archive_messages table, on top of the generic CRUD
 * inherited from BaseMapper. Every query declared here except the message type distribution
 * filters by corp_id, so callers must pass the corporation along with each id. The methods cover
 * three jobs: sync bookkeeping (seq bounds, msgid existence and in-place update), per-user and
 * per-session listing with paging, and dashboard figures such as today's counts and last message
 * times. The date queries treat msgtime as epoch milliseconds.
 */
package com.valbetix.archive.mapper;

import com.valbetix.archive.entity.ArchiveMessage;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ArchiveMessageMapper extends BaseMapper<ArchiveMessage> {

    /**
     * Returns null, not zero, when the corporation has no rows, because MAX over an empty set is
     * NULL; the same holds for selectMinSeq, so callers that unbox the result must check it first.
     */
    @Select("SELECT MAX(seq) FROM archive_messages WHERE corp_id = #{corpId}")
    Long selectMaxSeq(@Param("corpId") String corpId);

    @Select("SELECT MIN(seq) FROM archive_messages WHERE corp_id = #{corpId}")
    Long selectMinSeq(@Param("corpId") String corpId);

    /**
     * Counts rows for the msgid and corporation pair, so a result above zero means the message is
     * already stored and updateByMsgId applies instead of an insert.
     */
    @Select("SELECT COUNT(*) FROM archive_messages WHERE msgid = #{msgid} AND corp_id = #{corpId}")
    int countByMsgId(@Param("msgid") String msgid, @Param("corpId") String corpId);

    /**
     * Overwrites every listed column from msg, including fields that are null on the object, and
     * stamps updated_at with the database clock; seq, msgid and corp_id stay unchanged. Returns
     * the affected row count, which is 0 when no row matches.
     */
    @Update("UPDATE archive_messages SET from_user=#{msg.fromUser}, from_role=#{msg.fromRole}, to_user=#{msg.toUser}, tolist=#{msg.tolist}, roomid=#{msg.roomid}, msgtype=#{msg.msgtype}, msgtime=#{msg.msgtime}, action=#{msg.action}, content=#{msg.content}, media_data=#{msg.mediaData}, session_id=#{msg.sessionId}, decrypt_status=#{msg.decryptStatus}, decrypt_error=#{msg.decryptError}, updated_at=NOW() WHERE msgid=#{msg.msgid} AND corp_id=#{msg.corpId}")
    int updateByMsgId(@Param("msg") ArchiveMessage msg);

    @Select("SELECT DISTINCT from_user FROM archive_messages WHERE corp_id = #{corpId} AND from_user IS NOT NULL")
    List<String> selectDistinctFromUsers(@Param("corpId") String corpId);

    /**
     * Unlike the sender list, this also drops empty strings, so rows with to_user = '' are not
     * returned.
     */
    @Select("SELECT DISTINCT to_user FROM archive_messages WHERE corp_id = #{corpId} AND to_user IS NOT NULL AND to_user != ''")
    List<String> selectDistinctToUsers(@Param("corpId") String corpId);

    /**
     * Matches the customer as either sender or receiver; rows come newest first and are capped at
     * limit.
     */
    @Select("SELECT * FROM archive_messages WHERE (from_user = #{customerId} OR to_user = #{customerId}) AND corp_id = #{corpId} ORDER BY msgtime DESC LIMIT #{limit}")
    List<ArchiveMessage> selectLatestByCustomer(@Param("customerId") String customerId, @Param("corpId") String corpId, @Param("limit") int limit);

    /**
     * Uses the MySQL LIMIT offset, count form, so offset 40 with limit 20 returns the 41st to 60th
     * messages in time order.
     */
    @Select("SELECT * FROM archive_messages WHERE session_id = #{sessionId} AND corp_id = #{corpId} ORDER BY msgtime ASC LIMIT #{offset}, #{limit}")
    List<ArchiveMessage> selectBySessionId(@Param("sessionId") String sessionId, @Param("corpId") String corpId, @Param("offset") int offset, @Param("limit") int limit);

    @Select("SELECT COUNT(*) FROM archive_messages WHERE session_id = #{sessionId} AND corp_id = #{corpId}")
    Long countBySessionId(@Param("sessionId") String sessionId, @Param("corpId") String corpId);

    /**
     * Each map holds session_id, cnt (the number of messages in the session) and last_time (its
     * latest msgtime); sessions are sorted by that time, newest first, and then paged like
     * selectBySessionId.
     */
    @Select("SELECT session_id, COUNT(*) as cnt, MAX(msgtime) as last_time FROM archive_messages WHERE corp_id = #{corpId} AND (from_user = #{userId} OR to_user = #{userId}) AND session_id IS NOT NULL GROUP BY session_id ORDER BY last_time DESC LIMIT #{offset}, #{limit}")
    List<Map<String, Object>> selectSessionsByUser(@Param("userId") String userId, @Param("corpId") String corpId, @Param("offset") int offset, @Param("limit") int limit);

    @Select("SELECT COUNT(DISTINCT session_id) FROM archive_messages WHERE corp_id = #{corpId} AND (from_user = #{userId} OR to_user = #{userId}) AND session_id IS NOT NULL")
    Long countSessionsByUser(@Param("userId") String userId, @Param("corpId") String corpId);

    /**
     * Divides msgtime by 1000 to get seconds, so 1700000000000 becomes 1700000000, then compares
     * that date in the database time zone with today's date.
     */
    @Select("SELECT COUNT(*) FROM archive_messages WHERE corp_id = #{corpId} AND from_user = #{staffId} AND DATE(FROM_UNIXTIME(msgtime/1000)) = CURDATE()")
    Integer countTodayMsgByStaff(@Param("staffId") String staffId, @Param("corpId") String corpId);

    @Select("SELECT COUNT(*) FROM archive_messages WHERE corp_id = #{corpId} AND (from_user = #{customerId} OR to_user = #{customerId}) AND DATE(FROM_UNIXTIME(msgtime/1000)) = CURDATE()")
    Integer countTodayMsgByCustomer(@Param("customerId") String customerId, @Param("corpId") String corpId);

    /**
     * Counts only messages the user sent, while the next method also counts messages addressed to
     * them; both return null when nothing matches.
     */
    @Select("SELECT MAX(msgtime) FROM archive_messages WHERE corp_id = #{corpId} AND from_user = #{userId}")
    Long selectLastMsgTimeByUser(@Param("userId") String userId, @Param("corpId") String corpId);

    @Select("SELECT MAX(msgtime) FROM archive_messages WHERE corp_id = #{corpId} AND (from_user = #{userId} OR to_user = #{userId})")
    Long selectLastMsgTimeByAnyUser(@Param("userId") String userId, @Param("corpId") String corpId);

    /**
     * Collects the sessions where the staff member was the sender or where the staff id appears
     * anywhere in the to_user text, then counts distinct senders with role EXTERNAL in those
     * sessions.
     */
    @Select("SELECT COUNT(DISTINCT from_user) FROM archive_messages " +
            "WHERE corp_id = #{corpId} AND from_role = 'EXTERNAL' " +
            "AND session_id IN ( " +
            "  SELECT DISTINCT session_id FROM archive_messages " +
            "  WHERE corp_id = #{corpId} AND session_id IS NOT NULL " +
            "  AND (from_user = #{staffId} OR to_user LIKE CONCAT('%', #{staffId}, '%')) " +
            ")")
    Integer countCustomersByStaff(@Param("staffId") String staffId, @Param("corpId") String corpId);

    /**
     * Groups every row in the table by msgtype, with no corporation filter, and aliases the
     * columns as name and value so that each map is a name and value pair; the most frequent types
     * come first.
     */
    @Select("SELECT msgtype as name, COUNT(*) as value FROM archive_messages GROUP BY msgtype ORDER BY value DESC")
    List<Map<String, Object>> selectMsgTypeDistribution();

    /** 取所有出现在存档记录里的内部员工ID（from_user作为发送方的） */
    @Select("SELECT DISTINCT from_user FROM archive_messages WHERE corp_id = #{corpId} AND from_role = 'INTERNAL'")
    List<String> selectStaffIdsWithArchive(@Param("corpId") String corpId);

}
