/*
 * Runs the staff sync, customer sync, customer detail fill and contact scan endpoints end to end,
 * with every WeCom server call answered by a MockRestServiceServer bound to the shared
 * RestTemplate bean. Each test queues the exact responses it expects, waits for any @Async fills
 * through awaitAsync, and then calls verify to prove each queued request was made. It then checks
 * the outcome through the REST API, SQL or the Redis token cache. bindWeCom binds the server
 * before every test and unbindWeCom restores the real request factory afterwards, so other test
 * classes sharing the Spring context reach the network as usual.
 */
package com.valbetix.archive;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The staff and customer sync jobs through the real controller, service and client, with the
 * WeCom server API answered by MockRestServiceServer on the RestTemplate bean.
 */
class ContactSyncTest extends IntegrationTest {

    private static final String API = "/api/v1/archive";
    /**
     * Must equal the base class's wecom.api-base-url plus /cgi-bin, or no request will match an
     * expectation.
     */
    private static final String WECOM = "http://127.0.0.1:9/cgi-bin";
    /**
     * corpid and corpsecret are the wecom.corp-id and wecom.agent.secret that IntegrationTest
     * sets, so the client's token request matches this URL exactly.
     */
    private static final String TOKEN_URL = WECOM + "/gettoken?corpid=wwtestapi&corpsecret=test-agent-secret";

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    private ClientHttpRequestFactory realFactory;

    private MockRestServiceServer wecom;

    @BeforeEach
    void bindWeCom() {
        // bindTo replaces the RestTemplate's request factory, so the original is saved first to be
        // put back afterwards.
        realFactory = restTemplate.getRequestFactory();
        // Order is ignored because detail fills run on another thread and may reach the server in
        // any order.
        wecom = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
    }

    @AfterEach
    void unbindWeCom() {
        // Restores the saved factory so later tests in the same context do not reach a mock server
        // with stale expectations.
        restTemplate.setRequestFactory(realFactory);
    }

    /**
     * Matches one exact URL, query string included, and answers 200 with the JSON. count sets how
     * many matching calls are allowed and, through verify, required.
     */
    private void answer(ExpectedCount count, String url, String json) {
        wecom.expect(count, requestTo(url)).andRespond(withSuccess(json, MediaType.APPLICATION_JSON));
    }

    private void answer(String url, String json) {
        answer(ExpectedCount.once(), url, json);
    }

    private void insertStaff(String staffId) {
        jdbc.update("INSERT INTO staffs (staff_id, corp_id, name, role, status) VALUES (?, ?, ?, 'ADVISOR', 'ACTIVE')",
                staffId, corpId, staffId);
    }

    private static String contact(String id, String name, int type, int gender, long createtime) {
        return "{\"errcode\":0,\"errmsg\":\"ok\",\"external_contact\":{\"external_userid\":\"" + id + "\",\"name\":\""
                + name + "\",\"type\":" + type + ",\"gender\":" + gender + ",\"avatar\":\"http://a/" + id
                + "\",\"unionid\":\"u-" + id + "\"},\"follow_user\":[{\"userid\":\"zhangsan\",\"createtime\":"
                + createtime + "}]}";
    }

    @Test
    void syncStaffsCreatesAndRenamesStaffWithOneCachedToken() throws Exception {
        insertStaff("zhangsan");
        answer(TOKEN_URL, "{\"errcode\":0,\"errmsg\":\"ok\",\"access_token\":\"tok-1\",\"expires_in\":7200}");
        // The token URL is answered once and the list twice, so the second sync must reuse tok-1
        // from Redis instead of asking again.
        answer(ExpectedCount.twice(), WECOM + "/user/simplelist?access_token=tok-1&department_id=1&fetch_child=1",
                "{\"errcode\":0,\"errmsg\":\"ok\",\"userlist\":[{\"userid\":\"zhangsan\",\"name\":\"张三\"},"
                        + "{\"userid\":\"lisi\",\"name\":\"李四\"}]}");

        // zhangsan exists with its id as name; the sync renames it and inserts lisi, counting
        // both.
        mvc.perform(post(API + "/sync/staffs")).andExpect(jsonPath("$.data").value("同步完成，共 2 人"));
        mvc.perform(post(API + "/sync/staffs")).andExpect(jsonPath("$.data").value("同步完成，共 2 人"));

        // Fails unless the token was fetched exactly once and the list exactly twice.
        wecom.verify();
        assertThat(redisTemplate.opsForValue().get("wecom:access_token")).isEqualTo("tok-1");
        mvc.perform(get(API + "/staffs/zhangsan")).andExpect(jsonPath("$.data.name").value("张三"));
        mvc.perform(get(API + "/staffs/lisi")).andExpect(jsonPath("$.data.name").value("李四"));
    }

