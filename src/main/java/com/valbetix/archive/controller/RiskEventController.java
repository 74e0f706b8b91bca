/*
 * Exposes risk-rule configuration and the handling of risk events. Config rows are listed in full
 * and updated by the path id. Event listing and statistics are delegated to ArchiveRiskService.
 * Handling an event writes a status, a handler, a note and a server-side timestamp onto the event
 * named in the path. It builds a fresh entity, so only those fields and the id are set.
 */
package com.valbetix.archive.controller;

import com.valbetix.archive.entity.RiskConfig;
import com.valbetix.archive.entity.RiskEvent;
import com.valbetix.archive.mapper.RiskConfigMapper;
import com.valbetix.archive.mapper.RiskEventMapper;
import com.valbetix.archive.service.ArchiveRiskService;
import com.valbetix.common.result.PageResult;
import com.valbetix.common.result.Result;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 风控引擎 Controller
 */
@Validated
@RestController
@RequestMapping("/api/v1/archive")
public class RiskEventController {

    private static final Logger log = LoggerFactory.getLogger(RiskEventController.class);

    @Autowired
    private RiskConfigMapper riskConfigMapper;

    @Autowired
    private RiskEventMapper riskEventMapper;

    @Autowired
    private ArchiveRiskService archiveRiskService;

    /**
     * 获取风控规则配置列表
     */
    @GetMapping("/risk-configs")
    public Result<List<RiskConfig>> listRiskConfigs() {
        // A null wrapper means no conditions, so every config row is returned, unfiltered and
        // unpaged.
        List<RiskConfig> configs = riskConfigMapper.selectList(null);
        return Result.success(configs);
    }

    /**
     * 更新风控规则配置
     */
    @PutMapping("/risk-configs/{id}")
    public Result<String> updateRiskConfig(@PathVariable Long id,
                                           @RequestBody RiskConfig config) {
        // The path id replaces any id in the body, so the addressed config is the one updated.
        config.setId(id);
        riskConfigMapper.updateById(config);
        return Result.success("更新成功");
    }

    /**
     * 风险事件列表（分页）
     */
    @GetMapping("/risk-events")
    public Result<PageResult<RiskEvent>> listRiskEvents(
            @RequestParam(required = false) String eventType,
            @RequestParam(required = false) Integer status,
            @RequestParam(required = false) String userId,
            @RequestParam(defaultValue = "1") @Min(1) Integer page,
            @RequestParam(defaultValue = "20") @Min(1) Integer size) {
        // page and size are checked to be at least 1 before the service receives them; filters
        // left out reach the service as null.
        return Result.success(archiveRiskService.listRiskEvents(eventType, status, userId, page, size));
    }

    /**
     * 风险事件统计
     */
    @GetMapping("/risk-events/stats")
    public Result<Map<String, Long>> getRiskStats() {
        // The service's map of counts is returned unchanged.
        return Result.success(archiveRiskService.getRiskStats());
    }

    /**
     * 处理风险事件（Body API）
     */
    @PutMapping("/risk-events/{id}/handle")
    public Result<String> handleRiskEvent(@PathVariable Long id, @RequestBody HandleRequest request) {
        // A new entity is built rather than loaded, so only the id and the four fields set below
        // are populated for updateById; every other field on this object stays null.
        RiskEvent event = new RiskEvent();
        event.setId(id);
        event.setStatus(request.getStatus());
        event.setHandler(request.getHandler());
        event.setHandleNote(request.getHandleNote());
        // The handled time comes from the server clock, never from the request.
        event.setHandledAt(LocalDateTime.now());
        riskEventMapper.updateById(event);
        return Result.success("处理成功");
    }

    /**
     * 处理风险事件请求体
     */
    public static class HandleRequest {
        /**
         * Bound from the JSON body through the setters below. A field missing from the body stays
         * null, and status is copied onto the event without any range check here.
         */
        private Integer status;
        private String handler;
        private String handleNote;

        public Integer getStatus() { return status; }
        public void setStatus(Integer status) { this.status = status; }
        public String getHandler() { return handler; }
        public void setHandler(String handler) { this.handler = handler; }
        public String getHandleNote() { return handleNote; }
        public void setHandleNote(String handleNote) { this.handleNote = handleNote; }
    }

}
