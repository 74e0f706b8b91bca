/*
 * Pulls chat archive records and turns them into stored messages, running SdkWorker in a fresh JVM
 * for each SDK call. pullMessages asks the worker for the encrypted records after a seq, unwraps
 * each record's random key with the RSA private key here, asks the worker again to decrypt the
 * body, and maps the JSON onto ArchiveMessage. saveAndNotify then inserts new rows and hands them
 * to the contact and risk services, or only updates rows already stored. getLastSeq supplies the
 * next start, and every worker call shares corpId, secret and sdkPath.
 */
package com.valbetix.archive.service;

import com.valbetix.archive.ArchiveApplication;
import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.mapper.ArchiveMessageMapper;
import com.valbetix.common.util.JsonUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 会话存档拉取服务
 *
 * <p>企微会话存档 SDK 在子进程（{@code ArchiveApplication worker ...}，见 SdkWorker）中运行：
 * 拉取加密消息，用 RSA 私钥解出每条消息的随机密钥，再由 SDK 解密消息体并转换为 ArchiveMessage。</p>
 */
@Service
public class ArchivePullService {

    private static final Logger log = LoggerFactory.getLogger(ArchivePullService.class);

    /**
     * This placeholder has no default, so startup fails when wecom.archive.corp-id is unset;
     * secret, private-key and sdk-path instead default to an empty string.
     */
    @Value("${wecom.archive.corp-id}")
    private String corpId;

    @Value("${wecom.archive.secret:}")
    private String secret;

    /** PKCS#8 RSA 私钥（PEM 或 Base64） */
    @Value("${wecom.archive.private-key:}")
    private String privateKey;

    /** SDK 目录（java.library.path） */
    @Value("${wecom.archive.sdk-path:}")
    private String sdkPath;

    @Autowired
    private ArchiveMessageMapper archiveMessageMapper;

    @Autowired
    private ArchiveContactService archiveContactService;

    @Autowired
    private ArchiveRiskService archiveRiskService;

    /**
     * 已存储的最大 seq，没有消息时为 0
     */
    public long getLastSeq() {
        // A null maximum becomes 0, so when the corp has no stored rows the next pull starts from
        // seq 0.
        Long seq = archiveMessageMapper.selectMaxSeq(corpId);
        return seq != null ? seq : 0L;
    }

    /**
     * 拉取 seq 之后的最多 limit 条消息并解密。拉取失败时返回空列表；
     * 单条解密失败的消息仍返回，decryptStatus 为 0 并带 decryptError。
     */
    public List<ArchiveMessage> pullMessages(long seq, int limit) {
        List<Map<String, Object>> chatdata;
        try {
            // The pull worker prints the server's JSON answer. Its operands are corpId, secret,
            // seq, limit and sdkPath, whereas the decrypt and media calls put sdkPath third.
            Map<String, Object> result = JsonUtils.fromJsonMap(runWorker("pull", corpId, secret,
                    String.valueOf(seq), String.valueOf(limit), sdkPath));
            Object errcode = result.get("errcode");
            // A missing or non-numeric errcode is treated like a non-zero one: the whole batch is
            // dropped and an empty list is returned.
            if (!(errcode instanceof Number) || ((Number) errcode).intValue() != 0) {
                log.error("拉取存档消息失败: seq={}, errcode={}, errmsg={}", seq, errcode, result.get("errmsg"));
                return Collections.emptyList();
            }
            chatdata = result.get("chatdata") instanceof List
                    ? (List<Map<String, Object>>) result.get("chatdata") : Collections.emptyList();
        } catch (Exception e) {
            log.error("拉取存档消息失败: seq={}, limit={}, err={}", seq, limit, e.getMessage());
            return Collections.emptyList();
        }

        List<ArchiveMessage> messages = new ArrayList<>();
        for (Map<String, Object> item : chatdata) {
            // msgid, seq and corpId are set before decryption, so a record that fails to decrypt
            // can still be stored and matched later; seq must be numeric, because it is read
            // outside the per-message catch.
            ArchiveMessage msg = new ArchiveMessage();
            msg.setMsgid((String) item.get("msgid"));
            msg.setSeq(((Number) item.get("seq")).longValue());
            msg.setCorpId(corpId);
            try {
                String randomKey = decryptRandomKey((String) item.get("encrypt_random_key"));
                // Each record starts one more worker process, so a batch of 100 records launches
                // 101 JVMs counting the pull.
                String plaintext = runWorker("decrypt", corpId, secret, sdkPath, randomKey,
                        (String) item.get("encrypt_chat_msg"));
                fillMessage(msg, JsonUtils.fromJsonMap(plaintext));
                msg.setDecryptStatus(1);
            } catch (Exception e) {
                // A failure in key unwrapping, worker decryption or JSON mapping leaves
                // decryptStatus 0 and the exception text. Any fields fillMessage had already set
                // stay, and the message is still returned so it gets stored.
                log.warn("存档消息解密失败: msgid={}, err={}", msg.getMsgid(), e.getMessage());
                msg.setDecryptStatus(0);
                msg.setDecryptError(e.getMessage());
            }
            messages.add(msg);
        }
        log.info("拉取存档消息完成: seq={}, limit={}, count={}", seq, limit, messages.size());
        return messages;
    }

