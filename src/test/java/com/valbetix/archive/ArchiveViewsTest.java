/*
 * Exercises the archive's read endpoints through MockMvc, starting each test from ten generated
 * messages, and checks totals, page contents, filters, session summaries and dashboard counts in
 * the response's data field. Some tests add rows of their own, through saveAndNotify or plain SQL.
 * These rows pin down three behaviours: which customers count as served by a staff member, how a
 * session stored under two ids is merged and ordered, and whether time strings stay correct when
 * many requests read at once.
 */
package com.valbetix.archive;

import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.service.MockArchiveDataProvider;
import com.valbetix.common.util.JsonUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The list, detail and stats views over MockArchiveDataProvider's ten messages: wm1234567890abcdef
 * writes to wx_001 and wx_001 writes to staff_001, in turns.
 */
class ArchiveViewsTest extends IntegrationTest {

    private static final String API = "/api/v1/archive";
    private static final String CUSTOMER = "wm1234567890abcdef";

    @BeforeEach
    void feedMockMessages() {
        // JUnit runs a superclass's @BeforeEach methods first, so the base class's cleanData has
        // already emptied the tables and each test sees exactly these ten messages.
        pullService.saveAndNotify(MockArchiveDataProvider.generate(100, 10, corpId));
    }

    @Test
    void messagesAreFilteredAndPaged() throws Exception {
        // total counts every match while list holds only the requested page, so 10 and 3 together
        // show that counting ignores the page bounds.
        mvc.perform(get(API + "/messages").param("page", "2").param("size", "3"))
                .andExpect(jsonPath("$.data.total").value(10))
                .andExpect(jsonPath("$.data.list.length()").value(3))
                .andExpect(jsonPath("$.data.list[0].seq").value(107));
        mvc.perform(get(API + "/messages").param("msgtype", "image")).andExpect(jsonPath("$.data.total").value(2));
        // Both filters apply together, and exactly one customer message contains the keyword.
        mvc.perform(get(API + "/messages").param("keyword", "试听").param("fromRole", "EXTERNAL"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].content").value("可以试听吗？"));
        // Matches the five messages that wx_001 sends, half of the ten.
        mvc.perform(get(API + "/messages").param("toUser", "staff_001")).andExpect(jsonPath("$.data.total").value(5));

        // Database ids differ from run to run, so the id is looked up by seq; seq 101 holds the
        // same greeting that the session test below expects first.
        Long id = jdbc.queryForObject("SELECT id FROM archive_messages WHERE seq = 101", Long.class);
        mvc.perform(get(API + "/messages/" + id)).andExpect(jsonPath("$.data.content").value("你好，我想咨询一下原画课程"));
        // No row has id 0, so the endpoint answers with its not-found message instead of data.
        mvc.perform(get(API + "/messages/0")).andExpect(jsonPath("$.message").value("消息不存在"));
    }

    @Test
    void sidebarsAndSessionsShowEachSessionsLastMessage() throws Exception {
        mvc.perform(get(API + "/staffs")).andExpect(jsonPath("$.data.total").value(2));
        // Without the flag both internal ids are listed; with it only wx_001 remains, and its
        // msgCount is 5 even though it takes part in all ten messages.
        mvc.perform(get(API + "/staffs").param("hasArchive", "true"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].staffId").value("wx_001"))
                .andExpect(jsonPath("$.data.list[0].msgCount").value(5))
                .andExpect(jsonPath("$.data.list[0].customerCount").value(1));
        // An unknown staff id yields the error message rather than an empty object.
        mvc.perform(get(API + "/staffs/nobody")).andExpect(jsonPath("$.message").value("员工不存在"));
        mvc.perform(get(API + "/customers").param("staffId", "wx_001"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].msgCount").value(5));

        // lastMsgContent is the final text of the session, and msgCount covers only that session's
        // five messages.
        mvc.perform(get(API + "/staffs/staff_001/sessions"))
                .andExpect(jsonPath("$.data.list[0].msgCount").value(5))
                .andExpect(jsonPath("$.data.list[0].lastMsgContent").value("没问题，有问题随时联系我"));
        // The customer's session holds only its own five messages to wx_001, so its last text
        // differs from the staff-side one above.
        mvc.perform(get(API + "/customers/" + CUSTOMER + "/sessions"))
                .andExpect(jsonPath("$.data.list[0].customerId").value(CUSTOMER))
                .andExpect(jsonPath("$.data.list[0].lastMsgContent").value("好的，我先考虑一下"));
        // The session id joins corp, customer and staff ids in that order. With size 2 the total
        // is still 5, and the first row is the seq 101 greeting, so this list runs oldest first.
        mvc.perform(get(API + "/sessions/" + corpId + "_" + CUSTOMER + "_wx_001/messages").param("size", "2"))
                .andExpect(jsonPath("$.data.total").value(5))
                .andExpect(jsonPath("$.data.list[0].content").value("你好，我想咨询一下原画课程"));
    }

    @Test
    void customersOfAStaffMemberAreThoseItServesExactly() throws Exception {
        // Here toUser is stored as a JSON array instead of a bare id, and the message must still
        // count toward wx_001.
        ArchiveMessage toArray = message("x1", "wmThird", "wx_001", at(0), "在吗");
        toArray.setToUser("[\"wx_001\"]");
        // wx_0012 begins with wx_001 but is another id, so wmOther must not appear among wx_001's
        // customers.
        pullService.saveAndNotify(List.of(message("x2", "wx_0012", "wmOther", at(1), "您好"), toArray));

        // The two customers are the generated one and wmThird, with wmThird second.
        mvc.perform(get(API + "/customers").param("staffId", "wx_001"))
                .andExpect(jsonPath("$.data.total").value(2))
                .andExpect(jsonPath("$.data.list[1].customerId").value("wmThird"));
    }

    @Test
    void aSessionStoredInBothDirectionsIsPagedInTimeOrder() throws Exception {
        List<ArchiveMessage> chat = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            ArchiveMessage m = i % 2 == 0 ? message("p" + i, "lisi", "wmP", at(i), "第" + i + "条")
                    : message("p" + i, "wmP", "lisi", at(i), "第" + i + "条");
            // Each session id is built from that message's own sender and receiver, so the five
            // rows are stored under two ids, lisi_wmP and wmP_lisi.
            m.setSessionId(corpId + "_" + m.getFromUser() + "_" + m.getToUser());
            chat.add(m);
        }
        pullService.saveAndNotify(chat);

        // One of the two ids still returns all five rows. With 1-based pages of two, page 2 holds
        // messages 2 and 3 of 0 to 4, in time order.
        mvc.perform(get(API + "/sessions/" + corpId + "_lisi_wmP/messages").param("page", "2").param("size", "2"))
                .andExpect(jsonPath("$.data.total").value(5))
                .andExpect(jsonPath("$.data.list.length()").value(2))
                .andExpect(jsonPath("$.data.list[0].content").value("第2条"))
                .andExpect(jsonPath("$.data.list[1].content").value("第3条"));
    }

    @Test
    void messageTimesStayRightWhenSessionsAreReadAtOnce() throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            // Rows are 7919 minutes apart, so for i = 1 the time is 5 days 11 h 59 min after T0,
            // and the hundred rows span many dates and clock times.
            rows.add(new Object[]{"f" + i, corpId, "lisi", at(i * 7919), corpId + "_lisi_wmF"});
        }
        // Plain SQL fills only the columns the time check needs.
        jdbc.batchUpdate("INSERT INTO archive_messages (msgid, corp_id, from_user, msgtime, session_id) "
                + "VALUES (?, ?, ?, ?, ?)", rows);
        // Expected strings use the JVM's default zone, which is the zone msgTimeStr must be
        // rendered in for the equality to hold.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

        // Eight threads issue 40 identical requests at once, so formatting state shared between
        // requests would show up as a string that no longer matches its own msgtime.
        ExecutorService readers = Executors.newFixedThreadPool(8);
        List<Future<String>> pages = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            // The lambda is a Callable, so the checked exception from perform is allowed and comes
            // back through Future.get.
            pages.add(readers.submit(() -> mvc.perform(get(API + "/sessions/" + corpId + "_lisi_wmF/messages")
                    .param("size", "100")).andReturn().getResponse().getContentAsString()));
        }
        // shutdown refuses new tasks but lets queued requests finish; page.get waits for each
        // request and rethrows any failure.
        readers.shutdown();
        for (Future<String> page : pages) {
            Map<String, Object> data = (Map<String, Object>) JsonUtils.fromJsonMap(page.get()).get("data");
            for (Map<String, Object> m : (List<Map<String, Object>>) data.get("list")) {
                // Each row is checked against its own msgtime, so a string taken from another row
                // or thread fails here.
                assertThat(m.get("msgTimeStr"))
                        .isEqualTo(format.format(Instant.ofEpochMilli(((Number) m.get("msgtime")).longValue())));
            }
        }
    }

    @Test
    void statsAndDashboardCountTodaysMessages() throws Exception {
        // All ten generated messages count as today's; the two internal ids and the one customer
        // give the staff and customer totals.
        mvc.perform(get(API + "/stats"))
                .andExpect(jsonPath("$.data.totalCount").value(10))
                .andExpect(jsonPath("$.data.todayCount").value(10))
                .andExpect(jsonPath("$.data.totalStaff").value(2))
                .andExpect(jsonPath("$.data.totalCustomer").value(1));
        // With days=3 there are three dates, and the last slot, index 2, is today holding all ten.
        mvc.perform(get(API + "/dashboard/trend").param("days", "3"))
                .andExpect(jsonPath("$.data.dates.length()").value(3))
                .andExpect(jsonPath("$.data.messageCounts[2]").value(10));
        // A 365-day request comes back with seven dates, not 365.
        mvc.perform(get(API + "/dashboard/trend").param("days", "365"))
                .andExpect(jsonPath("$.data.dates.length()").value(7));
        // text leads with 6 of the 10 messages; the other 4 include the two images counted
        // earlier.
        mvc.perform(get(API + "/dashboard/msg-type-distribution"))
                .andExpect(jsonPath("$.data[0].name").value("text"))
                .andExpect(jsonPath("$.data[0].value").value(6));
    }
}
