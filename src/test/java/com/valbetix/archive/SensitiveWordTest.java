package com.valbetix.archive;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SensitiveWordTest extends IntegrationTest {

    private static final String API = "/api/v1/archive";

    private void addWord(String word, String targetType) throws Exception {
        mvc.perform(post(API + "/sensitive-words").contentType(MediaType.APPLICATION_JSON)
                .content("{\"word\":\"" + word + "\",\"targetType\":\"" + targetType + "\",\"chatType\":\"全部\",\"status\":1}"))
                .andExpect(jsonPath("$.code").value(200));
    }

    @Test
    void wordsAddedOneByOneOrInABatchAreScanned() throws Exception {
        addWord("退款", "全部");
        mvc.perform(post(API + "/sensitive-words").contentType(MediaType.APPLICATION_JSON).content("{\"word\":\"退款\"}"))
                .andExpect(jsonPath("$.message").value("敏感词已存在"));
        mvc.perform(post(API + "/sensitive-words/batch").content("加微信，退款；转账\n"))
                .andExpect(jsonPath("$.data").value("成功导入 2 个敏感词"));
        scanner.refreshWordCache();

        mvc.perform(post(API + "/sensitive-words/test").content("我要退款，退款！先加微信"))
                .andExpect(jsonPath("$.data", containsInAnyOrder("退款(x2)", "加微信(x1)")));
    }

    @Test
    void historyScanRecordsEachMessageAndWordOnceForItsTarget() throws Exception {
        pullService.saveAndNotify(List.of(
                message("h1", "wmCust", "zhangsan", at(0), "能便宜点吗？便宜点"),
                message("h2", "zhangsan", "wmCust", at(1), "便宜点不行，可以转账")));
        addWord("便宜点", "客户");
        addWord("转账", "全部");
        scanner.refreshWordCache();

        mvc.perform(post(API + "/sensitive-words/scan-history")).andExpect(jsonPath("$.data").value("扫描完成，新增 2 条命中记录"));
        mvc.perform(post(API + "/sensitive-words/scan-history"));
        assertThat(jdbc.queryForList("SELECT CONCAT(msg_content, ':', hit_count) FROM archive_sensitive_word_hits "
                + "ORDER BY id", String.class)).containsExactly("能便宜点吗？便宜点:2", "便宜点不行，可以转账:1");
        mvc.perform(get(API + "/sensitive-words"))
                .andExpect(jsonPath("$.data[0].word").value("便宜点"))
                .andExpect(jsonPath("$.data[0].matchCount").value(2));
        mvc.perform(get(API + "/sensitive-word-hits").param("senderId", "zhangsan"))
                .andExpect(jsonPath("$.data.length()").value(1));

        Long id = jdbc.queryForObject("SELECT id FROM archive_sensitive_words WHERE word = '转账'", Long.class);
        mvc.perform(put(API + "/sensitive-words/" + id).contentType(MediaType.APPLICATION_JSON).content("{\"status\":0}"));
        mvc.perform(delete(API + "/sensitive-words/" + jdbc.queryForObject(
                "SELECT id FROM archive_sensitive_words WHERE word = '便宜点'", Long.class)));
        scanner.refreshWordCache();
        mvc.perform(post(API + "/sensitive-words/test").content("便宜点转账")).andExpect(jsonPath("$.data.length()").value(0));
    }
}
