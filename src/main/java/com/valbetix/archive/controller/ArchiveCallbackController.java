/*
 * Receives WeCom callback traffic and manual pull requests. The GET handshake checks the signature
 * over echostr, decrypts it and sends back the plaintext. The POST push extracts the Encrypt
 * element from the XML body, checks its signature and decrypts it. When the plaintext mentions
 * msgaudit_notify, it starts an asynchronous job that reads the last sequence, pulls up to 1000
 * messages and saves them through ArchivePullService. In both callbacks the signature check comes
 * before decryption, and the manual pull endpoint runs the same pull-and-save steps on the request
 * thread.
 */
package com.valbetix.archive.controller;

import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.service.ArchivePullService;
import com.valbetix.archive.util.WeComCryptUtil;
import com.valbetix.common.result.Result;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 会话存档回调控制器
 *
 * <p>接收企微推送的消息回调（GET验证 + POST消息推送）</p>
 * <p>验证通过后异步触发存档拉取</p>
 *
 * <p>Entry point for WeCom callbacks: the GET handshake and the POST event pushes. Both check the
 * signature before decrypting anything.</p>
 */
@Validated
@RestController
@RequestMapping("/api/v1/archive")
public class ArchiveCallbackController {

    private static final Logger log = LoggerFactory.getLogger(ArchiveCallbackController.class);

    @Autowired
    private ArchivePullService archivePullService;

    /**
     * Token mixed into every signature; when it is empty, verifySignature rejects every callback.
     */
    @Value("${wecom.archive.callback-token:}")
    private String callbackToken;

    /**
     * Key text handed to WeComCryptUtil; when it is empty, no decryptor is built and both
     * callbacks fail after the signature check.
     */
    @Value("${wecom.archive.callback-aeskey:}")
    private String callbackAesKey;

    /** AES 解密工具（延迟初始化） */
    private WeComCryptUtil cryptUtil;

    /**
     * Builds the decryptor on first successful use and keeps it. A constructor failure leaves the
     * field null, so each later call retries, and an empty key returns null on every call.
     */
    private WeComCryptUtil getCryptUtil() {
        if (cryptUtil == null && callbackAesKey != null && !callbackAesKey.isEmpty()) {
            try {
                cryptUtil = new WeComCryptUtil(callbackAesKey);
            } catch (Exception e) {
                log.error("\u521d\u59cb\u5316AES\u89e3\u5bc6\u5de5\u5177\u5931\u8d25: {}", e.getMessage());
            }
        }
        return cryptUtil;
    }

    /**
     * 企微回调URL验证（GET请求）
     * <pre>
     * 企微在配置回调URL时会发送GET请求，验证回调地址的有效性
     * 需要通过 msg_signature 校验签名后，HTTP_ECHOSTR 解密获取明文
     * </pre>
     */
    @GetMapping("/callback")
    public String verifyUrl(
            @NotBlank @RequestParam("msg_signature") String msgSignature,
            @NotBlank @RequestParam("timestamp") String timestamp,
            @NotBlank @RequestParam("nonce") String nonce,
            @NotBlank @RequestParam("echostr") String echostr) {

        log.info("\u6536\u5230\u4f01\u5fae\u56de\u8c03URL\u9a8c\u8bc1: msg_signature={}, timestamp={}, nonce={}",
                msgSignature, timestamp, nonce);

        // 校验签名
        if (!verifySignature(msgSignature, timestamp, nonce, echostr)) {
            log.error("\u56de\u8c03URL\u9a8c\u8bc1\u7b7e\u540d\u5931\u8d25");
            return "fail";
        }

        // 解密 echostr
        WeComCryptUtil crypt = getCryptUtil();
        // Because the signature was already checked, a null decryptor is reported only for
        // correctly signed requests.
        if (crypt == null) {
            log.error("AES\u89e3\u5bc6\u5de5\u5177\u672a\u521d\u59cb\u5316");
            return "fail";
        }
        String plaintext;
        try {
            plaintext = crypt.decrypt(echostr);
            log.info("echostr \u89e3\u5bc6\u6210\u529f");
        } catch (Exception e) {
            log.error("echostr \u89e3\u5bc6\u5931\u8d25: {}", e.getMessage());
            return "fail";
        }

        log.info("\u56de\u8c03URL\u9a8c\u8bc1\u6210\u529f\uff0c\u8fd4\u56de\u660e\u6587");
        // The plaintext is the raw response body with no Result wrapper, while each failure path
        // returns the literal text fail.
        return plaintext;
    }

