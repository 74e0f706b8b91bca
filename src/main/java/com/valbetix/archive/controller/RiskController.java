/*
 * Manages the sensitive-word list, its hit records and scan operations. Single and batch creation
 * both refuse a word whose exact text already exists, and both stamp the configured corp id on new
 * rows. Update and delete go straight to the mapper by the path id. Listing, test scanning and
 * history scanning are delegated to ArchiveRiskService. Hit records are queried here, with
 * optional filters and manual offset paging.
 */
package com.valbetix.archive.controller;

import com.valbetix.archive.entity.SensitiveWord;
import com.valbetix.archive.entity.SensitiveWordHit;
import com.valbetix.archive.mapper.SensitiveWordHitMapper;
import com.valbetix.archive.mapper.SensitiveWordMapper;
import com.valbetix.archive.service.ArchiveRiskService;
import com.valbetix.archive.service.SensitiveWordScanner;
import com.valbetix.common.result.Result;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 敏感词 Controller
 */
@Validated
@RestController
@RequestMapping("/api/v1/archive")
public class RiskController {

    private static final Logger log = LoggerFactory.getLogger(RiskController.class);

    @Autowired
    private SensitiveWordMapper sensitiveWordMapper;

    @Autowired
    private SensitiveWordHitMapper sensitiveWordHitMapper;

    @Autowired
    private ArchiveRiskService archiveRiskService;

    /**
     * Injected from wecom.archive.corp-id. Both creation paths in this controller write it onto
     * each new word, replacing any corpId sent in the request.
     */
    @Value("${wecom.archive.corp-id}")
    private String corpId;

    /**
     * 敏感词列表
     */
    @GetMapping("/sensitive-words")
    public Result<List<SensitiveWord>> listSensitiveWords(
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) Integer status) {
        return Result.success(archiveRiskService.listSensitiveWords(keyword, status));
    }

    /**
     * 新增敏感词
     */
    @PostMapping("/sensitive-words")
    public Result<Long> addSensitiveWord(@RequestBody SensitiveWord word) {
        // 检查是否已存在
        LambdaQueryWrapper<SensitiveWord> wrapper = new LambdaQueryWrapper<>();
        // The duplicate check is an exact match on the word text alone, across all rows whatever
        // their corp, category or status.
        wrapper.eq(SensitiveWord::getWord, word.getWord());
        SensitiveWord existing = sensitiveWordMapper.selectOne(wrapper);
        if (existing != null) {
            return Result.fail("敏感词已存在");
        }
        // A new word starts with a match count of zero, whatever the body sent. Its id is filled
        // in by insert and returned to the caller.
        word.setMatchCount(0);
        word.setCorpId(corpId);
        sensitiveWordMapper.insert(word);
        return Result.success(word.getId());
    }

    /**
     * 更新敏感词
     */
    @PutMapping("/sensitive-words/{id}")
    public Result<String> updateSensitiveWord(@PathVariable Long id,
                                              @RequestBody SensitiveWord word) {
        // The path id overrides any id in the body, so the update always targets the addressed
        // row.
        word.setId(id);
        sensitiveWordMapper.updateById(word);
        return Result.success("更新成功");
    }

    /**
     * 删除敏感词
     */
    @DeleteMapping("/sensitive-words/{id}")
    public Result<String> deleteSensitiveWord(@PathVariable Long id) {
        sensitiveWordMapper.deleteById(id);
        return Result.success("删除成功");
    }

    /**
     * 批量导入敏感词
     */
    @PostMapping("/sensitive-words/batch")
    public Result<String> batchAddSensitiveWords(@RequestBody String wordsText) {
        if (wordsText == null || wordsText.isEmpty()) {
            return Result.fail("敏感词内容不能为空");
        }
        // Entries may be separated by newlines, ASCII or full-width commas, or ASCII or full-width
        // semicolons. For input "foo, bar；foo" the pieces trim to foo, bar and foo. The second foo
        // is skipped because the first was already inserted, so the result reports 2.
        String[] words = wordsText.split("[\n,，;；]");
        int count = 0;
        for (String word : words) {
            word = word.trim();
            // Blank pieces, from consecutive or trailing separators, are skipped and not counted.
            if (word.isEmpty()) continue;

            LambdaQueryWrapper<SensitiveWord> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(SensitiveWord::getWord, word);
            if (sensitiveWordMapper.selectCount(wrapper) <= 0) {
                SensitiveWord sw = new SensitiveWord();
                sw.setWord(word);
                // Batch-imported words get fixed defaults: category 自定义, target and chat type 全部,
                // and status 1.
                sw.setCategory("自定义");
                sw.setTargetType("全部");
                sw.setChatType("全部");
                sw.setStatus(1);
                sw.setCorpId(corpId);
                sensitiveWordMapper.insert(sw);
                count++;
            }
        }
        return Result.success("成功导入 " + count + " 个敏感词");
    }

    /**
     * 敏感词测试
     */
    @PostMapping("/sensitive-words/test")
    public Result<List<String>> testSensitiveWords(@RequestBody String content) {
        // Empty input returns an empty list without calling the scanner.
        if (content == null || content.isEmpty()) {
            return Result.success(Collections.emptyList());
        }
        List<SensitiveWordScanner.HitResult> hits =
                archiveRiskService.testScan(content);
        // Each hit is rendered as the word followed by its count; a word found twice becomes
        // "word(x2)".
        return Result.success(hits.stream()
                .map(h -> h.getWord() + "(x" + h.getCount() + ")")
                .collect(Collectors.toList()));
    }

    /**
     * 手动触发历史消息敏感词扫描
     */
    @PostMapping("/sensitive-words/scan-history")
    public Result<String> scanHistoryMessages() {
        // The number shown is the count of hit records the service reports as newly added.
        int count = archiveRiskService.scanHistoryMessages();
        return Result.success("扫描完成，新增 " + count + " 条命中记录");
    }

    /**
     * 敏感词命中列表
     */
    @GetMapping("/sensitive-word-hits")
    public Result<List<SensitiveWordHit>> listSensitiveWordHits(
            @RequestParam(required = false) Long wordId,
            @RequestParam(required = false) String senderId,
            @RequestParam(required = false) String sessionId,
            @RequestParam(defaultValue = "1") @Min(1) Integer page,
            @RequestParam(defaultValue = "20") @Min(1) Integer size) {

        // Each filter is applied only when present. An empty senderId or sessionId is treated the
        // same as an absent one.
        LambdaQueryWrapper<SensitiveWordHit> wrapper = new LambdaQueryWrapper<>();
        if (wordId != null) {
            wrapper.eq(SensitiveWordHit::getWordId, wordId);
        }
        if (senderId != null && !senderId.isEmpty()) {
            wrapper.eq(SensitiveWordHit::getSenderId, senderId);
        }
        if (sessionId != null && !sessionId.isEmpty()) {
            wrapper.eq(SensitiveWordHit::getSessionId, sessionId);
        }
        // Newest hits come first, which keeps page 1 on the most recent records.
        wrapper.orderByDesc(SensitiveWordHit::getCreatedAt);
        // Paging uses a raw "LIMIT offset, size" clause: page=3 with size=20 gives LIMIT 40, 20.
        // @Min(1) on both parameters keeps the offset at zero or above.
        wrapper.last("LIMIT " + (page - 1) * size + ", " + size);

        return Result.success(sensitiveWordHitMapper.selectList(wrapper));
    }
}
