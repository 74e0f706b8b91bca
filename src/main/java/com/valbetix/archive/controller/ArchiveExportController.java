/*
 * Serves two GET endpoints that export archive records as .xlsx downloads. Each endpoint builds a
 * query from optional filters, keeps the newest rows up to a shared cap, copies each entity into
 * its spreadsheet row type, and streams the workbook to the response after setting the download
 * headers. The two endpoints share only the row cap, and only the risk-event export uses the
 * status labels.
 */
package com.valbetix.archive.controller;

import com.alibaba.excel.EasyExcel;
import com.valbetix.archive.entity.RiskEvent;
import com.valbetix.archive.entity.SensitiveWordHit;
import com.valbetix.archive.excel.RiskEventExcel;
import com.valbetix.archive.excel.SensitiveWordHitExcel;
import com.valbetix.archive.mapper.RiskEventMapper;
import com.valbetix.archive.mapper.SensitiveWordHitMapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 档案数据Excel导出接口
 */
@RestController
@RequestMapping("/api/v1/archive")
public class ArchiveExportController {

    private static final Logger log = LoggerFactory.getLogger(ArchiveExportController.class);

    @Autowired
    private RiskEventMapper riskEventMapper;
    @Autowired
    private SensitiveWordHitMapper sensitiveWordHitMapper;

    /**
     * Row cap for each export. It goes after the newest-first ordering, so at most the 10000 most
     * recently created matching rows are written and any older matches are dropped.
     */
    private static final int EXPORT_MAX_SIZE = 10000;
    /**
     * Indexed by the stored status code, so codes 0, 1 and 2 map to these three labels in order.
     */
    private static final String[] STATUS_LABELS = {"待处理", "已处理", "无需处理"};

    /**
     * 导出风险事件报表
     */
    @GetMapping("/risk-events/export")
    public void exportRiskEvents(
            @RequestParam(required = false) String eventType,
            @RequestParam(required = false) Integer status,
            @RequestParam(required = false) String userId,
            HttpServletResponse response) throws IOException {
        LambdaQueryWrapper<RiskEvent> wrapper = new LambdaQueryWrapper<>();
        // A null or empty parameter adds no condition, so a blank value does not filter to blank
        // event types. Each filter that is present is ANDed with the others.
        if (eventType != null && !eventType.isEmpty()) {
            wrapper.eq(RiskEvent::getEventType, eventType);
        }
        if (status != null) {
            wrapper.eq(RiskEvent::getStatus, status);
        }
        if (userId != null && !userId.isEmpty()) {
            wrapper.eq(RiskEvent::getUserId, userId);
        }
        wrapper.orderByDesc(RiskEvent::getCreatedAt);
        // last() appends this text to the end of the generated SQL, after ORDER BY, so the limit
        // applies to the rows once they are sorted.
        wrapper.last("LIMIT " + EXPORT_MAX_SIZE);

        List<RiskEvent> list = riskEventMapper.selectList(wrapper);
        List<RiskEventExcel> excelList = new ArrayList<>();
        for (RiskEvent event : list) {
            RiskEventExcel e = new RiskEventExcel();
            e.setEventType(event.getEventType());
            e.setEventName(event.getEventName());
            // A null status is read as 0 and gets the first label. Codes outside 0 to 2, such as 5
            // or -1, fall back to the unknown label, while 1 becomes STATUS_LABELS[1].
            int st = event.getStatus() != null ? event.getStatus() : 0;
            e.setStatus(st >= 0 && st < STATUS_LABELS.length ? STATUS_LABELS[st] : "未知");
            e.setUserId(event.getUserId());
            e.setUserRole(event.getUserRole());
            e.setRelatedUser(event.getRelatedUser());
            e.setDescription(event.getDescription());
            // The time is written as its toString text, and a null becomes an empty string instead
            // of throwing.
            e.setOccurredAt(event.getOccurredAt() != null ? event.getOccurredAt().toString() : "");
            e.setHandler(event.getHandler());
            e.setHandleNote(event.getHandleNote());
            excelList.add(e);
        }

        // Headers are set before anything is written to the output stream, because once the body
        // starts the response is committed and later headers are lost.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        // Percent-encodes the name so that its non-ASCII characters can go in the header. The
        // millisecond suffix gives downloads made at different moments different names.
        String fileName = URLEncoder.encode("风险事件报表_" + System.currentTimeMillis(), "UTF-8");
        response.setHeader("Content-disposition", "attachment;filename=" + fileName + ".xlsx");
        // Writes a single named sheet. If the query matched nothing, the list is empty and the
        // workbook still contains that sheet.
        EasyExcel.write(response.getOutputStream(), RiskEventExcel.class)
                .sheet("风险事件").doWrite(excelList);
    }

    /**
     * 导出敏感词命中报表
     */
    @GetMapping("/sensitive-word-hits/export")
    public void exportSensitiveWordHits(
            @RequestParam(required = false) Long wordId,
            @RequestParam(required = false) String senderId,
            @RequestParam(required = false) String sessionId,
            HttpServletResponse response) throws IOException {
        LambdaQueryWrapper<SensitiveWordHit> wrapper = new LambdaQueryWrapper<>();
        // The filter rules match the risk-event export: null or empty values are skipped, and the
        // others are ANDed.
        if (wordId != null) {
            wrapper.eq(SensitiveWordHit::getWordId, wordId);
        }
        if (senderId != null && !senderId.isEmpty()) {
            wrapper.eq(SensitiveWordHit::getSenderId, senderId);
        }
        if (sessionId != null && !sessionId.isEmpty()) {
            wrapper.eq(SensitiveWordHit::getSessionId, sessionId);
        }
        wrapper.orderByDesc(SensitiveWordHit::getCreatedAt);
        wrapper.last("LIMIT " + EXPORT_MAX_SIZE);

        List<SensitiveWordHit> list = sensitiveWordHitMapper.selectList(wrapper);
        List<SensitiveWordHitExcel> excelList = new ArrayList<>();
        for (SensitiveWordHit hit : list) {
            SensitiveWordHitExcel e = new SensitiveWordHitExcel();
            e.setWord(hit.getWord());
            e.setMsgContent(hit.getMsgContent());
            e.setSenderId(hit.getSenderId());
            e.setSenderRole(hit.getSenderRole());
            e.setReceiverId(hit.getReceiverId());
            e.setSessionId(hit.getSessionId());
            // The count is copied as it is, with no default for null, unlike the creation time
            // below.
            e.setHitCount(hit.getHitCount());
            e.setCreatedAt(hit.getCreatedAt() != null ? hit.getCreatedAt().toString() : "");
            excelList.add(e);
        }

        // This download setup matches the risk-event export, with the headers again set before the
        // workbook is streamed.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        String fileName = URLEncoder.encode("敏感词命中报表_" + System.currentTimeMillis(), "UTF-8");
        response.setHeader("Content-disposition", "attachment;filename=" + fileName + ".xlsx");
        EasyExcel.write(response.getOutputStream(), SensitiveWordHitExcel.class)
                .sheet("敏感词命中").doWrite(excelList);
    }
}