    /**
     * 企微消息回调（POST请求）
     *
     * <p>收到消息推送后，异步拉取存档消息</p>
     */
    @PostMapping("/callback")
    public Result<String> callback(
            @NotBlank @RequestParam("msg_signature") String msgSignature,
            @NotBlank @RequestParam("timestamp") String timestamp,
            @NotBlank @RequestParam("nonce") String nonce,
            @RequestBody String requestBody) {

        log.debug("\u6536\u5230\u4f01\u5fae\u56de\u8c03: msg_signature={}, timestamp={}, nonce={}, body={}",
                msgSignature, timestamp, nonce, requestBody);

        // 从XML消息体中提取 Encrypt 内容
        String encrypt = extractEncrypt(requestBody);
        // The ciphertext must be extracted first because the signature is computed over it, not
        // over the whole body.
        if (encrypt == null) {
            log.error("\u65e0\u6cd5\u4ece\u6d88\u606f\u4f53\u4e2d\u63d0\u53d6 Encrypt \u5185\u5bb9");
            return Result.fail("\u6d88\u606f\u683c\u5f0f\u9519\u8bef");
        }

        // 校验签名（用 encrypt 参与签名计算）
        if (!verifySignature(msgSignature, timestamp, nonce, encrypt)) {
            log.error("\u56de\u8c03\u6d88\u606f\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25");
            return Result.fail("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25");
        }

        // 解密消息体
        WeComCryptUtil crypt = getCryptUtil();
        if (crypt == null) {
            log.error("AES\u89e3\u5bc6\u5de5\u5177\u672a\u521d\u59cb\u5316");
            return Result.fail("\u89e3\u5bc6\u5931\u8d25");
        }
        String plaintext;
        try {
            plaintext = crypt.decrypt(encrypt);
            log.info("\u6d88\u606f\u4f53\u89e3\u5bc6\u6210\u529f: {}", plaintext);
        } catch (Exception e) {
            log.error("\u6d88\u606f\u4f53\u89e3\u5bc6\u5931\u8d25: {}", e.getMessage());
            return Result.fail("\u89e3\u5bc6\u5931\u8d25");
        }

        // 如果是 msgaudit_notify 事件，异步触发拉取
        if (plaintext.contains("msgaudit_notify")) {
            // Any plaintext that contains the text msgaudit_notify triggers a pull; this is a
            // substring test, not a parsed event type.
            log.info("\u6536\u5230msgaudit_notify\u56de\u8c03\uff0c\u89e6\u53d1\u5b58\u6863\u62c9\u53d6");
            // runAsync without an executor runs on the common ForkJoinPool, so the reply goes out
            // before the pull finishes and any pull failure is only logged.
            CompletableFuture.runAsync(() -> {
                try {
                    long lastSeq = archivePullService.getLastSeq();
                    // One batch of at most 1000 messages per trigger, starting from the stored
                    // last sequence; this task does not loop for more.
                    List<ArchiveMessage> messages = archivePullService.pullMessages(lastSeq, 1000);
                    archivePullService.saveAndNotify(messages);
                    log.info("\u56de\u8c03\u89e6\u53d1\u62c9\u53d6\u5b8c\u6210\uff0c\u5171{}\u6761\u6d88\u606f", messages.size());
                } catch (Exception e) {
                    log.error("\u56de\u8c03\u89e6\u53d1\u62c9\u53d6\u5931\u8d25: {}", e.getMessage(), e);
                }
            });
        }

        // Once decryption succeeds the reply is success, whether or not a pull was started or
        // later succeeds.
        return Result.success("success");
    }

