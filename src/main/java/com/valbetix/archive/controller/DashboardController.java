/*
 * Serves the archive dashboard's data: a per-day trend of archived messages, risk events and
 * sensitive-word hits, and a breakdown of messages by type. The trend endpoint walks day by day
 * from the oldest day to today. For each day it runs one count query per table over a window from
 * midnight to the next midnight. It fills four parallel lists, which TrendVO returns with their
 * indexes aligned. The distribution endpoint passes the mapper's rows through unchanged.
 */
package com.valbetix.archive.controller;

import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.entity.RiskEvent;
import com.valbetix.archive.entity.SensitiveWordHit;
import com.valbetix.archive.mapper.ArchiveMessageMapper;
import com.valbetix.archive.mapper.RiskEventMapper;
import com.valbetix.archive.mapper.SensitiveWordHitMapper;
import com.valbetix.common.result.Result;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 归档大盘 Controller
 * 提供趋势图、消息类型分布等数据可视化 API
 */
@RestController
@RequestMapping("/api/v1/archive/dashboard")
public class DashboardController {

    private static final Logger log = LoggerFactory.getLogger(DashboardController.class);

    @Autowired
    private ArchiveMessageMapper archiveMessageMapper;

    @Autowired
    private RiskEventMapper riskEventMapper;

    @Autowired
    private SensitiveWordHitMapper sensitiveWordHitMapper;

    /**
     * 获取近 N 天每日消息量趋势数据
     *
     * @param days 天数，默认 7 天，最大 90 天
     * @return 每天的消息总量、风险事件数、敏感词命中数
     */
    @GetMapping("/trend")
    public Result<TrendVO> getTrend(
            @RequestParam(defaultValue = "7") int days) {
        // 限制天数范围
        if (days < 1 || days > 90) {
            // Values out of range are reset to the default rather than clamped, so days=0 and
            // days=120 both yield a 7-day trend.
            days = 7;
        }

        // All four lists get exactly one entry per loop pass, in the same order, so index k in
        // each list refers to the same day.
        List<String> dateList = new ArrayList<>();
        List<Long> msgList = new ArrayList<>();
        List<Long> riskList = new ArrayList<>();
        List<Long> hitList = new ArrayList<>();

        // 近 N 天，从最早到今天
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("MM-dd");

        // Counting i down to 0 puts the oldest day first: with days=3 the dates are today minus 2,
        // today minus 1, then today. Each pass issues three count queries, so a 90-day request
        // costs 270 queries.
        for (int i = days - 1; i >= 0; i--) {
            LocalDate date = LocalDate.now().minusDays(i);
            LocalDateTime start = date.atStartOfDay();
            // The window is half-open, start inclusive and end exclusive through ge/lt. A record
            // stamped exactly at midnight therefore counts only toward the day that midnight
            // begins.
            LocalDateTime end = date.plusDays(1).atStartOfDay();

            // Labels carry only month and day, so a window that crosses a year boundary shows
            // 12-31 followed by 01-01 with no year to tell them apart.
            dateList.add(date.format(fmt));

            // 消息量
            Long msgCount = archiveMessageMapper.selectCount(
                    new LambdaQueryWrapper<ArchiveMessage>()
                            .ge(ArchiveMessage::getCreatedAt, start)
                            .lt(ArchiveMessage::getCreatedAt, end));
            // A null count is stored as 0 so the chart lists never hold null; the risk and hit
            // counts below follow the same rule.
            msgList.add(msgCount != null ? msgCount : 0L);

            // 风险事件数
            Long riskCount = riskEventMapper.selectCount(
                    new LambdaQueryWrapper<RiskEvent>()
                            .ge(RiskEvent::getCreatedAt, start)
                            .lt(RiskEvent::getCreatedAt, end));
            riskList.add(riskCount != null ? riskCount : 0L);

            // 敏感词命中数
            Long hitCount = sensitiveWordHitMapper.selectCount(
                    new LambdaQueryWrapper<SensitiveWordHit>()
                            .ge(SensitiveWordHit::getCreatedAt, start)
                            .lt(SensitiveWordHit::getCreatedAt, end));
            hitList.add(hitCount != null ? hitCount : 0L);
        }

        // TrendVO is a Lombok @Data class, so these setters are generated; each list is handed
        // over as built, not copied.
        TrendVO vo = new TrendVO();
        vo.setDates(dateList);
        vo.setMessageCounts(msgList);
        vo.setRiskCounts(riskList);
        vo.setSensitiveHitCounts(hitList);
        return Result.success(vo);
    }

    /**
     * 获取消息类型分布统计
     *
     * @return 各消息类型的分布统计
     */
    @GetMapping("/msg-type-distribution")
    public Result<List<Map<String, Object>>> getMsgTypeDistribution() {
        // Rows come straight from the mapper's own query. Their keys are whatever that query
        // selects, and this method adds no shaping, sorting or filtering.
        List<Map<String, Object>> list = archiveMessageMapper.selectMsgTypeDistribution();
        return Result.success(list);
    }

    // ======================== VO ========================

    @Data
    public static class TrendVO {
        /** 日期列表，如 ["11-22","11-23",...] */
        private List<String> dates;
        /** 每天消息总量 */
        private List<Long> messageCounts;
        /** 每天风险事件数 */
        private List<Long> riskCounts;
        /** 每天敏感词命中数 */
        private List<Long> sensitiveHitCounts;
    }
}
