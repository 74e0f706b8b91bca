/*
 * Drives the callback endpoint end to end. encrypt builds a ciphertext in the callback format and
 * sign computes the matching SHA-1 signature from CALLBACK_TOKEN, so each test can send both a
 * valid and a tampered request. One test checks that URL verification echoes the decrypted
 * echostr; the other checks that a msgaudit_notify event is acknowledged at once while a
 * background pull stores the seeded message.
 */
package com.valbetix.archive;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class ArchiveCallbackTest extends IntegrationTest {

    private static final String CALLBACK = "/api/v1/archive/callback";

    /** The WeCom callback cipher: AES-256-CBC over random(16) + length(4) + message + receiver id. */
    private static String encrypt(String message) throws Exception {
        byte[] key = Base64.getDecoder().decode(CALLBACK_AES_KEY + "=");
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Any 16 bytes will do as the random prefix, because the decrypter skips them.
        plain.write("0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        plain.write(ByteBuffer.allocate(4).putInt(body.length).array());
        plain.write(body);
        plain.write("wwtestapi".getBytes(StandardCharsets.UTF_8));
        // Always adds 1 to 32 bytes, each equal to the count: a 60-byte plaintext gets 4 bytes of
        // value 4, and a 64-byte one gets a full block of 32.
        int pad = 32 - plain.size() % 32;
        for (int i = 0; i < pad; i++) {
            plain.write(pad);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // Uses the same key and IV rule as WeComCryptUtil, where the IV is the key's first 16
        // bytes.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(key, 16)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray()));
    }

    private static String sign(String timestamp, String nonce, String encrypted) throws Exception {
        String[] parts = {CALLBACK_TOKEN, timestamp, nonce, encrypted};
        // The four strings are sorted before they are joined, so the signature does not depend on
        // parameter order.
        Arrays.sort(parts);
        byte[] digest = MessageDigest.getInstance("SHA1").digest(String.join("", parts).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    void urlVerificationAnswersTheDecryptedEchostrOnlyForAGoodSignature() throws Exception {
        String echostr = encrypt("echo-4711");
        mvc.perform(get(CALLBACK).param("msg_signature", sign("1700000000", "n1", echostr))
                .param("timestamp", "1700000000").param("nonce", "n1").param("echostr", echostr))
                .andExpect(content().string("echo-4711"));
        // Signing a different timestamp from the one sent makes the signatures differ, so the
        // endpoint answers fail instead of the plaintext.
        mvc.perform(get(CALLBACK).param("msg_signature", sign("1700000001", "n1", echostr))
                .param("timestamp", "1700000000").param("nonce", "n1").param("echostr", echostr))
                .andExpect(content().string("fail"));
    }

    @Test
    void msgauditNotifyTriggersAPullInTheBackground() throws Exception {
        serverHas(text("cb1", "wmCustC", "wangwu", at(0), "您好"));
        String encrypted = encrypt("<xml><ToUserName><![CDATA[wwtestapi]]></ToUserName>"
                + "<Event><![CDATA[msgaudit_notify]]></Event></xml>");
        String body = "<xml><ToUserName><![CDATA[wwtestapi]]></ToUserName><Encrypt><![CDATA[" + encrypted
                + "]]></Encrypt></xml>";

        // Forty zero hex digits have the length of a SHA-1 signature but do not match this
        // request, so the body is rejected with the signature message.
        mvc.perform(post(CALLBACK).param("msg_signature", "0".repeat(40)).param("timestamp", "1700000000")
                .param("nonce", "n2").content(body))
                .andExpect(jsonPath("$.message").value("签名验证失败"));
        mvc.perform(post(CALLBACK).param("msg_signature", sign("1700000000", "n2", encrypted))
                .param("timestamp", "1700000000").param("nonce", "n2").content(body))
                .andExpect(jsonPath("$.data").value("success"));

        // The staff member is the last row the background pull writes for this message.
        String staffSql = "SELECT COUNT(*) FROM staffs WHERE staff_id = 'wangwu'";
        // The acknowledgement returns before the pull finishes, so the test polls up to 100 times
        // at 100 ms, about ten seconds, for the staff row before reading the stored content.
        for (int i = 0; i < 100 && jdbc.queryForObject(staffSql, Integer.class) == 0; i++) {
            Thread.sleep(100);
        }
        assertThat(jdbc.queryForObject("SELECT content FROM archive_messages WHERE msgid = 'cb1'", String.class))
                .isEqualTo("您好");
    }
}