    /**
     * 保存消息：新消息入库后交给联系人和风控处理；已存在的只更新，不再重复处理
     */
    public void saveAndNotify(List<ArchiveMessage> messages) {
        for (ArchiveMessage message : messages) {
            // A message is recognised by msgid within the corp. A known message is rewritten with
            // the fresh fields but not handed on again, so re-pulling from seq 0 leaves counters
            // and risk events unchanged.
            if (archiveMessageMapper.countByMsgId(message.getMsgid(), message.getCorpId()) > 0) {
                archiveMessageMapper.updateByMsgId(message);
                continue;
            }
            archiveMessageMapper.insert(message);
            archiveContactService.processMessage(message);
            archiveRiskService.processMessageRisk(message);
        }
    }

    /**
     * 通过 SDK 下载媒体文件到 outputPath
     */
    public boolean downloadMedia(String sdkfileid, String outputPath) {
        try {
            runWorker("media", corpId, secret, sdkPath, sdkfileid, outputPath);
            return true;
        } catch (Exception e) {
            log.error("下载媒体文件失败: sdkfileid={}, err={}", sdkfileid, e.getMessage());
            return false;
        }
    }

    /** 解密后的消息 JSON → ArchiveMessage */
    private void fillMessage(ArchiveMessage msg, Map<String, Object> data) {
        String from = (String) data.get("from");
        List<String> tolist = (List<String>) data.get("tolist");
        String toUser = tolist != null && !tolist.isEmpty() ? tolist.get(0) : null;
        String roomid = (String) data.get("roomid");
        String msgtype = (String) data.get("msgtype");

        msg.setAction((String) data.get("action"));
        msg.setFromUser(from);
        // Sender ids starting with wm or wo are classed as external, and anything else, including
        // a null sender, as internal: wmCustA gives EXTERNAL and zhangsan gives INTERNAL.
        msg.setFromRole(from != null && (from.startsWith("wm") || from.startsWith("wo")) ? "EXTERNAL" : "INTERNAL");
        msg.setToUser(toUser);
        msg.setTolist(tolist != null ? JsonUtils.toJson(tolist) : null);
        msg.setRoomid(roomid);
        msg.setMsgtype(msgtype);
        msg.setMsgtime(data.get("msgtime") instanceof Number ? ((Number) data.get("msgtime")).longValue() : null);

        // The body sits under a key equal to msgtype, such as text or image. Only a text body that
        // is an object yields content; any other body is stored whole as JSON in mediaData, for
        // example {"sdkfileid":"f-1"}.
        Object body = msgtype != null ? data.get(msgtype) : null;
        if ("text".equals(msgtype) && body instanceof Map) {
            msg.setContent((String) ((Map<String, Object>) body).get("content"));
        } else if (body != null) {
            msg.setMediaData(JsonUtils.toJson(body));
        }

        // 群聊按 roomid 归会话；单聊两个ID按字符串顺序排列，双方消息归同一会话
        if (roomid != null && !roomid.isEmpty()) {
            msg.setSessionId(corpId + "_" + roomid);
        } else if (from != null && toUser != null) {
            // Ordering by compareTo makes the id the same in both directions: zhangsan to wmCustA
            // and wmCustA to zhangsan both give corpId_wmCustA_zhangsan. With no room, or without
            // both a sender and a recipient, the session id stays null.
            boolean fromFirst = from.compareTo(toUser) <= 0;
            msg.setSessionId(corpId + "_" + (fromFirst ? from : toUser) + "_" + (fromFirst ? toUser : from));
        }
    }

    /** encrypt_random_key：Base64 + RSA/ECB/PKCS1Padding */
    private String decryptRandomKey(String encryptRandomKey) throws Exception {
        // Works with or without PEM header and footer, since the dash markers and all whitespace
        // are removed before Base64 decoding; the key is parsed again for every message.
        String base64 = privateKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(encryptRandomKey)), StandardCharsets.UTF_8);
    }

    /**
     * 在子进程中运行 {@code ArchiveApplication worker <args>}，返回其标准输出；退出码非 0 时抛出异常
     */
    private String runWorker(String... args) throws Exception {
        // Launches the running JVM's own java binary and classpath, so the child enters
        // ArchiveApplication.main with worker first and never boots Spring; sdkPath becomes
        // java.library.path for the native SDK.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=UTF-8",
                "-Djava.library.path=" + sdkPath,
                "-cp", System.getProperty("java.class.path"),
                ArchiveApplication.class.getName(), "worker"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).start();
        // stderr is drained on another thread while stdout is read here, so neither pipe can fill
        // and stall the child; waitFor is reached only after stdout closes.
        CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> readAll(process.getErrorStream()));
        String stdout = readAll(process.getInputStream());
        int exit = process.waitFor();
        if (exit != 0) {
            throw new IllegalStateException("worker " + args[0] + " exited " + exit + ": " + stderr.get().trim());
        }
        return stdout;
    }

    private static String readAll(InputStream in) {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
