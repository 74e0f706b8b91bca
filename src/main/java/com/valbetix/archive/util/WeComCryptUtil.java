/*
 * Unwraps callback ciphertext. The constructor decodes the EncodingAESKey once into a 32-byte AES
 * key, and decrypt strips the padding by hand, reads the length prefix and returns only the
 * message, dropping the random prefix and the trailing receiver id without checking it.
 */
package com.valbetix.archive.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 企微回调消息解密
 *
 * <p>AES-256-CBC，密钥为 EncodingAESKey + "=" 的 Base64 解码，IV 取密钥前 16 字节，
 * PKCS#7 按 32 字节补位。明文为 16 字节随机串 + 4 字节网络序长度 + 消息 + ReceiveId。</p>
 */
public class WeComCryptUtil {

    private static final int BLOCK_SIZE = 32;

    private final byte[] aesKey;

    public WeComCryptUtil(String encodingAesKey) {
        // A 32-byte key is written as 43 Base64 characters, so appending one = gives the 44
        // characters a decoder needs, and these decode to 32 bytes.
        aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        if (aesKey.length != 32) {
            throw new IllegalArgumentException("EncodingAESKey must decode to 32 bytes");
        }
    }

    /**
     * 解密密文，返回其中的消息
     */
    public String decrypt(String encrypted) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));

        // NoPadding leaves the padding in place, and the last byte gives its length, accepted from
        // 1 to 32: a final byte of 5 removes 5 bytes.
        int pad = plain[plain.length - 1] & 0xff;
        if (pad < 1 || pad > BLOCK_SIZE || pad > plain.length) {
            throw new IllegalArgumentException("Bad padding");
        }
        int end = plain.length - pad;
        // Bytes 16 to 19 hold a big-endian length after the random prefix, and the message must
        // end before the padding: a length of 9 needs end to be at least 29.
        int msgLength = ByteBuffer.wrap(plain, 16, 4).getInt();
        if (msgLength < 0 || 20 + msgLength > end) {
            throw new IllegalArgumentException("Bad message length");
        }
        return new String(plain, 20, msgLength, StandardCharsets.UTF_8);
    }
}
