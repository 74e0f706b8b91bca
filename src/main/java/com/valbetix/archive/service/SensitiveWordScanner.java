/*
 * Finds configured sensitive words in message text and records the hits. The company's enabled
 * words are loaded at startup and every five minutes into a new list that replaces the old one in
 * a single assignment, so a scan always works on one whole snapshot. scan filters the words by
 * target type and chat type and counts non-overlapping occurrences. scanAndSave calls scan,
 * inserts a hit row for each word not yet recorded for the message, and adds the occurrence count
 * to that word's running total. A failure on one hit is logged and the other hits are still saved.
 */
package com.valbetix.archive.service;

import com.valbetix.archive.entity.SensitiveWord;
import com.valbetix.archive.entity.SensitiveWordHit;
import com.valbetix.archive.mapper.SensitiveWordHitMapper;
import com.valbetix.archive.mapper.SensitiveWordMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * 敏感词扫描服务
 * - 内存缓存敏感词库，定时刷新
 * - 消息内容实时扫描匹配
 * - 命中记录持久化
 */
@Service
public class SensitiveWordScanner {

    private static final Logger log = LoggerFactory.getLogger(SensitiveWordScanner.class);

    @Value("${wecom.archive.corp-id}")
    private String corpId;

    @Autowired
    private SensitiveWordMapper sensitiveWordMapper;

    @Autowired
    private SensitiveWordHitMapper sensitiveWordHitMapper;

    /** 内存缓存的敏感词列表（线程安全，定时刷新） */
    private volatile List<SensitiveWord> wordCache = new CopyOnWriteArrayList<>();

    /** 初始化：加载敏感词到内存 */
    @PostConstruct
    public void init() {
        // If this first load fails, the cache stays an empty list, so nothing matches until a
        // later refresh succeeds.
        refreshWordCache();
    }

    /** 定时刷新缓存（每5分钟） */
    @Scheduled(fixedRate = 5 * 60 * 1000)
    public void refreshWordCache() {
        try {
            List<SensitiveWord> words = sensitiveWordMapper.selectEnabledByCorp(corpId);
            // On any failure, including a null result that the list constructor rejects, the catch
            // keeps the previous cache unchanged.
            wordCache = new CopyOnWriteArrayList<>(words);
            log.debug("敏感词缓存刷新完成，共 {} 个词", words.size());
        } catch (Exception e) {
            log.error("刷新敏感词缓存失败", e);
        }
    }

    // ==================== 单条消息扫描 ====================

    /**
     * 扫描消息内容是否命中敏感词
     *
     * @param content     消息内容
     * @param targetType  目标用户类型
     * @param chatType    会话类型
     * @return 命中的敏感词列表
     */
    public List<HitResult> scan(String content, String targetType, String chatType) {
        List<HitResult> hits = new ArrayList<>();
        if (content == null || content.isEmpty()) {
            return hits;
        }

        // A local copy of the volatile reference keeps the whole loop on one snapshot even if a
        // refresh swaps the list meanwhile.
        List<SensitiveWord> words = wordCache;
        log.debug("敏感词扫描: content={}, wordCacheSize={}", content, words.size());
        for (SensitiveWord sw : words) {
            // 检查目标用户类型过滤
            String swTarget = sw.getTargetType();
            // A null target type or the value 全部 applies the word to every target. Any other value
            // must equal targetType exactly, and a null targetType then never matches.
            if (swTarget != null && !"全部".equals(swTarget) && !swTarget.equals(targetType)) {
                continue;
            }
            // 检查会话类型过滤
            String swChat = sw.getChatType();
            if (swChat != null && !"全部".equals(swChat) && !swChat.equals(chatType)) {
                continue;
            }
            // 关键词匹配
            String word = sw.getWord();
            // An empty word would never move the index forward in countMatches, so it is skipped.
            if (word == null || word.isEmpty()) continue;
            int count = countMatches(content, word);
            if (count > 0) {
                hits.add(new HitResult(sw.getId(), word, count));
            }
        }
        return hits;
    }

    /**
     * 扫描并保存命中记录（含数据库持久化）
     *
     * @param content     消息内容
     * @param senderId    发送者ID
     * @param senderRole  发送者角色
     * @param receiverId  接收者ID
     * @param sessionId   会话ID
     * @param msgId       消息ID
     * @param targetType  目标用户类型
     * @param chatType    会话类型
     * @return 命中的敏感词列表
     */
    public List<HitResult> scanAndSave(String content, String senderId, String senderRole,
                                        String receiverId, String sessionId, Long msgId,
                                        String targetType, String chatType) {
        List<HitResult> hits = scan(content, targetType, chatType);
        for (HitResult hit : hits) {
            try {
                // 检查是否已经记录过（同一条消息同一个词只记录一次）
                int exists = sensitiveWordHitMapper.countByMsgAndWord(msgId, hit.getWordId());
                if (exists > 0) {
                    log.debug("敏感词命中记录已存在: msgId={}, wordId={}", msgId, hit.getWordId());
                    continue;
                }

                SensitiveWordHit record = new SensitiveWordHit();
                record.setWordId(hit.getWordId());
                record.setWord(hit.getWord());
                record.setMsgId(msgId);
                record.setMsgContent(content);
                record.setSenderId(senderId);
                record.setSenderRole(senderRole);
                record.setReceiverId(receiverId);
                record.setSessionId(sessionId);
                record.setHitCount(hit.getCount());
                record.setCorpId(corpId);
                sensitiveWordHitMapper.insert(record);

                // 更新敏感词的命中次数
                sensitiveWordMapper.incrementMatchCount(hit.getWordId(), hit.getCount());
            } catch (Exception e) {
                log.error("保存敏感词命中记录失败: word={}, msgId={}", hit.getWord(), msgId, e);
            }
        }
        return hits;
    }

    /** 统计关键词在文本中出现的次数 */
    private int countMatches(String text, String keyword) {
        int count = 0;
        int index = 0;
        // The search resumes after the end of each match, so matches never overlap: "aa" in "aaaa"
        // counts 2, not 3.
        while ((index = text.indexOf(keyword, index)) != -1) {
            count++;
            index += keyword.length();
        }
        return count;
    }

    /**
     * 命中结果
     */
    public static class HitResult {
        /**
         * wordId is the SensitiveWord id, which scanAndSave uses for the duplicate check and the
         * count update. count is the number of occurrences in one message text.
         */
        private Long wordId;
        private String word;
        private int count;

        public HitResult(Long wordId, String word, int count) {
            this.wordId = wordId;
            this.word = word;
            this.count = count;
        }

        public Long getWordId() { return wordId; }
        public String getWord() { return word; }
        public int getCount() { return count; }
    }
}
