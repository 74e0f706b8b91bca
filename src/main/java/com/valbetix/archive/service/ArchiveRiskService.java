/*
 * Runs risk checks on archived chat messages and serves the risk data read back from them. Each
 * incoming message goes through processMessageRisk, which passes its text and sender and receiver
 * details to the sensitive-word scanner, then hands the message to the risk event detector.
 * scanHistoryMessages replays the same scan over stored text messages in batches of 500. The query
 * methods read sensitive words and risk events through MyBatis-Plus mappers, and a page of risk
 * events gets staff and customer names filled in by enrichUserNames. The configured corpId is the
 * shared state that limits name lookups and the history scan to one corp.
 */
package com.valbetix.archive.service;

import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.entity.Customer;
import com.valbetix.archive.entity.RiskEvent;
import com.valbetix.archive.entity.SensitiveWord;
import com.valbetix.archive.entity.Staff;
import com.valbetix.archive.mapper.ArchiveMessageMapper;
import com.valbetix.archive.mapper.CustomerMapper;
import com.valbetix.archive.mapper.RiskEventMapper;
import com.valbetix.archive.mapper.SensitiveWordMapper;
import com.valbetix.archive.mapper.StaffMapper;
import com.valbetix.common.result.PageResult;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 会话存档风控服务
 * 封装敏感词扫描、风险事件检测、风控数据查询
 */
@Service
public class ArchiveRiskService {

    private static final Logger log = LoggerFactory.getLogger(ArchiveRiskService.class);

    @Autowired
    private SensitiveWordScanner sensitiveWordScanner;

    @Autowired
    private SensitiveWordMapper sensitiveWordMapper;

    @Autowired
    private RiskEventDetector riskEventDetector;

    @Autowired
    private RiskEventMapper riskEventMapper;

    @Autowired
    private ArchiveMessageMapper archiveMessageMapper;

    @Autowired
    private StaffMapper staffMapper;

    @Autowired
    private CustomerMapper customerMapper;

    /**
     * Corp id from configuration; name lookups and the history scan filter on it, while the
     * sensitive-word and risk-event list queries do not.
     */
    @Value("${wecom.archive.corp-id}")
    private String corpId;

    // ==================== 消息处理 ====================

    /**
     * 处理消息的风控检测（敏感词扫描 + 风险事件检测）
     */
    public void processMessageRisk(ArchiveMessage message) {
        // Every failure in either step is logged and swallowed so the caller keeps going; a throw
        // from scanAndSave also skips riskEventDetector.detect for that message.
        try {
            // 1. 敏感词扫描（仅有内容的消息）
            if (message.getContent() != null && !message.getContent().isEmpty()) {
                // A non-empty roomid marks a group chat, otherwise a one-to-one chat; null and
                // empty roomid are treated alike.
                String chatType = (message.getRoomid() != null && !message.getRoomid().isEmpty())
                        ? "群聊" : "单聊";
                // Only the exact value INTERNAL counts as staff; any other fromRole, including
                // null, is labelled customer.
                String targetType = "INTERNAL".equals(message.getFromRole()) ? "员工" : "客户";

                List<SensitiveWordScanner.HitResult> hits = sensitiveWordScanner.scanAndSave(
                        message.getContent(),
                        message.getFromUser(),
                        message.getFromRole(),
                        message.getToUser(),
                        message.getSessionId(),
                        message.getId(),
                        targetType,
                        chatType
                );

                // The hit list is only logged here; nothing further is done with it in this
                // method.
                if (!hits.isEmpty()) {
                    log.info("敏感词命中: msgid={}, words={}, count={}",
                            message.getMsgid(),
                            hits.stream().map(SensitiveWordScanner.HitResult::getWord).collect(Collectors.toList()),
                            hits.size());
                }
            }

            // 2. 风险事件检测
            riskEventDetector.detect(message);

        } catch (Exception e) {
            log.error("风控检测失败: msgid={}", message.getMsgid(), e);
            // 不抛异常
        }
    }

    // ==================== 敏感词管理 ====================

