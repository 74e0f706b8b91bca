/*
 * Checks each stored archive message against the company's enabled risk rules and saves a
 * RiskEvent row for each rule the message trips. detect gets the rules from a one-minute in-memory
 * cache and dispatches on each rule's event type to a checker method. Each checker calls
 * createRiskEvent when its condition holds. The two reply-timeout checkers read the session's last
 * ten stored messages through selectLastTen. Exceptions from checking or saving are logged and not
 * rethrown, so one bad rule or insert does not reach the caller.
 */
package com.valbetix.archive.service;

import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.entity.RiskConfig;
import com.valbetix.archive.entity.RiskEvent;
import com.valbetix.archive.mapper.ArchiveMessageMapper;
import com.valbetix.archive.mapper.RiskConfigMapper;
import com.valbetix.archive.mapper.RiskEventMapper;
import com.valbetix.common.util.JsonUtils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 风险事件检测
 * 根据配置的风险规则检测消息是否触发风险事件
 */
@Service
public class RiskEventDetector {

    private static final Logger log = LoggerFactory.getLogger(RiskEventDetector.class);

    /**
     * Every rule, message and event query here is scoped to this single company id, read from the
     * wecom.archive.corp-id property.
     */
    @Value("${wecom.archive.corp-id}")
    private String corpId;

    @Autowired
    private RiskConfigMapper riskConfigMapper;
    @Autowired
    private RiskEventMapper riskEventMapper;
    @Autowired
    private ArchiveMessageMapper archiveMessageMapper;
    @Autowired
    private RiskEventNotifyService notifyService;

    // 配置缓存（每分钟刷新，避免每条消息都查库）
    private List<RiskConfig> configCache;
    /**
     * Starting at 0 with a null cache makes the first call load from the database.
     */
    private long configCacheTime = 0;
    private static final long CONFIG_CACHE_TTL = 60 * 1000; // 1分钟缓存

    /** 获取已启用的配置（带缓存） */
    private List<RiskConfig> getEnabledConfigs() {
        long now = System.currentTimeMillis();
        // Reloads when nothing is cached yet or more than 60000 ms have passed. For example, with
        // a load at t=0, a call at t=60000 still reuses the list and a call at t=60001 reloads it,
        // so rule edits take effect within about a minute.
        if (configCache == null || now - configCacheTime > CONFIG_CACHE_TTL) {
            configCache = riskConfigMapper.selectEnabledByCorp(corpId);
            configCacheTime = now;
        }
        return configCache;
    }