    // ========================
    // 私有方法
    // ========================

    /**
     * 校验消息签名
     */
    private boolean verifySignature(String signature, String timestamp, String nonce, String msg) {
        // Without a configured token every signature is rejected, so neither callback can pass.
        if (callbackToken == null || callbackToken.isEmpty()) {
            log.error("\u56de\u8c03\u9a8c\u8bc1token\u672a\u914d\u7f6e\uff0c\u65e0\u6cd5\u6821\u9a8c\u7b7e\u540d");
            return false;
        }
        try {
            // 企微签名算法: token + timestamp + nonce + 密文(或echostr)
            String[] arr = new String[]{callbackToken, timestamp, nonce, msg};
            // The four strings are sorted in natural String order and joined. For example, token
            // b, timestamp a, nonce d and ciphertext c join as abcd before hashing.
            Arrays.sort(arr);
            StringBuilder content = new StringBuilder();
            for (String s : arr) {
                content.append(s);
            }
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(content.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Each digest byte becomes two lower-case hex digits, so 10 gives 0a and -1 gives
                // ff; the 20-byte SHA-1 digest yields 40 characters.
                hex.append(String.format("%02x", b));
            }
            String computed = hex.toString();
            // A null signature fails; the byte comparison is exact and case-sensitive, so only the
            // lower-case hex form matches.
            boolean match = signature != null && MessageDigest.isEqual(
                    computed.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
            if (!match) {
                log.error("\u7b7e\u540d\u9a8c\u8bc1\u5931\u8d25: computed={}, expected={}",
                        computed, signature);
            }
            return match;
        } catch (Exception e) {
            // A missing SHA1 algorithm or any other runtime error is treated as a mismatch.
            log.error("\u7b7e\u540d\u9a8c\u8bc1\u5f02\u5e38: {}", e.getMessage());
            return false;
        }
    }

    /**
     * 从XML消息体中提取 Encrypt 节点内容
     */
    private String extractEncrypt(String xml) {
        // Only the first Encrypt element is read; if either tag is absent the method returns null.
        int start = xml.indexOf("<Encrypt>");
        int end = xml.indexOf("</Encrypt>");
        if (start == -1 || end == -1) {
            return null;
        }
        // 9 is the length of the opening tag <Encrypt>, so the substring starts right after it.
        String content = xml.substring(start + 9, end);
        // 去除CDATA包裹
        if (content.startsWith("<![CDATA[") && content.endsWith("]]>")) {
            // <![CDATA[ is 9 characters long and ]]> is 3. For example, <![CDATA[abc]]> becomes
            // abc, while content without that wrapper is returned as is.
            content = content.substring(9, content.length() - 3);
        }
        return content;
    }

    /**
     * 手动触发存档拉取
     */
    @PostMapping("/pull")
    public Result<String> manualPull(
            @RequestParam(value = "seq", required = false) Long seq,
            @RequestParam(value = "limit", defaultValue = "1000") Integer limit) {

        // An explicit seq overrides the stored position, so the pull can restart from any point;
        // limit defaults to 1000 and is passed on unchecked.
        long startSeq = seq != null ? seq : archivePullService.getLastSeq();
        log.info("\u624b\u52a8\u89e6\u53d1\u5b58\u6863\u62c9\u53d6: seq={}, limit={}", startSeq, limit);

        // Unlike the callback-triggered pull this runs on the request thread, so the reply waits
        // for pulling and saving to finish.
        List<ArchiveMessage> messages = archivePullService.pullMessages(startSeq, limit);
        archivePullService.saveAndNotify(messages);

        return Result.success("\u62c9\u53d6\u5b8c\u6210\uff0c\u5171" + messages.size() + "\u6761\u6d88\u606f");
    }
}
