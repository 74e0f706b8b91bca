/*
 * Opens server-sent event streams that deliver risk events live, and reports how many streams are
 * open. Each request registers with RiskEventNotifyService under a client id. The SseEmitter the
 * service returns becomes the long-lived response, which Spring MVC keeps open.
 */
package com.valbetix.archive.controller;

import com.valbetix.archive.service.RiskEventNotifyService;
import com.valbetix.common.result.Result;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 风险事件实时推送 Controller
 * SSE（Server-Sent Events）端点，管理端订阅后实时接收新风险事件
 *
 * 接口与事件类型：
 *   GET /api/v1/archive/risk-events/stream  — SSE 订阅端点
 */
@RestController
@RequestMapping("/api/v1/archive")
public class RiskEventNotifyController {

    private static final Logger log = LoggerFactory.getLogger(RiskEventNotifyController.class);

    @Autowired
    private RiskEventNotifyService notifyService;

    /**
     * 订阅实时风险事件推送流
     *
     * @param clientId 客户端标识（可选，不传则自动生成）
     * @return SseEmitter 用于长连接推送
     */
    @GetMapping(value = "/risk-events/stream", produces = "text/event-stream;charset=UTF-8")
    public SseEmitter streamRiskEvents(@RequestParam(required = false) String clientId) {
        // 如果没有传 clientId，自动生成一个
        String id = (clientId != null && !clientId.isEmpty()) ? clientId : UUID.randomUUID().toString();
        // A caller-supplied id is used as given, so two requests with the same clientId register
        // under the same key, and the service decides how that is handled. A missing or empty id
        // gets a fresh random UUID.
        return notifyService.subscribe(id);
    }

    /**
     * 获取当前活跃的 SSE 连接数
     */
    @GetMapping("/risk-events/stream/stats")
    public Result<Integer> getStreamStats() {
        // The count comes from the service's own tracking of subscriptions.
        return Result.success(notifyService.getConnectionCount());
    }
}