    /**
     * 检测一条消息是否触发风险事件
     *
     * @param message 已入库的消息实体（含ID）
     */
    public void detect(ArchiveMessage message) {
        try {
            List<RiskConfig> configs = getEnabledConfigs();
            for (RiskConfig config : configs) {
                // The enabled flag is checked again on the cached rows, and a null flag counts as
                // disabled.
                if (config.getEnabled() == null || config.getEnabled() != 1) {
                    continue;
                }
                // A String switch on a null event type throws NullPointerException; the catch
                // below logs it, and the rules after it are not checked for this message.
                switch (config.getEventType()) {
                    case "RED_PACKET":
                        detectRedPacket(message, config);
                        break;
                    case "RECALL_MSG":
                        detectRecall(message, config);
                        break;
                    case "NIGHT_CHAT":
                        detectNightChat(message, config);
                        break;
                    case "TIMEOUT_NO_REPLY":
                        detectTimeoutNoReply(message, config);
                        break;
                    case "CUSTOMER_TIMEOUT":
                        detectCustomerTimeout(message, config);
                        break;
                    // Sensitive words are matched by SensitiveWordScanner, so this type and any
                    // unknown type do nothing here.
                    case "SENSITIVE_WORD":
                        // 此处不检测敏感词
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // The message itself is already stored, so a failure here only means that events are
            // missing for it.
            log.error("风险事件检测失败: msgid={}", message.getMsgid(), e);
        }
    }

    // ==================== 各风险类型检测实现 ====================

    /** 会话中涉及红包/转账 */
    private void detectRedPacket(ArchiveMessage message, RiskConfig config) {
        String msgtype = message.getMsgtype();
        // Putting the constant first makes a null msgtype simply not match.
        if ("redpacket".equals(msgtype) || "transfer".equals(msgtype)) {
            createRiskEvent(config, message.getFromUser(), message.getFromRole(),
                    message.getToUser(), "会话中涉及红包/转账",
                    message.getId(), message.getSessionId(), message.getMsgtime());
        }
    }

    /** 撤回消息 */
    private void detectRecall(ArchiveMessage message, RiskConfig config) {
        // Only the action field is tested, so a recall triggers the rule whatever the msgtype is.
        if ("recall".equals(message.getAction())) {
            createRiskEvent(config, message.getFromUser(), message.getFromRole(),
                    message.getToUser(), "撤回了一条消息",
                    message.getId(), message.getSessionId(), message.getMsgtime());
        }
    }

    /** 深夜聊天 (22:00 ~ 次日08:00) */
    private void detectNightChat(ArchiveMessage message, RiskConfig config) {
        if (message.getMsgtime() == null) return;
        // msgtime is read as epoch milliseconds and turned into Asia/Shanghai wall-clock time, so
        // the hour does not depend on the server's time zone.
        LocalDateTime msgTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(message.getMsgtime()),
                ZoneId.of("Asia/Shanghai"));
        int hour = msgTime.getHour();
        // The window wraps past midnight, so two tests are joined by OR. Hour 23 or hour 3
        // matches, while 08:00 to 08:59 and 21:59 do not. The description shows hours and minutes,
        // for example 23:05.
        if (hour >= 22 || hour < 8) {
            createRiskEvent(config, message.getFromUser(), message.getFromRole(),
                    message.getToUser(),
                    String.format("深夜聊天 (%02d:%02d)", hour, msgTime.getMinute()),
                    message.getId(), message.getSessionId(), message.getMsgtime());
        }
    }

    /**
     * 客户发送消息，N分钟内员工未回复
     * 逻辑：当员工消息入库时，检查同会话中前一条客户消息的时间间隔
     */
    private void detectTimeoutNoReply(ArchiveMessage message, RiskConfig config) {
        // 只检测员工发出的消息
        if (!"INTERNAL".equals(message.getFromRole())) return;
        // Without a session id there is no history to look up.
        if (message.getSessionId() == null) return;

        Integer threshold = config.getThreshold(); // 单位：分钟
        if (threshold == null) threshold = 30;
        // Minutes are converted to milliseconds: the default of 30 gives 1,800,000 ms.
        long thresholdMs = threshold * 60 * 1000L;
        // 8小时 = 28800000 ms
        long maxGapMs = 8 * 3600 * 1000L;

        // 查找该会话中最近的一条客户消息
        List<ArchiveMessage> prevMsgs = selectLastTen(message.getSessionId());

        // The rows come in time order, so the last EXTERNAL row that predates this message is the
        // latest one, and an INTERNAL row after it means it was already answered. Only the
        // session's last 10 rows are fetched, so a customer message further back is never found
        // and nothing is raised.
        ArchiveMessage lastExternalMsg = null;
        for (ArchiveMessage prev : prevMsgs) {
            // The current message is already stored, so it can appear among the ten rows and is
            // skipped by id.
            if (prev.getId().equals(message.getId())) continue;
            // Rows without a time, and rows at or after this message's time, are ignored, so only
            // earlier messages count.
            if (prev.getMsgtime() == null || message.getMsgtime() == null || prev.getMsgtime() >= message.getMsgtime()) continue;
            if ("EXTERNAL".equals(prev.getFromRole())) {
                lastExternalMsg = prev;
            } else if ("INTERNAL".equals(prev.getFromRole())) {
                lastExternalMsg = null;
            }
        }

        if (lastExternalMsg != null && message.getMsgtime() != null) {
            long gap = message.getMsgtime() - lastExternalMsg.getMsgtime();
            // The gap must exceed the threshold and be no more than eight hours. For example, a
            // customer message at 10:00, a staff reply at 10:45 and a threshold of 30 give a gap
            // of 2,700,000 ms, which is over 1,800,000, so the event says 45 minutes. Minutes are
            // rounded down, and a gap over eight hours raises nothing.
            if (gap > thresholdMs && gap <= maxGapMs) {
                // The event is charged to the replying staff member, and the related user is the
                // customer who waited.
                createRiskEvent(config, message.getFromUser(), "INTERNAL",
                        lastExternalMsg.getFromUser(),
                        String.format("客户消息 %d 分钟后才回复", gap / 60000),
                        message.getId(), message.getSessionId(), message.getMsgtime());
            }
        }
    }

    /**
     * 员工消息后，N分钟内客户未回复
     */
    private void detectCustomerTimeout(ArchiveMessage message, RiskConfig config) {
        // 只检测客户回复
        if (!"EXTERNAL".equals(message.getFromRole())) return;
        if (message.getSessionId() == null) return;

        Integer threshold = config.getThreshold(); // 单位：分钟
        // The default of 120 minutes is 7,200,000 ms.
        if (threshold == null) threshold = 120; // 默认2小时
        long thresholdMs = threshold * 60 * 1000L;
        long maxGapMs = 8 * 3600 * 1000L;

        List<ArchiveMessage> prevMsgs = selectLastTen(message.getSessionId());

        // A customer reply after the last staff message means that one was already answered.
        ArchiveMessage lastInternalMsg = null;
        // This mirrors the staff-reply check with the roles swapped. The latest earlier staff row
        // counts unless a customer row follows it.
        for (ArchiveMessage prev : prevMsgs) {
            if (prev.getId().equals(message.getId())) continue;
            if (prev.getMsgtime() == null || message.getMsgtime() == null || prev.getMsgtime() >= message.getMsgtime()) continue;
            if ("INTERNAL".equals(prev.getFromRole())) {
                lastInternalMsg = prev;
            } else if ("EXTERNAL".equals(prev.getFromRole())) {
                lastInternalMsg = null;
            }
        }

        if (lastInternalMsg != null && message.getMsgtime() != null) {
            long gap = message.getMsgtime() - lastInternalMsg.getMsgtime();
            // For example, a staff message at 09:00, a customer reply at 12:30 and the default
            // threshold give a gap of 12,600,000 ms, which is over 7,200,000 and within eight
            // hours, so the event says 210 minutes.
            if (gap > thresholdMs && gap <= maxGapMs) {
                // Here the event is charged to the replying customer, and the related user is the
                // staff member.
                createRiskEvent(config, message.getFromUser(), "EXTERNAL",
                        lastInternalMsg.getFromUser(),
                        String.format("员工消息后 %d 分钟才回复", gap / 60000),
                        message.getId(), message.getSessionId(), message.getMsgtime());
            }
        }
    }

    /** 会话中按时间排序的最后 10 条消息 */
    private List<ArchiveMessage> selectLastTen(String sessionId) {
        Long count = archiveMessageMapper.countBySessionId(sessionId, corpId);
        // The offset skips all but the last ten rows. With 25 rows the offset is 15 and rows 16 to
        // 25 are returned; with 4 rows, or a null count, the offset is 0. A row inserted between
        // the count and the select shifts the window by one.
        int offset = count != null ? (int) Math.max(count - 10, 0) : 0;
        return archiveMessageMapper.selectBySessionId(sessionId, corpId, offset, 10);
    }

    // ==================== 创建风险事件 ====================

    private void createRiskEvent(RiskConfig config, String userId, String userRole,
                                 String relatedUser, String description,
                                 Long msgId, String sessionId, Long msgtime) {
        try {
            RiskEvent event = new RiskEvent();
            event.setEventType(config.getEventType());
            event.setEventName(config.getEventName());
            // New events start at status 0, which RiskEventNotifyService counts as pending in its
            // summary.
            event.setStatus(0);
            event.setUserId(userId);
            // No name lookup is done, so the user id is stored as the name too.
            event.setUserName(userId);
            event.setUserRole(userRole);
            // Only the related user is normalized, because to_user may hold a JSON array of ids.
            event.setRelatedUser(extractUserId(relatedUser));
            event.setDescription(description);
            event.setMsgId(msgId);
            event.setSessionId(sessionId);
            // A message without a time leaves occurredAt unset instead of failing.
            if (msgtime != null) {
                event.setOccurredAt(LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(msgtime), ZoneId.of("Asia/Shanghai")));
            }
            event.setCorpId(corpId);
            riskEventMapper.insert(event);
            log.debug("创建风险事件: type={}, user={}", config.getEventType(), userId);
        } catch (Exception e) {
            // Insert failures are swallowed so that detect goes on with the remaining rules.
            log.error("创建风险事件失败", e);
        }
    }

    /**
     * 从 from_user/to_user 字段提取用户ID（可能是JSON数组格式）
     */
    private String extractUserId(String fieldValue) {
        if (fieldValue == null || fieldValue.isEmpty()) {
            return null;
        }
        // 如果是JSON数组格式 ["xxx","yyy"]，提取第一个
        if (fieldValue.startsWith("[") && fieldValue.endsWith("]")) {
            try {
                List<String> ids = JsonUtils.fromJsonList(fieldValue, String.class);
                return (ids != null && !ids.isEmpty()) ? ids.get(0) : fieldValue;
            } catch (Exception e) {
                return fieldValue;
            }
        }
        return fieldValue;
    }
}