    @Test
    void syncCustomersAddsEachFollowedContactOnceWithItsDetails() throws Exception {
        insertStaff("zhangsan");
        insertStaff("lisi");
        answer(TOKEN_URL, "{\"errcode\":0,\"access_token\":\"tok-2\"}");
        answer(WECOM + "/externalcontact/list?access_token=tok-2&userid=zhangsan",
                "{\"errcode\":0,\"external_userid\":[\"wmA\",\"wmB\"]}");
        // wmB is listed for both staff members, yet its detail URL is answered once and the result
        // counts 2, so each contact is fetched and counted once.
        answer(WECOM + "/externalcontact/list?access_token=tok-2&userid=lisi",
                "{\"errcode\":0,\"external_userid\":[\"wmB\"]}");
        answer(WECOM + "/externalcontact/get?access_token=tok-2&external_userid=wmA",
                contact("wmA", "王女士", 1, 2, 1_700_000_000L));
        answer(WECOM + "/externalcontact/get?access_token=tok-2&external_userid=wmB",
                contact("wmB", "赵先生", 2, 1, 1_700_000_000L));

        mvc.perform(post(API + "/sync/customers")).andExpect(jsonPath("$.data").value("同步完成，共 2 人"));

        // Detail fetches run on the async executor and must finish before verify can account for
        // them.
        awaitAsync();
        wecom.verify();
        // Traced through contact(): wmB's type 2 is shown as 个人 and gender 1 as MALE.
        mvc.perform(get(API + "/customers").param("keyword", "wmB"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].name").value("赵先生"))
                .andExpect(jsonPath("$.data.list[0].type").value("个人"))
                .andExpect(jsonPath("$.data.list[0].gender").value("MALE"));
        mvc.perform(get(API + "/customers/wmA")).andExpect(jsonPath("$.data.name").value("王女士"));
    }

    @Test
    void fillCustomerDetailsUpdatesStoredCustomers() throws Exception {
        // The row starts with its id as name and type UNKNOWN, so each field checked below can
        // only have come from the fill.
        jdbc.update("INSERT INTO customers (customer_id, corp_id, name, type, status) VALUES ('wmA', ?, 'wmA', "
                + "'UNKNOWN', 'ACTIVE')", corpId);
        answer(TOKEN_URL, "{\"errcode\":0,\"access_token\":\"tok-3\"}");
        answer(WECOM + "/externalcontact/get?access_token=tok-3&external_userid=wmA",
                contact("wmA", "王女士", 1, 2, 1_700_000_000L));

        // The endpoint only starts the fill and reports how many stored customers it covers, 1
        // here.
        mvc.perform(post(API + "/sync/customer-details")).andExpect(jsonPath("$.data").value(
                "已开始批量补充客户资料，共 1 人，请稍后在客户列表查看结果"));

        awaitAsync();
        wecom.verify();
        // For wmA, type 1 becomes 企业 and gender 2 becomes FEMALE, while avatar and unionid are
        // copied from the reply.
        assertThat(jdbc.queryForMap("SELECT name, type, gender, avatar, unionid FROM customers WHERE customer_id = 'wmA'"))
                .containsEntry("name", "王女士").containsEntry("type", "企业").containsEntry("gender", "FEMALE")
                .containsEntry("avatar", "http://a/wmA").containsEntry("unionid", "u-wmA");
        // The insert left add_time empty, so any value here was written by the fill.
        assertThat(jdbc.queryForObject("SELECT add_time FROM customers WHERE customer_id = 'wmA'", Object.class))
                .isNotNull();
    }

    @Test
    void newlySeenStaffAndCustomerGetTheirDetailsFilled() throws Exception {
        // Both fills run at once; a cached token keeps them from fetching one each.
        redisTemplate.opsForValue().set("wecom:access_token", "tok-4");
        // No gettoken answer is queued, so a token request from either fill would find no
        // expectation and fail.
        answer(WECOM + "/user/get?access_token=tok-4&userid=lisi", "{\"errcode\":0,\"userid\":\"lisi\","
                + "\"name\":\"李四\",\"avatar\":\"http://a/lisi\",\"department\":[1,2]}");
        answer(WECOM + "/externalcontact/get?access_token=tok-4&external_userid=wmC",
                contact("wmC", "钱女士", 2, 2, 1_700_000_000L));

        // Both tables are empty, so this message brings in an unknown staff id and an unknown
        // customer id, starting one fill for each.
        pullService.saveAndNotify(List.of(message("n1", "lisi", "wmC", at(0), "您好")));

        awaitAsync();
        wecom.verify();
        mvc.perform(get(API + "/staffs/lisi"))
                .andExpect(jsonPath("$.data.name").value("李四"))
                .andExpect(jsonPath("$.data.department").value("[1,2]"));
        mvc.perform(get(API + "/customers/wmC")).andExpect(jsonPath("$.data.name").value("钱女士"));
    }

    @Test
    void scanContactsStoresDeletedStaffAndCustomerAgainCountingEachIdOnce() throws Exception {
        // Storing these messages creates zhangsan, lisi, wmA and wmB; awaitAsync lets the fills
        // they start finish before rows are deleted.
        pullService.saveAndNotify(List.of(message("s1", "zhangsan", "wmA", at(0), "您好"),
                message("s2", "wmA", "zhangsan", at(1), "在的"), message("s3", "lisi", "wmB", at(2), "您好")));
        awaitAsync();
        jdbc.update("DELETE FROM staffs WHERE staff_id = 'lisi'");
        jdbc.update("DELETE FROM customers WHERE customer_id = 'wmB'");

        // The scan works from stored messages. zhangsan and wmA appear twice each, yet four
        // distinct ids give 4, and the deleted lisi and wmB are stored again.
        mvc.perform(post(API + "/sync/scan-contacts")).andExpect(jsonPath("$.data").value("扫描完成，共处理 4 个联系人"));

        // The recreated rows carry the program's corp id.
        assertThat(jdbc.queryForObject("SELECT corp_id FROM staffs WHERE staff_id = 'lisi'", String.class))
                .isEqualTo(corpId);
        assertThat(jdbc.queryForObject("SELECT corp_id FROM customers WHERE customer_id = 'wmB'", String.class))
                .isEqualTo(corpId);
        // wmA's two messages were counted when they were stored, not again by the scan.
        assertThat(jdbc.queryForObject("SELECT msg_count FROM customers WHERE customer_id = 'wmA'", Integer.class))
                .isEqualTo(2);
    }

    @Test
    void anErrcodeFromWeComGivesNoStaffAndNoCachedToken() throws Exception {
        answer(TOKEN_URL, "{\"errcode\":0,\"access_token\":\"tok-5\"}");
        // errcode 60011 arrives with HTTP 200, so only the body marks the failure, and the sync
        // stores nobody.
        answer(WECOM + "/user/simplelist?access_token=tok-5&department_id=1&fetch_child=1",
                "{\"errcode\":60011,\"errmsg\":\"no privilege to access/modify contact/party/agent\"}");
        mvc.perform(post(API + "/sync/staffs")).andExpect(jsonPath("$.data").value("同步完成，共 0 人"));
        wecom.verify();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM staffs", Integer.class)).isZero();

        // tok-5 from the first half is still cached, so it is removed and the old expectations are
        // cleared to force a fresh token request.
        redisTemplate.delete("wecom:access_token");
        wecom.reset();
        // A token reply with errcode 40001 and no access_token must leave the cache key absent.
        answer(TOKEN_URL, "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
        mvc.perform(post(API + "/sync/staffs")).andExpect(jsonPath("$.data").value("同步完成，共 0 人"));
        wecom.verify();
        assertThat(redisTemplate.hasKey("wecom:access_token")).isFalse();
    }
}
