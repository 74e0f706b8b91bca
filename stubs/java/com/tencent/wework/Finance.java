// STAND-IN for the WeCom finance SDK and its archive server, which cannot be had here (see the class comment).
package com.tencent.wework;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the WeCom finance (session archive) SDK and the archive server behind it, which
 * can't be had here. It has only the static members SdkWorker calls, in plain Java.
 *
 * <p>The "server's" data lives in the SDK folder, which SdkWorker sets as java.library.path:
 * {@code chatdata.json}, an array of {seq, msgid, publickey_ver, encrypt_random_key,
 * encrypt_chat_msg}, and {@code media/<sdkfileid>}. FinanceServerData writes the former.</p>
 */
public class Finance {

    /** 参数错误，如 corp id 或 secret 为空、句柄无效 */
    public static final int ERR_ARGS = 10000;
    /** 数据读取失败，如媒体文件不存在 */
    public static final int ERR_DATA = 10001;
    /** 解密失败 */
    public static final int ERR_DECRYPT = 10002;

    private static final int MEDIA_CHUNK = 64 * 1024;
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();

    private static final class Sdk {
        private boolean initialized;
    }

    private static final class Slice {
        private String content;
    }

    private static final class MediaData {
        private byte[] data;
        private String outIndexBuf;
    }

    private static long register(Object handle) {
        long id = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(id, handle);
        return id;
    }

    private static boolean ready(long sdk) {
        Object handle = HANDLES.get(sdk);
        return handle instanceof Sdk && ((Sdk) handle).initialized;
    }

    private static Path dataDir() {
        return Paths.get(System.getProperty("java.library.path"));
    }

    public static long NewSdk() {
        return register(new Sdk());
    }

    public static int Init(long sdk, String corpId, String secret) {
        Object handle = HANDLES.get(sdk);
        if (!(handle instanceof Sdk) || corpId == null || corpId.isEmpty() || secret == null || secret.isEmpty()) {
            return ERR_ARGS;
        }
        ((Sdk) handle).initialized = true;
        return 0;
    }

    public static void DestroySdk(long sdk) {
        HANDLES.remove(sdk);
    }

    public static long NewSlice() {
        return register(new Slice());
    }

    public static void FreeSlice(long slice) {
        HANDLES.remove(slice);
    }

    public static String GetContentFromSlice(long slice) {
        Object handle = HANDLES.get(slice);
        return handle instanceof Slice ? ((Slice) handle).content : null;
    }

    /**
     * The records after seq, in seq order, at most limit, as {"errcode":0,"chatdata":[...]}.
     */
    public static int GetChatData(long sdk, long seq, long limit, String proxy, String passwd, long timeout,
                                  long slice) {
        if (!ready(sdk) || !(HANDLES.get(slice) instanceof Slice)) {
            return ERR_ARGS;
        }
        try {
            Path file = dataDir().resolve("chatdata.json");
            List<Map<String, Object>> records = new ArrayList<>();
            if (Files.exists(file)) {
                for (Map<String, Object> record : MAPPER.readValue(file.toFile(), Map[].class)) {
                    if (((Number) record.get("seq")).longValue() > seq) {
                        records.add(record);
                    }
                }
            }
            records.sort(Comparator.comparingLong(r -> ((Number) r.get("seq")).longValue()));
            Map<String, Object> reply = new LinkedHashMap<>();
            reply.put("errcode", 0);
            reply.put("errmsg", "ok");
            reply.put("chatdata", records.subList(0, (int) Math.min(limit, records.size())));
            ((Slice) HANDLES.get(slice)).content = MAPPER.writeValueAsString(reply);
            return 0;
        } catch (Exception e) {
            return ERR_DATA;
        }
    }

    /**
     * encrypt_chat_msg is Base64 of AES/ECB/PKCS5Padding under the UTF-8 bytes of encryptKey.
     */
    public static int DecryptData(long sdk, String encryptKey, String encryptMsg, long slice) {
        if (!ready(sdk) || !(HANDLES.get(slice) instanceof Slice)) {
            return ERR_ARGS;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encryptMsg));
            ((Slice) HANDLES.get(slice)).content = new String(plain, StandardCharsets.UTF_8);
            return 0;
        } catch (Exception e) {
            return ERR_DECRYPT;
        }
    }

    public static long NewMediaData() {
        return register(new MediaData());
    }

    public static void FreeMediaData(long mediaData) {
        HANDLES.remove(mediaData);
    }

    /**
     * One chunk of media/&lt;sdkfileid&gt; from the offset in indexbuf (empty for the start). The
     * next offset becomes the out index buffer, which is empty after the last chunk.
     */
    public static int GetMediaData(long sdk, String indexbuf, String sdkfileid, String proxy, String passwd,
                                   long timeout, long mediaData) {
        Object handle = HANDLES.get(mediaData);
        if (!ready(sdk) || !(handle instanceof MediaData) || sdkfileid == null || sdkfileid.isEmpty()) {
            return ERR_ARGS;
        }
        Path file = dataDir().resolve("media").resolve(sdkfileid);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
            long offset = indexbuf == null || indexbuf.isEmpty() ? 0 : Long.parseLong(indexbuf);
            byte[] chunk = new byte[(int) Math.max(0, Math.min(MEDIA_CHUNK, in.length() - offset))];
            in.seek(offset);
            in.readFully(chunk);
            long next = offset + chunk.length;
            ((MediaData) handle).data = chunk;
            ((MediaData) handle).outIndexBuf = next < in.length() ? String.valueOf(next) : "";
            return 0;
        } catch (Exception e) {
            return ERR_DATA;
        }
    }

    public static byte[] GetData(long mediaData) {
        Object handle = HANDLES.get(mediaData);
        return handle instanceof MediaData ? ((MediaData) handle).data : null;
    }

    public static String GetOutIndexBuf(long mediaData) {
        Object handle = HANDLES.get(mediaData);
        return handle instanceof MediaData ? ((MediaData) handle).outIndexBuf : null;
    }
}
