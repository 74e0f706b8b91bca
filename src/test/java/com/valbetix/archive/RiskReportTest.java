package com.valbetix.archive;

import com.alibaba.excel.EasyExcel;
import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.excel.RiskEventExcel;
import com.valbetix.archive.excel.SensitiveWordHitExcel;
import com.valbetix.archive.service.RiskEventNotifyService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MvcResult;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

class RiskReportTest extends IntegrationTest {

    private static final String API = "/api/v1/archive";

    @Autowired
    private RiskEventNotifyService notifyService;

    private void feedRecallAndSensitiveWord() throws Exception {
        mvc.perform(post(API + "/sensitive-words").contentType(MediaType.APPLICATION_JSON)
                .content("{\"word\":\"返现\",\"targetType\":\"全部\",\"chatType\":\"全部\",\"status\":1}"));
        scanner.refreshWordCache();
        ArchiveMessage recall = message("e2", "zhangsan", "wmCust", at(1), null);
        recall.setAction("recall");
        pullService.saveAndNotify(List.of(message("e1", "zhangsan", "wmCust", at(0), "报名返现返现"), recall));
    }

    private byte[] export(String path) throws Exception {
        return mvc.perform(get(API + path).param("userId", "zhangsan").param("senderId", "zhangsan"))
                .andExpect(header().string("Content-disposition", org.hamcrest.Matchers.endsWith(".xlsx")))
                .andReturn().getResponse().getContentAsByteArray();
    }

    @Test
    void exportsReadBackAsExcelRows() throws Exception {
        feedRecallAndSensitiveWord();

        List<RiskEventExcel> events = EasyExcel.read(new ByteArrayInputStream(export("/risk-events/export")))
                .head(RiskEventExcel.class).sheet().doReadSync();
        assertThat(events).singleElement().satisfies(e -> {
            assertThat(e.getEventType()).isEqualTo("RECALL_MSG");
            assertThat(e.getStatus()).isEqualTo("待处理");
            assertThat(e.getRelatedUser()).isEqualTo("wmCust");
        });
        List<SensitiveWordHitExcel> hits = EasyExcel.read(new ByteArrayInputStream(export("/sensitive-word-hits/export")))
                .head(SensitiveWordHitExcel.class).sheet().doReadSync();
        assertThat(hits).singleElement().satisfies(h -> {
            assertThat(h.getWord()).isEqualTo("返现");
            assertThat(h.getHitCount()).isEqualTo(2);
            assertThat(h.getReceiverId()).isEqualTo("wmCust");
        });
    }

    @Test
    void subscribersGetConnectedThenTheRiskSummary() throws Exception {
        MvcResult stream = mvc.perform(get(API + "/risk-events/stream").param("clientId", "admin-1"))
                .andExpect(request().asyncStarted()).andReturn();
        mvc.perform(get(API + "/risk-events/stream/stats")).andExpect(jsonPath("$.data").value(1));
        ReflectionTestUtils.setField(notifyService, "lastSummaryTime", LocalDateTime.now().minusMinutes(30));
        feedRecallAndSensitiveWord();

        notifyService.scheduledSummaryNotify();

        String events = stream.getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(events).contains("event:connected").contains("event:risk-summary")
                .contains("\"totalCount\":1").contains("\"pendingCount\":1").contains("撤回消息");
        notifyService.removeEmitter("admin-1");
        mvc.perform(get(API + "/risk-events/stream/stats")).andExpect(jsonPath("$.data").value(0));
    }

    @Test
    void aClientThatReconnectsKeepsItsNewStream() throws Exception {
        MvcResult first = mvc.perform(get(API + "/risk-events/stream").param("clientId", "admin-2")).andReturn();
        mvc.perform(get(API + "/risk-events/stream").param("clientId", "admin-2")).andReturn();

        // The container completes the first stream's request after the second one is stored.
        first.getRequest().getAsyncContext().complete();

        mvc.perform(get(API + "/risk-events/stream/stats")).andExpect(jsonPath("$.data").value(1));
        notifyService.removeEmitter("admin-2");
    }
}