    /**
     * 获取敏感词列表
     */
    public List<SensitiveWord> listSensitiveWords(String keyword, Integer status) {
        // Filters are added only for supplied arguments: a null or empty keyword and a null status
        // each leave that filter off, so passing neither returns every word.
        LambdaQueryWrapper<SensitiveWord> wrapper = new LambdaQueryWrapper<>();
        if (keyword != null && !keyword.isEmpty()) {
            // Substring match on the word text.
            wrapper.like(SensitiveWord::getWord, keyword);
        }
        if (status != null) {
            wrapper.eq(SensitiveWord::getStatus, status);
        }
        // Most-matched words come first.
        wrapper.orderByDesc(SensitiveWord::getMatchCount);
        return sensitiveWordMapper.selectList(wrapper);
    }

    // ==================== 风险事件 ====================

    /**
     * 获取风险事件列表（分页）
     */
    public PageResult<RiskEvent> listRiskEvents(String eventType, Integer status, String userId, int page, int size) {
        LambdaQueryWrapper<RiskEvent> wrapper = new LambdaQueryWrapper<>();
        if (eventType != null && !eventType.isEmpty()) {
            wrapper.eq(RiskEvent::getEventType, eventType);
        }
        if (status != null) {
            wrapper.eq(RiskEvent::getStatus, status);
        }
        if (userId != null && !userId.isEmpty()) {
            wrapper.eq(RiskEvent::getUserId, userId);
        }

        // 先查总数
        LambdaQueryWrapper<RiskEvent> countWrapper = new LambdaQueryWrapper<>();
        // Same optional filters, where null or empty arguments add no condition.
        if (eventType != null && !eventType.isEmpty()) {
            countWrapper.eq(RiskEvent::getEventType, eventType);
        }
        if (status != null) {
            countWrapper.eq(RiskEvent::getStatus, status);
        }
        if (userId != null && !userId.isEmpty()) {
            countWrapper.eq(RiskEvent::getUserId, userId);
        }
        // The count runs on countWrapper before ordering and LIMIT are appended to it, so total
        // covers every matching row rather than one page; page counts from 1, so page 3 with size
        // 20 gives LIMIT 40, 20.
        long total = riskEventMapper.selectCount(countWrapper);

        // 分页查询
        List<RiskEvent> list = riskEventMapper.selectList(countWrapper.orderByDesc(RiskEvent::getCreatedAt)
                .last("LIMIT " + ((page - 1) * size) + ", " + size));

        // 批量回填员工/客户姓名
        enrichUserNames(list);

        // total is the full match count, while list holds at most size rows with names filled in.
        return PageResult.of(page, size, total, list);
    }

