// STAND-IN data loader for the Finance stand-in's archive server (see the class comment).
package com.tencent.wework;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN data loader for the Finance stand-in's archive server: it encrypts plaintext chat
 * messages the way the server hands them out and appends them to {@code <sdkPath>/chatdata.json}.
 * The RSA key pair lives in {@code <sdkPath>/private_key.pem} (PKCS#8, made on first use); the
 * program's wecom.archive.private-key is that file's content.
 *
 * <p>Usage: {@code java -cp target/classes com.tencent.wework.FinanceServerData <sdkPath> <messages.json>},
 * where messages.json is an array of plaintext messages (msgid, action, from, tolist, roomid,
 * msgtime, msgtype, and the object named after msgtype).</p>
 */
public final class FinanceServerData {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private FinanceServerData() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: FinanceServerData <sdkPath> <messages.json>");
            System.exit(1);
        }
        Path dir = Paths.get(args[0]);
        List<String> messages = new ArrayList<>();
        for (Object message : MAPPER.readValue(Paths.get(args[1]).toFile(), List.class)) {
            messages.add(MAPPER.writeValueAsString(message));
        }
        append(dir, keyPair(dir).getPublic(), messages);
        System.out.println(messages.size() + " messages appended to " + dir.resolve("chatdata.json")
                + "; private key: " + dir.resolve("private_key.pem"));
    }

    /**
     * The key pair of {@code <sdkPath>/private_key.pem}, made and written there when missing.
     */
    public static KeyPair keyPair(Path dir) throws Exception {
        Path file = dir.resolve("private_key.pem");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        if (!Files.exists(file)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            Files.createDirectories(dir);
            Files.write(file, ("-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(pair.getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
            return pair;
        }
        String base64 = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) factory.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        PublicKey publicKey = factory.generatePublic(
                new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));
        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Appends each plaintext message with the next seq: a random 32-character key, RSA-encrypted
     * with publicKey as encrypt_random_key, and the message AES-encrypted under that key as
     * encrypt_chat_msg.
     */
    public static void append(Path dir, PublicKey publicKey, List<String> plaintexts) throws Exception {
        Path file = dir.resolve("chatdata.json");
        List<Map<String, Object>> records = new ArrayList<>();
        long seq = 0;
        if (Files.exists(file)) {
            for (Map<String, Object> record : MAPPER.readValue(file.toFile(), Map[].class)) {
                records.add(record);
                seq = Math.max(seq, ((Number) record.get("seq")).longValue());
            }
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        for (String plaintext : plaintexts) {
            char[] key = new char[32];
            for (int i = 0; i < key.length; i++) {
                key[i] = KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length()));
            }
            byte[] keyBytes = new String(key).getBytes(StandardCharsets.UTF_8);
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));

            Map<String, Object> record = new LinkedHashMap<>();
            record.put("seq", ++seq);
            record.put("msgid", MAPPER.readTree(plaintext).path("msgid").asText());
            record.put("publickey_ver", 1);
            record.put("encrypt_random_key", Base64.getEncoder().encodeToString(rsa.doFinal(keyBytes)));
            record.put("encrypt_chat_msg", Base64.getEncoder().encodeToString(
                    aes.doFinal(plaintext.getBytes(StandardCharsets.UTF_8))));
            records.add(record);
        }
        Files.createDirectories(dir);
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), records);
    }
}
