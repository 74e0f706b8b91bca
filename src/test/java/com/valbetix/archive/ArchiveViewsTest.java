package com.valbetix.archive;

import com.valbetix.archive.service.MockArchiveDataProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The list, detail and stats views over MockArchiveDataProvider's ten messages: wx_001 writes to
 * staff_001 and wm1234567890abcdef writes to wx_001, in turns.
 */
class ArchiveViewsTest extends IntegrationTest {

    private static final String API = "/api/v1/archive";
    private static final String CUSTOMER = "wm1234567890abcdef";

    @BeforeEach
    void feedMockMessages() {
        pullService.saveAndNotify(MockArchiveDataProvider.generate(100, 10, corpId));
    }

    @Test
    void messagesAreFilteredAndPaged() throws Exception {
        mvc.perform(get(API + "/messages").param("page", "2").param("size", "3"))
                .andExpect(jsonPath("$.data.total").value(10))
                .andExpect(jsonPath("$.data.list.length()").value(3))
                .andExpect(jsonPath("$.data.list[0].seq").value(107));
        mvc.perform(get(API + "/messages").param("msgtype", "image")).andExpect(jsonPath("$.data.total").value(2));
        mvc.perform(get(API + "/messages").param("keyword", "试听").param("fromRole", "EXTERNAL"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].content").value("可以的，我们提供免费试听一周"));
        mvc.perform(get(API + "/messages").param("toUser", "staff_001")).andExpect(jsonPath("$.data.total").value(5));

        Long id = jdbc.queryForObject("SELECT id FROM archive_messages WHERE seq = 101", Long.class);
        mvc.perform(get(API + "/messages/" + id)).andExpect(jsonPath("$.data.content").value("你好，我想咨询一下原画课程"));
        mvc.perform(get(API + "/messages/0")).andExpect(jsonPath("$.message").value("消息不存在"));
    }

    @Test
    void sidebarsAndSessionsShowEachSessionsLastMessage() throws Exception {
        mvc.perform(get(API + "/staffs")).andExpect(jsonPath("$.data.total").value(2));
        mvc.perform(get(API + "/staffs").param("hasArchive", "true"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].staffId").value("wx_001"))
                .andExpect(jsonPath("$.data.list[0].msgCount").value(5))
                .andExpect(jsonPath("$.data.list[0].customerCount").value(1));
        mvc.perform(get(API + "/staffs/nobody")).andExpect(jsonPath("$.message").value("员工不存在"));
        mvc.perform(get(API + "/customers").param("staffId", "wx_001"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].msgCount").value(5));

        mvc.perform(get(API + "/staffs/staff_001/sessions"))
                .andExpect(jsonPath("$.data.list[0].msgCount").value(5))
                .andExpect(jsonPath("$.data.list[0].lastMsgContent").value("好的，我先考虑一下"));
        mvc.perform(get(API + "/customers/" + CUSTOMER + "/sessions"))
                .andExpect(jsonPath("$.data.list[0].customerId").value(CUSTOMER))
                .andExpect(jsonPath("$.data.list[0].lastMsgContent").value("没问题，有问题随时联系我"));
        mvc.perform(get(API + "/sessions/" + corpId + "_" + CUSTOMER + "_wx_001/messages").param("size", "2"))
                .andExpect(jsonPath("$.data.total").value(5))
                .andExpect(jsonPath("$.data.list[0].content").value("好的，我们这边有2D原画和3D建模两个方向"));
    }

    @Test
    void statsAndDashboardCountTodaysMessages() throws Exception {
        mvc.perform(get(API + "/stats"))
                .andExpect(jsonPath("$.data.totalCount").value(10))
                .andExpect(jsonPath("$.data.todayCount").value(10))
                .andExpect(jsonPath("$.data.totalStaff").value(2))
                .andExpect(jsonPath("$.data.totalCustomer").value(1));
        mvc.perform(get(API + "/dashboard/trend").param("days", "3"))
                .andExpect(jsonPath("$.data.dates.length()").value(3))
                .andExpect(jsonPath("$.data.messageCounts[2]").value(10));
        mvc.perform(get(API + "/dashboard/trend").param("days", "365"))
                .andExpect(jsonPath("$.data.dates.length()").value(7));
        mvc.perform(get(API + "/dashboard/msg-type-distribution"))
                .andExpect(jsonPath("$.data[0].name").value("text"))
                .andExpect(jsonPath("$.data[0].value").value(6));
    }
}