    /**
     * 批量回填员工/客户姓名
     */
    private void enrichUserNames(List<RiskEvent> list) {
        // Mutates the events in place; a null or empty page needs no lookups.
        if (list == null || list.isEmpty()) return;

        // 收集所有涉及的 userId
        Set<String> userIds = list.stream()
                .map(RiskEvent::getUserId)
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toSet());
        // relatedUser ids join the userId set so one query per table resolves both columns, and
        // the set drops duplicates.
        Set<String> relatedIds = list.stream()
                .map(RiskEvent::getRelatedUser)
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toSet());
        userIds.addAll(relatedIds);

        // Returns before querying when every id is null or empty, so no IN condition is built from
        // an empty set.
        if (userIds.isEmpty()) return;

        // 批量查员工
        List<Staff> staffs = staffMapper.selectList(new LambdaQueryWrapper<Staff>()
                .eq(Staff::getCorpId, corpId)
                .in(Staff::getStaffId, userIds));
        // A null name falls back to the staff id, and on a duplicate staff id the first row wins.
        Map<String, String> staffNameMap = staffs.stream()
                .collect(Collectors.toMap(Staff::getStaffId, s -> s.getName() != null ? s.getName() : s.getStaffId(), (a, b) -> a));

        // 批量查客户
        List<Customer> customers = customerMapper.selectList(new LambdaQueryWrapper<Customer>()
                .eq(Customer::getCorpId, corpId)
                .in(Customer::getCustomerId, userIds));
        // Same rules for customers.
        Map<String, String> customerNameMap = customers.stream()
                .collect(Collectors.toMap(Customer::getCustomerId, c -> c.getName() != null ? c.getName() : c.getCustomerId(), (a, b) -> a));

        // 合并
        Map<String, String> nameMap = new HashMap<>();
        nameMap.putAll(staffNameMap);
        // Customer names go in last, so an id present in both tables shows the customer name.
        nameMap.putAll(customerNameMap);

        // 回填
        for (RiskEvent event : list) {
            String uid = event.getUserId();
            if (uid != null && !uid.isEmpty()) {
                // An id found in neither table keeps the raw id as its name, so an unknown id u1
                // is shown as u1.
                event.setUserName(nameMap.getOrDefault(uid, uid));
            }
            String rid = event.getRelatedUser();
            if (rid != null && !rid.isEmpty()) {
                event.setRelatedUserName(nameMap.getOrDefault(rid, rid));
            }
        }
    }

    /**
     * 测试敏感词扫描
     */
    public List<SensitiveWordScanner.HitResult> testScan(String content) {
        // Unlike the scanAndSave calls, this passes no sender, session or message ids, and uses 全部
        // for both remaining arguments.
        return sensitiveWordScanner.scan(content, "全部", "全部");
    }

    /**
     * 获取风控统计
     */
    public Map<String, Long> getRiskStats() {
        Map<String, Long> stats = new HashMap<>();
        // A null wrapper counts every row, so total also includes any status outside 0, 1 and 2.
        stats.put("total", riskEventMapper.selectCount(null));
        // Status 0 is pending, 1 handled and 2 ignored; each count is a separate query.
        stats.put("pending", riskEventMapper.selectCount(
                new LambdaQueryWrapper<RiskEvent>().eq(RiskEvent::getStatus, 0)));
        stats.put("handled", riskEventMapper.selectCount(
                new LambdaQueryWrapper<RiskEvent>().eq(RiskEvent::getStatus, 1)));
        stats.put("ignored", riskEventMapper.selectCount(
                new LambdaQueryWrapper<RiskEvent>().eq(RiskEvent::getStatus, 2)));
        return stats;
    }

    /**
     * 扫描历史消息
     * 批量扫描已落库的文本消息，检测敏感词并写入风控记录
     * @return 新增的命中记录数
     */
    public int scanHistoryMessages() {
        int totalHits = 0;
        int offset = 0;
        // Pages by offset over rows ordered by id, using offsets 0, 500, 1000 and so on until a
        // batch comes back empty.
        int batchSize = 500;
        while (true) {
            LambdaQueryWrapper<ArchiveMessage> wrapper = new LambdaQueryWrapper<>();
            // Only text messages of this corp with non-null, non-empty content are scanned.
            wrapper.eq(ArchiveMessage::getCorpId, corpId)
                    .eq(ArchiveMessage::getMsgtype, "text")
                    .isNotNull(ArchiveMessage::getContent)
                    .ne(ArchiveMessage::getContent, "")
                    .orderByAsc(ArchiveMessage::getId)
                    .last("LIMIT " + offset + ", " + batchSize);
            List<ArchiveMessage> messages = archiveMessageMapper.selectList(wrapper);
            if (messages == null || messages.isEmpty()) break;

            for (ArchiveMessage message : messages) {
                // The per-message try keeps one failure from stopping the batch; a failed message
                // is logged and not retried.
                try {
                    // Labels follow the same rules as in processMessageRisk.
                    String chatType = (message.getRoomid() != null && !message.getRoomid().isEmpty())
                            ? "群聊" : "单聊";
                    String targetType = "INTERNAL".equals(message.getFromRole()) ? "员工" : "客户";
                    List<SensitiveWordScanner.HitResult> hits = sensitiveWordScanner.scanAndSave(
                            message.getContent(),
                            message.getFromUser(),
                            message.getFromRole(),
                            message.getToUser(),
                            message.getSessionId(),
                            message.getId(),
                            targetType,
                            chatType
                    );
                    // Adds the hits returned by scanAndSave; unlike processMessageRisk, risk event
                    // detection is not run here.
                    totalHits += hits.size();
                } catch (Exception e) {
                    log.error("扫描历史消息敏感词失败: msgid={}", message.getMsgid(), e);
                }
            }
            log.info("历史消息敏感词扫描进度: offset={}, batch={}, hits={}", offset, messages.size(), totalHits);
            // Advances by the fixed batch size even when the batch was short; the next query then
            // returns empty and ends the loop.
            offset += batchSize;
        }
        log.info("历史消息敏感词扫描完成: 共新增 {} 条命中记录", totalHits);
        // Returns the hits summed over all batches, which is zero when nothing matched or no text
        // messages exist.
        return totalHits;
    }
}
