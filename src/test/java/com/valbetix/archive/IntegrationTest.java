/*
 * Shared base for the archive's integration tests. It boots the full Spring application with
 * MockMvc against fixed test settings, creates a fresh SDK directory and key pair when the class
 * loads, and hands the private key to the application as a property. Before each test it waits for
 * pending async work, then empties the archive tables, both cached WeCom tokens, the chat data
 * file and the sensitive word cache. Helpers build message times from T0, plaintext JSON messages
 * for the server's chat data, and ArchiveMessage objects shaped for saveAndNotify.
 */
package com.valbetix.archive;

import com.tencent.wework.FinanceServerData;
import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.service.ArchivePullService;
import com.valbetix.archive.service.SensitiveWordScanner;
import com.valbetix.common.util.JsonUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.FileSystemUtils;

/**
 * The program on the tests' MariaDB database and Redis database 1 that scripts/services.sh
 * starts, with the Finance stand-in's data in target/test-sdk under a key pair of the tests' own.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/wecom_archive_test",
        "spring.redis.database=1",
        "wecom.archive.sdk-path=target/test-sdk",
        "wecom.archive.secret=test-archive-secret",
        "wecom.archive.callback-token=" + IntegrationTest.CALLBACK_TOKEN,
        "wecom.archive.callback-aeskey=" + IntegrationTest.CALLBACK_AES_KEY,
        "wecom.corp-id=wwtestapi",
        "wecom.agent.secret=test-agent-secret",
        "wecom.api-base-url=http://127.0.0.1:9"
})
@AutoConfigureMockMvc
public abstract class IntegrationTest {

    protected static final String CALLBACK_TOKEN = "testcallbacktoken";
    protected static final String CALLBACK_AES_KEY = "+SmRGF4URdcefQFHoGcot44Zi0PxnjUgpt4DyaFNdyI";
    protected static final Path SDK_PATH = Paths.get("target", "test-sdk");
    /** 2026-12-01 09:00 in Asia/Shanghai: day time, so no NIGHT_CHAT, and not today. */
    protected static final long T0 = ZonedDateTime.of(2026, 12, 1, 9, 0, 0, 0, ZoneId.of("Asia/Shanghai"))
            .toInstant().toEpochMilli();

    private static final KeyPair KEYS;

    static {
        try {
            // Deleting the old directory first means each run starts with only the new key pair
            // and no leftover chat data.
            FileSystemUtils.deleteRecursively(SDK_PATH);
            KEYS = FinanceServerData.keyPair(SDK_PATH);
        } catch (Exception e) {
            // A failure here fails class loading, so every subclass errors out before any test
            // runs.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void archiveKey(DynamicPropertyRegistry registry) {
        // The supplier runs when the context is built, after the static block, so KEYS is set. The
        // key goes in as Base64 of its encoded bytes.
        registry.add("wecom.archive.private-key",
                () -> Base64.getEncoder().encodeToString(KEYS.getPrivate().getEncoded()));
    }

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    protected ArchivePullService pullService;

    @Autowired
    protected SensitiveWordScanner scanner;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private ThreadPoolTaskExecutor applicationTaskExecutor;

    @Value("${wecom.archive.corp-id}")
    protected String corpId;

    @BeforeEach
    void cleanData() throws Exception {
        // Waiting first stops a fill left over from the previous test from writing rows after the
        // tables are emptied.
        awaitAsync();
        // archive_risk_configs is not in this list, so a test that changes a rule must restore it
        // itself.
        for (String table : Arrays.asList("archive_messages", "staffs", "customers", "archive_risk_events",
                "archive_sensitive_words", "archive_sensitive_word_hits")) {
            jdbc.update("DELETE FROM " + table);
        }
        // Both token keys are removed so no test inherits a token cached by another.
        redisTemplate.delete(Arrays.asList("wecom:access_token", "wecom:contact_access_token"));
        Files.deleteIfExists(SDK_PATH.resolve("chatdata.json"));
        // The sensitive word table was just emptied, so the scanner's cache is reloaded to match.
        scanner.refreshWordCache();
    }

    /** Waits for the @Async detail fills that have been started. */
    protected void awaitAsync() throws InterruptedException {
        ThreadPoolExecutor pool = applicationTaskExecutor.getThreadPoolExecutor();
        // Polls at most 200 times, 50 ms apart, giving up after about 10 seconds without failing.
        // It returns at once when nothing is pending; both counts are approximate by
        // ThreadPoolExecutor's contract.
        for (int i = 0; i < 200 && pool.getCompletedTaskCount() < pool.getTaskCount(); i++) {
            Thread.sleep(50);
        }
    }

    /** T0 plus the given minutes */
    protected static long at(int minutes) {
        // The long literal makes the product long: at(7919 * 99) is 783,981 minutes, or
        // 47,038,860,000 ms, far beyond the int range.
        return T0 + minutes * 60_000L;
    }

    /** Puts plaintext messages into the Finance stand-in's chat data, encrypted as the server hands them out. */
    protected static void serverHas(String... messages) throws Exception {
        FinanceServerData.append(SDK_PATH, KEYS.getPublic(), Arrays.asList(messages));
    }

    /** A plaintext single-chat message as the SDK decrypts it */
    protected static String plaintext(String msgid, String action, String from, String to, long msgtime,
                                      String msgtype, Map<String, Object> body) {
        // LinkedHashMap keeps insertion order, so the JSON fields come out in the order they are
        // put.
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("msgid", msgid);
        message.put("action", action);
        message.put("from", from);
        message.put("tolist", List.of(to));
        message.put("roomid", "");
        message.put("msgtime", msgtime);
        message.put("msgtype", msgtype);
        // The body sits under a key named by msgtype; text() puts a map with content under text.
        message.put(msgtype, body);
        return JsonUtils.toJson(message);
    }

    protected static String text(String msgid, String from, String to, long msgtime, String content) {
        return plaintext(msgid, "send", from, to, msgtime, "text", Map.of("content", content));
    }

    /** A decrypted single-chat text message, as pullMessages makes it, for saveAndNotify */
    protected ArchiveMessage message(String msgid, String from, String to, long msgtime, String content) {
        ArchiveMessage msg = new ArchiveMessage();
        msg.setMsgid(msgid);
        msg.setCorpId(corpId);
        msg.setAction("send");
        msg.setFromUser(from);
        // Ids starting with wm are treated as external customers, and all others as internal
        // staff.
        msg.setFromRole(from.startsWith("wm") ? "EXTERNAL" : "INTERNAL");
        msg.setToUser(to);
        msg.setTolist("[\"" + to + "\"]");
        msg.setRoomid("");
        msg.setMsgtype("text");
        msg.setMsgtime(msgtime);
        msg.setContent(content);
        msg.setDecryptStatus(1);
        // Ordering the two ids gives both directions one session id: zhangsan to wmCust and wmCust
        // to zhangsan both yield corpId_wmCust_zhangsan, because wm sorts before zh.
        msg.setSessionId(corpId + "_" + (from.compareTo(to) < 0 ? from + "_" + to : to + "_" + from));
        return msg;
    }
}
