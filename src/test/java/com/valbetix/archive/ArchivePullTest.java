/*
 * Exercises the pull endpoint end to end. serverHas seeds records into files under SDK_PATH, POST
 * /pull runs the worker, and the read endpoints plus direct SQL check what was stored. The tests
 * cover field mapping, session ids, contact counters, risk events and sensitive word hits; then an
 * undecryptable record, re-pulls and an unreadable server answer; then media download with a cache
 * file, a missing file and a text message.
 */
package com.valbetix.archive;

import com.valbetix.common.util.JsonUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ArchivePullTest extends IntegrationTest {

    private static final String API = "/api/v1/archive";

    @Test
    void pullStoresDecryptedMessagesWithContactsRisksAndHits() throws Exception {
        mvc.perform(post(API + "/sensitive-words").contentType(MediaType.APPLICATION_JSON)
                .content("{\"word\":\"转账\",\"targetType\":\"全部\",\"chatType\":\"全部\",\"status\":1}"))
                .andExpect(jsonPath("$.code").value(200));
        // The scanner works from a cached word list, so the new word is matched only after this
        // refresh.
        scanner.refreshWordCache();
        // p2 answers p1 after a gap of at(45), which yields the TIMEOUT_NO_REPLY event; p3 carries
        // an image body and p4 recalls p2, which gives the RECALL_MSG event.
        serverHas(text("p1", "wmCustA", "zhangsan", at(0), "你好，学费多少？"),
                text("p2", "zhangsan", "wmCustA", at(45), "16800，可以转账"),
                plaintext("p3", "send", "zhangsan", "wmCustA", at(46), "image", Map.of("sdkfileid", "f-1")),
                plaintext("p4", "recall", "zhangsan", "wmCustA", at(47), "revoke", Map.of("pre_msgid", "p2")));

        mvc.perform(post(API + "/pull")).andExpect(jsonPath("$.data").value("拉取完成，共4条消息"));

        String session = corpId + "_wmCustA_zhangsan";
        // The list comes back newest first, so index 3 is p1 and index 0 is the recall p4; wmCustA
        // sorts before zhangsan, so both directions share one session.
        mvc.perform(get(API + "/messages"))
                .andExpect(jsonPath("$.data.total").value(4))
                .andExpect(jsonPath("$.data.list[3].content").value("你好，学费多少？"))
                .andExpect(jsonPath("$.data.list[3].fromRole").value("EXTERNAL"))
                .andExpect(jsonPath("$.data.list[3].sessionId").value(session))
                .andExpect(jsonPath("$.data.list[2].fromRole").value("INTERNAL"))
                .andExpect(jsonPath("$.data.list[2].sessionId").value(session))
                .andExpect(jsonPath("$.data.list[1].mediaData").value("{\"sdkfileid\":\"f-1\"}"))
                .andExpect(jsonPath("$.data.list[0].msgtype").value("revoke"));
        mvc.perform(get(API + "/staffs/zhangsan/sessions"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].customerId").value("wmCustA"))
                .andExpect(jsonPath("$.data.list[0].msgCount").value(4));
        // Each message counts once for its customer, whether it was sent or received.
        mvc.perform(get(API + "/customers/wmCustA"))
                .andExpect(jsonPath("$.data.msgCount").value(4))
                .andExpect(jsonPath("$.data.firstMsgTime").value(at(0)))
                .andExpect(jsonPath("$.data.lastMsgTime").value(at(47)))
                .andExpect(jsonPath("$.data.staffCount").value(1));
        // The staff count is 3 and not 4 because the customer sent p1, while zhangsan sent p2, p3
        // and p4.
        mvc.perform(get(API + "/staffs/zhangsan")).andExpect(jsonPath("$.data.msgCount").value(3));
        mvc.perform(get(API + "/risk-events").param("eventType", "RECALL_MSG"))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.list[0].relatedUser").value("wmCustA"));
        // Reads only the first TIMEOUT_NO_REPLY row by id, whose text reports the gap between p1
        // and p2.
        assertThat(jdbc.queryForList("SELECT description FROM archive_risk_events WHERE event_type = "
                + "'TIMEOUT_NO_REPLY' ORDER BY id", String.class).get(0)).isEqualTo("客户消息 45 分钟后才回复");
        // Only p2 contains 转账, so there is exactly one hit, with zhangsan as its sender.
        mvc.perform(get(API + "/sensitive-word-hits"))
                .andExpect(jsonPath("$.data.length()").value(1))
                .andExpect(jsonPath("$.data[0].senderId").value("zhangsan"))
                .andExpect(jsonPath("$.data[0].msgContent").value("16800，可以转账"));
    }

    @Test
    void pullKeepsUndecryptableMessagesAndUpdatesKnownOnesWithoutCountingThemAgain() throws Exception {
        serverHas(text("q1", "wmCustB", "lisi", at(0), "在吗"), text("q2", "lisi", "wmCustB", at(1), "在的"));
        Path chatdata = SDK_PATH.resolve("chatdata.json");
        List<Map<String, Object>> records = JsonUtils.fromJsonList(Files.readString(chatdata), (Class) Map.class);
        // Replaces q2's wrapped random key with a value the RSA step cannot unwrap, so q2 is
        // stored with decryptStatus 0 while q1 still decrypts.
        records.get(1).put("encrypt_random_key", "bm90IGFuIFJTQSBibG9jaw==");
        Files.writeString(chatdata, JsonUtils.toJson(records));

        mvc.perform(post(API + "/pull")).andExpect(jsonPath("$.data").value("拉取完成，共2条消息"));
        mvc.perform(get(API + "/messages").param("fromRole", "EXTERNAL"))
                .andExpect(jsonPath("$.data.list[0].decryptStatus").value(1));
        assertThat(jdbc.queryForMap("SELECT decrypt_status, decrypt_error FROM archive_messages WHERE msgid = 'q2'"))
                .containsEntry("decrypt_status", 0).extractingByKey("decrypt_error").isNotNull();

        // Nothing after the last seq; from seq 0 the stored messages are updated, not handed on again.
        mvc.perform(post(API + "/pull")).andExpect(jsonPath("$.data").value("拉取完成，共0条消息"));
        mvc.perform(post(API + "/pull").param("seq", "0")).andExpect(jsonPath("$.data").value("拉取完成，共2条消息"));
        // Still two rows, because the re-pull from seq 0 updated q1 and q2 in place.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM archive_messages", Integer.class)).isEqualTo(2);
        // The count is 1 because q2 never decrypted into sender and receiver fields, and the
        // re-pull did not count q1 a second time.
        mvc.perform(get(API + "/customers/wmCustB")).andExpect(jsonPath("$.data.msgCount").value(1));

        // A server answer that can't be read ends the pull with no messages.
        Files.writeString(chatdata, "not json");
        mvc.perform(post(API + "/pull").param("seq", "0")).andExpect(jsonPath("$.data").value("拉取完成，共0条消息"));
    }

    @Test
    void mediaIsDownloadedInChunksThroughTheWorkerAndCached() throws Exception {
        // A fixed seed of 7 gives the same 150,000 bytes on every run.
        byte[] image = new byte[150_000];
        new Random(7).nextBytes(image);
        Files.createDirectories(SDK_PATH.resolve("media"));
        Files.write(SDK_PATH.resolve("media").resolve("img-7"), image);
        // The nanoTime suffix keeps the msgids and the cache file name distinct across runs.
        String msgid = "img" + System.nanoTime();
        serverHas(plaintext(msgid, "send", "zhangsan", "wmCustA", at(0), "image", Map.of("sdkfileid", "img-7")),
                plaintext(msgid + "x", "send", "zhangsan", "wmCustA", at(1), "voice", Map.of("sdkfileid", "gone")),
                text(msgid + "t", "zhangsan", "wmCustA", at(2), "hi"));
        mvc.perform(post(API + "/pull"));
        Long imageId = jdbc.queryForObject("SELECT id FROM archive_messages WHERE msgid = ?", Long.class, msgid);

        mvc.perform(get(API + "/media/" + imageId))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", "image/jpeg"))
                .andExpect(content().bytes(image));
        // The served bytes are also cached under /app/media as msgid.jpg, and the test deletes
        // that file at the end.
        assertThat(Paths.get("/app/media", msgid + ".jpg")).hasBinaryContent(image);

        Long voiceId = jdbc.queryForObject("SELECT id FROM archive_messages WHERE msgid = ?", Long.class, msgid + "x");
        // The voice record names a file that was never seeded under media, so the download ends in
        // a 500.
        mvc.perform(get(API + "/media/" + voiceId)).andExpect(status().isInternalServerError());
        Long textId = jdbc.queryForObject("SELECT id FROM archive_messages WHERE msgid = ?", Long.class, msgid + "t");
        // A text message has no media to download, so the endpoint answers 404.
        mvc.perform(get(API + "/media/" + textId)).andExpect(status().isNotFound());
        Files.deleteIfExists(Paths.get("/app/media", msgid + ".jpg"));
    }
}
