/*
 * Serves read-only views of archived chat data for the one corp set in wecom.archive.corp-id:
 * paged staff and customer lists, the sessions a user takes part in, and the messages of one
 * session. Each list method either builds a MyBatis-Plus query or calls a mapper with an offset
 * derived from the 1-based page. It then passes each row through a convert or fill helper, which
 * issues further mapper queries per row. Those helpers catch their own exceptions and log at debug
 * level, so a failing statistic or participant lookup leaves fields unset instead of failing the
 * page. Every query passes the injected corp ID.
 */
package com.valbetix.archive.service;

import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.entity.Customer;
import com.valbetix.archive.entity.Staff;
import com.valbetix.archive.mapper.ArchiveMessageMapper;
import com.valbetix.archive.mapper.CustomerMapper;
import com.valbetix.archive.mapper.StaffMapper;
import com.valbetix.archive.vo.ArchiveMessageVO;
import com.valbetix.archive.vo.CustomerSessionVO;
import com.valbetix.archive.vo.SessionVO;
import com.valbetix.archive.vo.StaffSessionVO;
import com.valbetix.common.result.PageResult;
import com.valbetix.common.util.JsonUtils;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 会话存档查看服务
 * 聚合查看员工列表 → 使用员工的客户列表 → 使用员工与客户的聊天内容
 * 也支持按客户直接查看聊天记录
 */
@Service
public class ArchiveSessionService {

    private static final Logger log = LoggerFactory.getLogger(ArchiveSessionService.class);

    /**
     * Every query in this service filters by this value, so one instance only sees one corp's
     * data.
     */
    @Value("${wecom.archive.corp-id}")
    private String corpId;

    @Autowired
    private StaffMapper staffMapper;

    @Autowired
    private CustomerMapper customerMapper;

    @Autowired
    private ArchiveMessageMapper archiveMessageMapper;

    /**
     * Timestamps render in the JVM default time zone. It is one shared static instance used by
     * every call, and it is immutable, so concurrent calls are safe.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    // ==================== 员工维度 ====================

    /**
     * 分页查询员工列表（支持搜索 + 是否有存档消息过滤）
     *
     * @param keyword    搜索关键词（用户名 / 员工ID）
     * @param page       页码
     * @param size       每页条数
     * @param hasArchive 是否只展示有存档消息的员工
     */
    public PageResult<StaffSessionVO> listStaffs(String keyword, int page, int size, boolean hasArchive) {
        // The keyword OR is wrapped in and() below so the SQL becomes corp = X AND (staffId LIKE k
        // OR name LIKE k); without that grouping the OR would match rows of other corps.
        LambdaQueryWrapper<Staff> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Staff::getCorpId, corpId);

        if (keyword != null && !keyword.isEmpty()) {
            wrapper.and(w -> w.like(Staff::getStaffId, keyword)
                    .or().like(Staff::getName, keyword));
        }

        // 如果 hasArchive=true，只保留有存档消息的员工
        if (hasArchive) {
            List<String> archiveStaffIds = archiveMessageMapper.selectStaffIdsWithArchive(corpId);
            // With no staff holding archived messages, an empty page with total 0 is returned at
            // once, and no staff query with an empty IN list is issued.
            if (archiveStaffIds == null || archiveStaffIds.isEmpty()) {
                return PageResult.of(page, size, 0L, Collections.emptyList());
            }
            wrapper.in(Staff::getStaffId, archiveStaffIds);
        }

        wrapper.orderByDesc(Staff::getCreatedAt);

        // Page takes the 1-based page number and size; the returned total counts all matching
        // staff, not just this page.
        Page<Staff> pageResult = staffMapper.selectPage(new Page<>(page, size), wrapper);

        // Each record costs four more queries in convertStaffVO for its statistics.
        List<StaffSessionVO> list = pageResult.getRecords().stream()
                .map(this::convertStaffVO)
                .collect(Collectors.toList());

