/*
 * Builds an in-memory list of fake archived messages that alternate between a customer line and a
 * reply, for development and tests. The single static method keeps no state between calls; times
 * are set relative to the current clock, while message IDs come only from the corp ID and
 * sequence, so equal startSeq and corpId give equal IDs.
 */
package com.valbetix.archive.service;

import com.valbetix.archive.entity.ArchiveMessage;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mock存档数据生成器
 * 生成模拟的会话存档消息，供开发/测试使用。
 */
public class MockArchiveDataProvider {

    private static final Logger log = LoggerFactory.getLogger(MockArchiveDataProvider.class);

    private static final String[] MOCK_MSG_TYPES = {"text", "text", "text", "image", "voice"};
    private static final String[] MOCK_CONTENTS = {
        "你好，我想咨询一下原画课程",
        "好的，我们这边有2D原画和3D建模两个方向",
        "2D原画班的学费是多少呢？",
        "2D原画班学费是16800，现在报名有优惠",
        "那上课时间是怎样的？",
        "每周一到周五，上午9点到下午6点",
        "可以试听吗？",
        "可以的，我们提供免费试听一周",
        "好的，我先考虑一下",
        "没问题，有问题随时联系我"
    };
    private static final String[] MOCK_FROM_USERS = {"wx_001", "wm1234567890abcdef"};
    private static final String[] MOCK_TO_USERS = {"staff_001", "wx_001"};

    /**
     * 生成模拟存档消息
     * @param startSeq 起始序列号
     * @param limit    最大消息数量（不超过模拟内容条数）
     * @param corpId   企业ID
     * @return         生成的消息列表
     */
    public static List<ArchiveMessage> generate(long startSeq, int limit, String corpId) {
        List<ArchiveMessage> messages = new ArrayList<>();
        // Capped at the 10 scripted lines: limit 25 gives 10 messages, limit 3 gives 3, and zero
        // or a negative limit gives an empty list.
        int count = Math.min(limit, MOCK_CONTENTS.length);
        long now = System.currentTimeMillis();

        for (int i = 0; i < count; i++) {
            // Sequence numbers start after startSeq: startSeq 100 gives 101 through 110.
            long seq = startSeq + i + 1;
            // Even indices (the customer's lines) use the index-1 sender and receiver, and odd
            // indices use index-0.
            boolean isFromCustomer = (i % 2 == 0);
            String fromUser = isFromCustomer ? MOCK_FROM_USERS[1] : MOCK_FROM_USERS[0];
            String toUser = isFromCustomer ? MOCK_TO_USERS[1] : MOCK_TO_USERS[0];

            ArchiveMessage msg = new ArchiveMessage();
            msg.setMsgid("mock_" + corpId + "_" + seq);
            msg.setSeq(seq);
            msg.setCorpId(corpId);
            msg.setAction("send");
            msg.setFromUser(fromUser);
            // Role follows the wm prefix, so wm1234567890abcdef is EXTERNAL and wx_001 is
            // INTERNAL.
            msg.setFromRole(fromUser.startsWith("wm") ? "EXTERNAL" : "INTERNAL");
            msg.setToUser(toUser);
            msg.setTolist("[\"" + toUser + "\"]");
            // Types cycle through the five-entry array: i=3 and i=8 are image, i=4 and i=9 voice,
            // the rest text.
            msg.setMsgtype(MOCK_MSG_TYPES[i % MOCK_MSG_TYPES.length]);
            // Messages are one minute apart, ending one minute before now: with 10 messages, i=0
            // is 10 minutes ago and i=9 is 1 minute ago.
            msg.setMsgtime(now - (count - i) * 60000L);
            msg.setContent(MOCK_CONTENTS[i]);
            msg.setDecryptStatus(1);
            // Even-index messages get corpId_wm1234567890abcdef_wx_001 and odd ones
            // corpId_wx_001_staff_001.
            msg.setSessionId(corpId + "_" + fromUser + "_" + toUser);
            msg.setCreatedAt(LocalDateTime.now());
            msg.setUpdatedAt(LocalDateTime.now());
            messages.add(msg);
        }

        log.info("Mock模式生成存档消息: startSeq={}, limit={}, 实际生成{}条", startSeq, limit, messages.size());
        return messages;
    }
}
