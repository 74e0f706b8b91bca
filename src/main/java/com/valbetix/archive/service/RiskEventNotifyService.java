/*
 * Pushes risk-event summaries to connected clients over server-sent events. subscribe keeps one
 * SseEmitter per client id in a concurrent map and sends a connected event. scheduledSummaryNotify
 * runs every 30 minutes, reads the RiskEvent rows created since the previous run, counts them by
 * name and status, and sends one JSON summary to every registered emitter. lastSummaryTime links
 * successive runs, so each window starts where the last successful one ended. An emitter leaves
 * the map on completion, timeout, error, a failed send, or a new subscribe under the same id.
 */
package com.valbetix.archive.service;

import com.valbetix.archive.entity.RiskEvent;
import com.valbetix.archive.mapper.RiskEventMapper;
import com.valbetix.common.util.JsonUtils;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 风险事件实时通知服务（SSE定时汇总推送）
 * 每30分钟推送一次汇总信息，而非每个事件单独推送
 */
@Service
public class RiskEventNotifyService {

    private static final Logger log = LoggerFactory.getLogger(RiskEventNotifyService.class);

    @Autowired
    private RiskEventMapper riskEventMapper;

    /**
     * SSE连接池：clientId -> SseEmitter
     * 使用 ConcurrentHashMap 保证线程安全
     */
    private final Map<String, SseEmitter> emitters = new ConcurrentHashMap<>();

    /** 上次汇总推送的时间，用于计算时间窗口 */
    private volatile LocalDateTime lastSummaryTime = LocalDateTime.now().minusMinutes(30);

    /** SSE超时时间：1小时 */
    private static final long TIMEOUT = 60 * 60 * 1000L;

    /**
     * 客户端订阅SSE通知
     * @param clientId 客户端唯一标识
     * @return SseEmitter
     */
    public SseEmitter subscribe(String clientId) {
        // 如果已存在，先移除旧的
        removeEmitter(clientId);

        // After one hour the emitter times out and its callback removes it, so the client must
        // subscribe again to keep getting summaries.
        SseEmitter emitter = new SseEmitter(TIMEOUT);
        // Registered before the initial send, so the callbacks and the failure branch below can
        // find and remove it.
        emitters.put(clientId, emitter);

        // 连接完成/超时/错误时自动清理
        // Each callback removes only this emitter, so a late callback of a replaced one keeps the
        // client's newer emitter.
        emitter.onCompletion(() -> {
            log.debug("SSE连接完成: {}", clientId);
            emitters.remove(clientId, emitter);
        });
        emitter.onTimeout(() -> {
            log.debug("SSE连接超时: {}", clientId);
            emitters.remove(clientId, emitter);
        });
        emitter.onError((e) -> {
            log.debug("SSE连接错误: {}, error={}", clientId, e.getMessage());
            emitters.remove(clientId, emitter);
        });

        // 发送初始连接确认事件
        try {
            emitter.send(SseEmitter.event()
                    .name("connected")
                    .data("{\"status\":\"connected\",\"message\":\"风险事件汇总通知已连接，每30分钟推送一次\"}"));
        } catch (IOException e) {
            log.warn("SSE初始连接发送失败: {}", clientId);
            // This removes whatever is stored under the id, not only this emitter.
            emitters.remove(clientId);
        }

        log.info("SSE客户端连接: {}, 当前连接数: {}", clientId, emitters.size());
        return emitter;
    }

    /**
     * 定时推送风险事件汇总（每30分钟）
     * 统计上次推送到现在的新增事件，按类型分组汇总
     */
    @Scheduled(fixedRate = 30 * 60 * 1000L) // 每30分钟
    public void scheduledSummaryNotify() {
        try {
            LocalDateTime now = LocalDateTime.now();
            // The first run starts 30 minutes before the service was created, because of the
            // field's initial value.
            LocalDateTime fromTime = lastSummaryTime;

            // 查询时间窗口内的新增风险事件
            LambdaQueryWrapper<RiskEvent> wrapper = new LambdaQueryWrapper<>();
            // The window includes its start and excludes its end, so an event created exactly at
            // now is counted in the next run and never in two runs.
            wrapper.ge(RiskEvent::getCreatedAt, fromTime)
                   .lt(RiskEvent::getCreatedAt, now)
                   .orderByDesc(RiskEvent::getCreatedAt);
            List<RiskEvent> events = riskEventMapper.selectList(wrapper);

            if (events == null || events.isEmpty()) {
                log.debug("过去30分钟无新增风险事件，跳过推送");
                // An empty window still moves the start forward, so later runs do not query these
                // minutes again.
                lastSummaryTime = now;
                return;
            }

            // 按 eventName 分组统计
            Map<String, Integer> typeCount = new HashMap<>();
            int pendingCount = 0;
            for (RiskEvent event : events) {
                // Events without a name are grouped under their event type.
                String name = event.getEventName() != null ? event.getEventName() : event.getEventType();
                typeCount.put(name, typeCount.getOrDefault(name, 0) + 1);
                if (event.getStatus() != null && event.getStatus() == 0) {
                    pendingCount++;
                }
            }

            // 构建汇总消息
            Map<String, Object> summary = new HashMap<>();
            summary.put("type", "summary");
            summary.put("totalCount", events.size());
            summary.put("pendingCount", pendingCount);
            summary.put("typeDistribution", typeCount);
            // This is a fixed label; the real window can be longer after a failed run.
            summary.put("periodMinutes", 30);
            // Rows are sorted newest first, so the first row holds the latest creation time.
            summary.put("lastEventTime", events.get(0).getCreatedAt() != null ? events.get(0).getCreatedAt().toString() : null);

            String data = JsonUtils.toJson(summary);

            // 推送给所有在线客户端
            emitters.forEach((clientId, emitter) -> {
                try {
                    emitter.send(SseEmitter.event()
                            .name("risk-summary")
                            .data(data));
                } catch (IOException e) {
                    log.debug("SSE汇总推送失败, 移除客户端: {}", clientId);
                    emitters.remove(clientId);
                }
            });

            log.info("风险事件汇总推送完成: 过去30分钟共 {} 条新事件, 待处理 {} 条, 连接数: {}", 
                    events.size(), pendingCount, emitters.size());

            // 更新上次推送时间
            lastSummaryTime = now;

        } catch (Exception e) {
            // An exception here skips the update of lastSummaryTime, so the next run covers this
            // window again together with its own.
            log.error("风险事件汇总推送失败", e);
        }
    }

    /**
     * 移除指定客户端的连接
     */
    public void removeEmitter(String clientId) {
        // Removing before complete() means the completion callback's remove(key, emitter) finds
        // nothing and cannot drop a newer emitter stored under the same id.
        SseEmitter old = emitters.remove(clientId);
        if (old != null) {
            try {
                old.complete();
            } catch (Exception ignored) {}
        }
    }

    /**
     * 获取当前连接数
     */
    public int getConnectionCount() {
        return emitters.size();
    }
}