        return PageResult.of(page, size, pageResult.getTotal(), list);
    }

    /**
     * 分页查询客户列表（支持搜索 + 员工过滤）
     */
    public PageResult<CustomerSessionVO> listCustomers(String keyword, String staffId, int page, int size) {
        LambdaQueryWrapper<Customer> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Customer::getCorpId, corpId);

        if (keyword != null && !keyword.isEmpty()) {
            wrapper.and(w -> w.like(Customer::getCustomerId, keyword)
                    .or().like(Customer::getName, keyword));
        }
        if (staffId != null && !staffId.isEmpty()) {
            // staff_ids holds a JSON array, so the quoted ID matches one whole element, not a
            // substring of a longer ID.
            wrapper.like(Customer::getStaffIds, "\"" + staffId + "\"");
        }

        // Most recently active customers come first.
        wrapper.orderByDesc(Customer::getLastMsgTime);

        Page<Customer> pageResult = customerMapper.selectPage(new Page<>(page, size), wrapper);

        List<CustomerSessionVO> list = pageResult.getRecords().stream()
                .map(this::convertCustomerVO)
                .collect(Collectors.toList());

        return PageResult.of(page, size, pageResult.getTotal(), list);
    }

    /**
     * 查询员工的会话列表
     * 员工 ↔ 各个客户的聊天会话
     */
    public PageResult<SessionVO> listStaffSessions(String staffId, int page, int size) {
        // Mapper offset from the 1-based page: page 3 with size 20 gives offset 40, so rows 41 to
        // 60 are read.
        int offset = (page - 1) * size;

        // 查询该员工参与的会话
        List<Map<String, Object>> rows = archiveMessageMapper.selectSessionsByUser(staffId, corpId, offset, size);
        // The session count is a separate query; a null result is reported as total 0 below.
        Long total = archiveMessageMapper.countSessionsByUser(staffId, corpId);

        List<SessionVO> list = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            SessionVO vo = new SessionVO();
            String sessionId = (String) row.get("session_id");
            vo.setSessionId(sessionId);
            // Reading cnt through Number accepts any numeric column type; a missing cnt throws and
            // fails the whole call, since it sits outside any try.
            vo.setMsgCount(((Number) row.get("cnt")).intValue());

            // An absent or non-numeric last_time becomes null, which formatTime renders as "-".
            Long lastTime = row.get("last_time") instanceof Number
                    ? ((Number) row.get("last_time")).longValue() : null;
            vo.setLastMsgTime(lastTime);
            vo.setLastMsgTimeStr(formatTime(lastTime));

            // msgCount must already be set on vo here, because fillSessionParticipants uses it to
            // find the session's last message.
            fillSessionParticipants(vo, sessionId);

            list.add(vo);
        }

        return PageResult.of(page, size, total != null ? total : 0L, list);
    }

    // ==================== 客户维度 ====================

    /**
     * 查询客户的会话列表
     */
    public PageResult<SessionVO> listCustomerSessions(String customerId, int page, int size) {
        // Same row handling as listStaffSessions; one mapper query serves both, keyed only by the
        // user ID passed in.
        int offset = (page - 1) * size;

        List<Map<String, Object>> rows = archiveMessageMapper.selectSessionsByUser(customerId, corpId, offset, size);
        Long total = archiveMessageMapper.countSessionsByUser(customerId, corpId);

        List<SessionVO> list = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            SessionVO vo = new SessionVO();
            String sessionId = (String) row.get("session_id");
            vo.setSessionId(sessionId);
            vo.setMsgCount(((Number) row.get("cnt")).intValue());

            Long lastTime = row.get("last_time") instanceof Number
                    ? ((Number) row.get("last_time")).longValue() : null;
            vo.setLastMsgTime(lastTime);
            vo.setLastMsgTimeStr(formatTime(lastTime));

            fillSessionParticipants(vo, sessionId);

            list.add(vo);
        }

        return PageResult.of(page, size, total != null ? total : 0L, list);
    }

    // ==================== 消息级 ====================

    /**
     * 查询某个会话的消息列表
     * sessionId 格式: corpId_userA_userB
     * 由于员工与客户存在双向对话（员工→客户、客户→员工），
     * 需要同时查询正向和反向 sessionId 的消息才能获取完整聊天记录。
     */
    public PageResult<ArchiveMessageVO> listSessionMessages(String sessionId, int page, int size) {
        int offset = (page - 1) * size;

        // 1. 查询原始 sessionId 的消息
        List<ArchiveMessage> messages = archiveMessageMapper.selectBySessionId(sessionId, corpId, offset, size);
        Long total = archiveMessageMapper.countBySessionId(sessionId, corpId);

        // 2. 生成反向 sessionId 并查询
        String reverseSessionId = reverseSessionId(sessionId);
        // The equality check skips sessions whose two users are the same, where the reverse ID
        // would read and count the same rows twice.
        if (reverseSessionId != null && !reverseSessionId.equals(sessionId)) {
            // Reads the reverse direction from row 0 through the end of the requested page: for
            // page 2 with size 10 that is up to 20 rows.
            List<ArchiveMessage> reverseMessages = archiveMessageMapper.selectBySessionId(reverseSessionId, corpId, 0, offset + size);
            if (reverseMessages != null && !reverseMessages.isEmpty()) {
                // Both directions are read from their start to the end of this page and merged,
                // sorted by msgtime ascending with null times last, and the page is cut from the
                // merged list.
                messages = archiveMessageMapper.selectBySessionId(sessionId, corpId, 0, offset + size);
                messages.addAll(reverseMessages);
                // 按消息时间升序重排
                messages.sort(Comparator.comparing(ArchiveMessage::getMsgtime, Comparator.nullsLast(Comparator.naturalOrder())));
                // With offset 10 and size 10, up to 20 rows per direction merge into at most 40;
                // after sorting, indices 10 to 19 form the second page. Math.min keeps both bounds
                // inside a shorter list, so a page past the end comes back empty.
                messages = messages.subList(Math.min(offset, messages.size()), Math.min(offset + size, messages.size()));
            }
            // 加上反向 session 的总数
            Long reverseTotal = archiveMessageMapper.countBySessionId(reverseSessionId, corpId);
            if (reverseTotal != null) {
                total = (total != null ? total : 0L) + reverseTotal;
            }
        }

        List<ArchiveMessageVO> list = messages.stream()
                .map(this::convertMessageVO)
                .collect(Collectors.toList());

        return PageResult.of(page, size, total != null ? total : 0L, list);
    }

    /**
     * 计算 sessionId 的反向格式
     * 原格式: corpId_userA_userB
     * 反向: corpId_userB_userA
     */
    private String reverseSessionId(String sessionId) {
        // Turns "c1_u1_u2" into "c1_u2_u1"; null or an ID with fewer than two underscores gives
        // null, and the caller then reads only the given direction.
        if (sessionId == null || !sessionId.contains("_")) return null;
        // Limit 3 keeps any further underscores inside the last part, so "c1_u1_u_2" splits into
        // c1, u1 and u_2.
        String[] parts = sessionId.split("_", 3);
        if (parts.length != 3) return null;
        return parts[0] + "_" + parts[2] + "_" + parts[1];
    }

    /**
     * 查询员工详情
     */
    public StaffSessionVO getStaffDetail(String staffId) {
        // Returns null when no staff record with that ID exists for this corp.
        Staff staff = staffMapper.selectByStaffId(staffId, corpId);
        if (staff == null) return null;
        return convertStaffVO(staff);
    }

    /**
     * 查询客户详情
     */
    public CustomerSessionVO getCustomerDetail(String customerId) {
        // Returns null when no customer record with that ID exists for this corp.
        Customer customer = customerMapper.selectByCustomerId(customerId, corpId);
        if (customer == null) return null;
        return convertCustomerVO(customer);
    }

    // ==================== 转换 ====================

    private StaffSessionVO convertStaffVO(Staff staff) {
        StaffSessionVO vo = new StaffSessionVO();
        vo.setStaffId(staff.getStaffId());
        vo.setName(staff.getName());
        vo.setAvatar(staff.getAvatar());
        vo.setDepartment(staff.getDepartment());
        vo.setRole(staff.getRole());
        vo.setStatus(staff.getStatus());
        vo.setCreatedAt(staff.getCreatedAt());
        vo.setUpdatedAt(staff.getUpdatedAt());

        // 统计数据（查询失败不影响主流程）
        try {
            // Counts only messages the staff member sent (fromUser), not ones they received.
            Long msgCount = archiveMessageMapper.selectCount(
                new LambdaQueryWrapper<ArchiveMessage>()
                    .eq(ArchiveMessage::getCorpId, corpId)
                    .eq(ArchiveMessage::getFromUser, staff.getStaffId())
            );
            vo.setMsgCount(msgCount != null ? msgCount.intValue() : 0);
            // If any of these queries throws, the catch leaves this and every later statistic
            // unset, while earlier ones keep their values.
            vo.setTodayMsgCount(archiveMessageMapper.countTodayMsgByStaff(staff.getStaffId(), corpId));
            vo.setCustomerCount(archiveMessageMapper.countCustomersByStaff(staff.getStaffId(), corpId));

            Long lastMsgTime = archiveMessageMapper.selectLastMsgTimeByUser(staff.getStaffId(), corpId);
            vo.setLastMsgTime(lastMsgTime);
            vo.setLastMsgTimeStr(formatTime(lastMsgTime));
        } catch (Exception e) {
            log.debug("查询员工统计失败: {}", e.getMessage());
        }

        return vo;
    }

    private CustomerSessionVO convertCustomerVO(Customer customer) {
        CustomerSessionVO vo = new CustomerSessionVO();
        vo.setCustomerId(customer.getCustomerId());
        vo.setName(customer.getName());
        vo.setAvatar(customer.getAvatar());
        vo.setType(customer.getType());
        vo.setGender(customer.getGender());
        vo.setStatus(customer.getStatus());
        vo.setFirstMsgTime(customer.getFirstMsgTime());
        vo.setFirstMsgTimeStr(formatTime(customer.getFirstMsgTime()));
        vo.setLastMsgTime(customer.getLastMsgTime());
        vo.setLastMsgTimeStr(formatTime(customer.getLastMsgTime()));
        vo.setAddTime(customer.getAddTime());
        vo.setCreatedAt(customer.getCreatedAt());
        vo.setUpdatedAt(customer.getUpdatedAt());

        // 统计数据（查询失败不影响主流程）
        try {
            // Unlike staff, customer counts come from columns on the customer row with null read
            // as 0, so no extra query is made.
            vo.setMsgCount(customer.getMsgCount() != null ? customer.getMsgCount() : 0);
            vo.setTodayMsgCount(customer.getTodayMsgCount() != null ? customer.getTodayMsgCount() : 0);

            // 服务员工数 = staff_ids 字段中的员工数量（staff_ids 为 JSON 数组字符串）
            String staffIds = customer.getStaffIds();
            if (staffIds != null && !staffIds.isEmpty()) {
                // For example ["s1","s2"] gives staffCount 2; a parse exception is caught below
                // and leaves staffCount unset.
                List<String> idList = JsonUtils.fromJsonList(staffIds, String.class);
                vo.setStaffCount(idList != null ? idList.size() : 0);
            } else {
                vo.setStaffCount(0);
            }
        } catch (Exception e) {
            log.debug("查询客户统计失败: {}", e.getMessage());
        }

        return vo;
    }

    private ArchiveMessageVO convertMessageVO(ArchiveMessage msg) {
        ArchiveMessageVO vo = new ArchiveMessageVO();
        vo.setId(msg.getId());
        vo.setMsgid(msg.getMsgid());
        vo.setSeq(msg.getSeq());
        vo.setCorpId(msg.getCorpId());
        vo.setAction(msg.getAction());
        vo.setFromUser(msg.getFromUser());
        vo.setFromRole(msg.getFromRole());
        vo.setToUser(msg.getToUser());
        vo.setTolist(msg.getTolist());
        vo.setRoomid(msg.getRoomid());
        vo.setMsgtype(msg.getMsgtype());
        vo.setMsgtime(msg.getMsgtime());
        // Message time goes through formatTime, while created and updated times use LocalDateTime
        // toString and stay null when absent.
        vo.setMsgTimeStr(formatTime(msg.getMsgtime()));
        vo.setContent(msg.getContent());
        vo.setMediaData(msg.getMediaData());
        vo.setSessionId(msg.getSessionId());
        vo.setDecryptStatus(msg.getDecryptStatus());
        vo.setDecryptError(msg.getDecryptError());
        if (msg.getCreatedAt() != null) {
            vo.setCreatedAt(msg.getCreatedAt().toString());
        }
        if (msg.getUpdatedAt() != null) {
            vo.setUpdatedAt(msg.getUpdatedAt().toString());
        }
        return vo;
    }

    // ==================== 工具 ====================

    /**
     * 从消息中填充会话参与者关联信息（会话类型、用户ID、名称、消息内容）
     */
    private void fillSessionParticipants(SessionVO vo, String sessionId) {
        try {
            // The session's first message (offset 0) decides the session type and both
            // participants.
            List<ArchiveMessage> msgs = archiveMessageMapper.selectBySessionId(sessionId, corpId, 0, 1);
            if (msgs == null || msgs.isEmpty()) return;
            ArchiveMessage msg = msgs.get(0);

            // 判断是群聊还是单聊
            if (msg.getRoomid() != null && !msg.getRoomid().isEmpty()) {
                vo.setRoomId(msg.getRoomid());
                vo.setSessionType("GROUP");
            } else {
                vo.setSessionType("SINGLE");
            }

            // 提取参与者ID
            String fromUser = extractSingleUserId(msg.getFromUser());
            String toUser = extractSingleUserId(msg.getToUser());

            // fromUser 可能是客户，toUser 可能是员工，反之亦然（通过前缀判断）
            if (fromUser != null && isExternalUserId(fromUser)) {
                vo.setCustomerId(fromUser);
                Customer c = customerMapper.selectByCustomerId(fromUser, corpId);
                vo.setCustomerName(c != null && c.getName() != null ? c.getName() : fromUser);
            }
            if (toUser != null && isExternalUserId(toUser)) {
                vo.setCustomerId(toUser);
                Customer c = customerMapper.selectByCustomerId(toUser, corpId);
                vo.setCustomerName(c != null && c.getName() != null ? c.getName() : toUser);
            }
            if (fromUser != null && !isExternalUserId(fromUser)) {
                vo.setStaffId(fromUser);
                Staff s = staffMapper.selectByStaffId(fromUser, corpId);
                vo.setStaffName(s != null && s.getName() != null ? s.getName() : fromUser);
            }
            if (toUser != null && !isExternalUserId(toUser)) {
                vo.setStaffId(toUser);
                Staff s = staffMapper.selectByStaffId(toUser, corpId);
                vo.setStaffName(s != null && s.getName() != null ? s.getName() : toUser);
            }

            // 设置消息内容
            ArchiveMessage latest = archiveMessageMapper.selectBySessionId(sessionId, corpId,
                    Math.max(vo.getMsgCount() - 1, 0), 1).get(0);
            // Messages are in time order, so offset msgCount - 1 is the session's last message.
            if (latest != null) {
                // get(0) on an empty result throws, and the catch below turns that into a debug
                // log, leaving lastMsgContent unset while fields already filled remain.
                vo.setLastMsgContent(latest.getContent());
            }
        } catch (Exception e) {
            log.debug("填充会话参与者失败: {}", e.getMessage());
        }
    }

    /**
     * 从可能的 JSON 数组或单个ID中提取第一个用户ID
     * 支持 JSON 数组 `["staff_001"]`、纯ID `staff_001`
     */
    private String extractSingleUserId(String fieldValue) {
        if (fieldValue == null || fieldValue.isEmpty()) return null;
        // ["staff_001"] yields staff_001; a plain value such as staff_001 skips parsing.
        if (fieldValue.startsWith("[") && fieldValue.endsWith("]")) {
            try {
                List<String> ids = JsonUtils.fromJsonList(fieldValue, String.class);
                if (ids != null && !ids.isEmpty()) {
                    return ids.get(0).trim();
                }
            } catch (Exception e) {
                // JSON 解析失败，继续降级
            }
        }
        // Reached for plain IDs and when parsing throws or yields no IDs, so a bracketed value
        // that won't parse comes back whole, brackets included, only trimmed.
        return fieldValue.trim();
    }

    /**
     * 判断是否为外部客户ID
     * 以 wm/wo 开头的视为客户ID，其余视为员工ID
     */
    private boolean isExternalUserId(String userId) {
        // wm123 and wo456 count as customers; staff_001 and null do not.
        return userId != null && (userId.startsWith("wm") || userId.startsWith("wo"));
    }

    private String formatTime(Long msgTime) {
        if (msgTime == null) return "-";
        try {
            // msgTime is read as epoch milliseconds; if formatting throws, the raw number is
            // returned as text.
            return TIME_FORMAT.format(Instant.ofEpochMilli(msgTime));
        } catch (Exception e) {
            return String.valueOf(msgTime);
        }
    }
}
