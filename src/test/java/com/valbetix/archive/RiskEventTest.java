/*
 * Checks the risk rules that saveAndNotify applies to stored messages by reading the descriptions
 * they write to archive_risk_events. Each test stores one customer–staff conversation with minute
 * offsets from T0 and asserts which events arise and the gaps they report. The last test handles
 * an event and edits a rule through the REST API. Thresholds live in archive_risk_configs, which
 * cleanData leaves in place, so that test restores what it changes.
 */
package com.valbetix.archive;

import com.valbetix.archive.entity.ArchiveMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class RiskEventTest extends IntegrationTest {

    private static final String API = "/api/v1/archive";

    /**
     * Ordering by id returns descriptions in the order the events were stored.
     */
    private List<String> descriptions(String eventType) {
        return jdbc.queryForList("SELECT description FROM archive_risk_events WHERE event_type = ? ORDER BY id",
                String.class, eventType);
    }

    @Test
    void timeoutRulesMeasureFromTheOtherSidesLatestEarlierMessage() {
        // The staff replies take 5 and 10 minutes, too short for an event. t5 at minute 210 is
        // measured from t4 at 60, the staff's latest earlier message, giving 150, not from t2,
        // which would give 205.
        pullService.saveAndNotify(List.of(
                message("t1", "wmCust", "zhangsan", at(0), "在吗"),
                message("t2", "zhangsan", "wmCust", at(5), "在的"),
                message("t3", "wmCust", "zhangsan", at(50), "价格呢"),
                message("t4", "zhangsan", "wmCust", at(60), "16800"),
                message("t5", "wmCust", "zhangsan", at(210), "好的")));

        assertThat(descriptions("TIMEOUT_NO_REPLY")).isEmpty();
        assertThat(descriptions("CUSTOMER_TIMEOUT")).containsExactly("员工消息后 150 分钟才回复");
    }

    @Test
    void aSecondLateReplyRaisesNoSecondTimeoutEvent() {
        // d2 answers d1 after 45 minutes and raises one event, while d3 at 50 is a second reply to
        // the same customer message and raises none. d4 comes 150 minutes after d3, and d5 at 210
        // adds no second customer event.
        pullService.saveAndNotify(List.of(
                message("d1", "wmCust", "zhangsan", at(0), "在吗"),
                message("d2", "zhangsan", "wmCust", at(45), "在的"),
                message("d3", "zhangsan", "wmCust", at(50), "请问有什么需要"),
                message("d4", "wmCust", "zhangsan", at(200), "学费多少"),
                message("d5", "wmCust", "zhangsan", at(210), "在吗")));

        assertThat(descriptions("TIMEOUT_NO_REPLY")).containsExactly("客户消息 45 分钟后才回复");
        assertThat(descriptions("CUSTOMER_TIMEOUT")).containsExactly("员工消息后 150 分钟才回复");
    }

    @Test
    void timeoutRulesReadTheSessionsLastTenMessages() {
        List<ArchiveMessage> messages = new ArrayList<>();
        // Thirteen messages alternate a minute apart, with the customer on even minutes, so every
        // reply comes within a minute and the last customer message, c12, lands at minute 12.
        for (int i = 0; i < 13; i++) {
            messages.add(i % 2 == 0 ? message("c" + i, "wmCust", "zhangsan", at(i), "问题" + i)
                    : message("s" + i, "zhangsan", "wmCust", at(i), "回答" + i));
        }
        // Arriving at minute 50, this reply follows c12 by 38 minutes, which is the single event
        // expected.
        messages.add(message("late", "zhangsan", "wmCust", at(50), "久等了"));
        pullService.saveAndNotify(messages);

        assertThat(descriptions("TIMEOUT_NO_REPLY")).containsExactly("客户消息 38 分钟后才回复");
    }

    @Test
    void nightRedPacketAndLongGapRules() {
        // T0 plus 14 h 30 min falls at 23:30 the same day.
        ArchiveMessage night = message("n1", "zhangsan", "wmCust", at(14 * 60 + 30), "晚安");
        // T0 plus 23 h falls at 08:00 the next morning.
        ArchiveMessage morning = message("n2", "zhangsan", "wmCust", at(23 * 60), "早");
        // The red packet carries no content, only its msgtype.
        ArchiveMessage redPacket = message("n3", "wmCust", "zhangsan", at(23 * 60 + 1), null);
        redPacket.setMsgtype("redpacket");
        // Nine hours after the red packet, so this staff reply follows the customer's message by
        // 540 minutes.
        ArchiveMessage nextDay = message("n4", "zhangsan", "wmCust", at(23 * 60 + 1 + 9 * 60), "收到");
        pullService.saveAndNotify(List.of(night, morning, redPacket, nextDay));

        // 23:30 is night in Asia/Shanghai; 08:00 is not. The 9-hour gap is past the 8-hour cap.
        assertThat(descriptions("NIGHT_CHAT")).containsExactly("深夜聊天 (23:30)");
        assertThat(descriptions("RED_PACKET")).containsExactly("会话中涉及红包/转账");
        assertThat(descriptions("TIMEOUT_NO_REPLY")).isEmpty();
    }

    @Test
    void eventsAreHandledCountedAndRulesConfigured() throws Exception {
        // A recall with no content raises the single event this test works on; queryForObject
        // fails unless exactly one row exists.
        ArchiveMessage recall = message("r1", "zhangsan", "wmCust", at(0), null);
        recall.setAction("recall");
        pullService.saveAndNotify(List.of(recall));
        Long id = jdbc.queryForObject("SELECT id FROM archive_risk_events", Long.class);

        // status 1 marks the event handled, which moves it from pending to handled in the stats.
        mvc.perform(put(API + "/risk-events/" + id + "/handle").contentType(MediaType.APPLICATION_JSON)
                .content("{\"status\":1,\"handler\":\"admin\",\"handleNote\":\"已核实\"}"))
                .andExpect(jsonPath("$.data").value("处理成功"));
        mvc.perform(get(API + "/risk-events/stats"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.pending").value(0))
                .andExpect(jsonPath("$.data.handled").value(1));
        // Filtering by status 1 returns the event along with the handler the PUT saved.
        mvc.perform(get(API + "/risk-events").param("status", "1"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].handler").value("admin"))
                .andExpect(jsonPath("$.data.list[0].relatedUserName").value("wmCust"));

        // The corp has six rule configs.
        mvc.perform(get(API + "/risk-configs")).andExpect(jsonPath("$.data.length()").value(6));
        Long configId = jdbc.queryForObject("SELECT id FROM archive_risk_configs WHERE corp_id = ? AND "
                + "event_type = 'CUSTOMER_TIMEOUT'", Long.class, corpId);
        try {
            // Only threshold is sent; enabled still reading 1 shows that fields left out of the
            // body are not reset.
            mvc.perform(put(API + "/risk-configs/" + configId).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"threshold\":90}"));
            assertThat(jdbc.queryForMap("SELECT threshold, enabled FROM archive_risk_configs WHERE id = ?", configId))
                    .containsEntry("threshold", 90).containsEntry("enabled", 1);
        } finally {
            // Restores 120 whether or not the checks pass, since the config table survives
            // cleanData and later tests would otherwise run with 90.
            jdbc.update("UPDATE archive_risk_configs SET threshold = 120 WHERE id = ?", configId);
        }
    }
}
