/*
 * Runs one command-line operation against the WeWork Finance native SDK and reports the result as
 * JSON on stdout, with errors on stderr and exit status 1. The entry method dispatches on the
 * first argument to a pull, decrypt or media handler. Each handler parses its positional arguments
 * and points the native library path at sdkPath. It then creates and initializes an SDK handle,
 * makes the SDK call (a loop for media), prints the result, and frees its native handles in a
 * finally block. Calls share no state except the java.library.path system property.
 */
package com.valbetix.archive.worker;

import com.tencent.wework.Finance;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * SDK Worker — 执行 WeWork SDK 操作。
 *
 * 命令:
 *   pull <corpId> <secret> <seq> <limit> <sdkPath>
 *   decrypt <corpId> <secret> <sdkPath> <encryptKey> <encryptMsg>
 *   media <corpId> <secret> <sdkPath> <sdkfileid> <outputPath>
 *
 * 输出: JSON 写入 stdout
 * 错误: stderr 写入错误信息
 */
public class SdkWorker {

    /**
     * Only the exact lowercase names pull, decrypt and media are accepted; anything else exits
     * with status 1, and handlers ignore arguments beyond the six they read.
     */
    public static void run(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: worker <pull|decrypt|media> ...");
            System.exit(1);
        }

        String cmd = args[0];
        if ("pull".equals(cmd)) {
            runPull(args);
        } else if ("decrypt".equals(cmd)) {
            runDecrypt(args);
        } else if ("media".equals(cmd)) {
            runGetMediaData(args);
        } else {
            System.err.println("Unknown command: " + cmd);
            System.exit(1);
        }
    }

    private static void runPull(String[] args) throws Exception {
        if (args.length < 6) {
            System.err.println("Usage: worker pull <corpId> <secret> <seq> <limit> <sdkPath>");
            System.exit(1);
        }
        String corpId = args[1];
        String secret = args[2];
        // A non-numeric seq or limit throws NumberFormatException out of run instead of printing
        // the usage line.
        long seq = Long.parseLong(args[3]);
        int limit = Integer.parseInt(args[4]);
        String sdkPath = args[5];

        setupLibraryPath(sdkPath);
        long sdk = initSdk(corpId, secret);
        long slice = Finance.NewSlice();
        try {
            // A nonzero code exits at once; System.exit does not run the finally block, so the
            // slice and SDK handle are left to process teardown.
            int ret = Finance.GetChatData(sdk, seq, limit, null, null, 5L, slice);
            if (ret != 0) {
                System.err.println("GetChatData failed: " + ret);
                System.exit(1);
            }
            String json = Finance.GetContentFromSlice(slice);
            // Null slice content is replaced by an empty chatdata object, so the caller always
            // gets parseable JSON.
            System.out.println(json != null ? json : "{\"errcode\":0,\"chatdata\":[]}");
        } finally {
            Finance.FreeSlice(slice);
            Finance.DestroySdk(sdk);
        }
    }

    private static void runDecrypt(String[] args) throws Exception {
        if (args.length < 6) {
            System.err.println("Usage: worker decrypt <corpId> <secret> <sdkPath> <encryptKey> <encryptMsg>");
            System.exit(1);
        }
        String corpId = args[1];
        String secret = args[2];
        String sdkPath = args[3];
        String encryptKey = args[4];
        String encryptMsg = args[5];

        setupLibraryPath(sdkPath);
        long sdk = initSdk(corpId, secret);
        long slice = Finance.NewSlice();
        try {
            // The key and message come straight from the command line and are handed to the SDK as
            // given; the printed output is whatever JSON the slice holds, or {} when it is null.
            int ret = Finance.DecryptData(sdk, encryptKey, encryptMsg, slice);
            if (ret != 0) {
                System.err.println("DecryptData failed: " + ret);
                System.exit(1);
            }
            String json = Finance.GetContentFromSlice(slice);
            System.out.println(json != null ? json : "{}");
        } finally {
            Finance.FreeSlice(slice);
            Finance.DestroySdk(sdk);
        }
    }

    private static void runGetMediaData(String[] args) throws Exception {
        if (args.length < 6) {
            System.err.println("Usage: worker media <corpId> <secret> <sdkPath> <sdkfileid> <outputPath>");
            System.exit(1);
        }
        String corpId = args[1];
        String secret = args[2];
        String sdkPath = args[3];
        String sdkfileid = args[4];
        String outputPath = args[5];

        setupLibraryPath(sdkPath);
        long sdk = initSdk(corpId, secret);
        long mediaData = Finance.NewMediaData();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // Media arrives in pieces: the first request sends an empty index buffer, and each
            // later one sends the index returned by the previous call, until the SDK returns a
            // null or empty index.
            String indexbuf = "";
            while (true) {
                int ret = Finance.GetMediaData(sdk, indexbuf, sdkfileid, null, null, 30L, mediaData);
                if (ret != 0) {
                    System.err.println("GetMediaData failed: " + ret);
                    System.exit(1);
                }
                byte[] chunk = Finance.GetData(mediaData);
                if (chunk != null && chunk.length > 0) {
                    baos.write(chunk);
                }
                String outIndexBuf = Finance.GetOutIndexBuf(mediaData);
                if (outIndexBuf == null || outIndexBuf.isEmpty()) break;
                indexbuf = outIndexBuf;
            }
            // All chunks are buffered in memory before writing, so the reported size is the total
            // byte count across every chunk.
            byte[] data = baos.toByteArray();
            Path parent = Paths.get(outputPath).getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.write(Paths.get(outputPath), data);
            // 路径中的反斜杠和引号需转义，保证输出为合法 JSON
            String escapedPath = outputPath.replace("\\", "\\\\").replace("\"", "\\\"");
            // For example, the path C:\out\a"b.jpg is printed as C:\\out\\a\"b.jpg inside the JSON
            // string.
            System.out.println("{\"success\":true,\"path\":\"" + escapedPath + "\",\"size\":" + data.length + "}");
        } finally {
            Finance.FreeMediaData(mediaData);
            Finance.DestroySdk(sdk);
        }
    }

    /**
     * Sets java.library.path and clears ClassLoader's cached usr_paths, so the JVM rebuilds its
     * native search path from the new property on the next library load. Any reflection failure is
     * swallowed, leaving only the property change.
     */
    private static void setupLibraryPath(String sdkPath) {
        System.setProperty("java.library.path", sdkPath);
        try {
            Field field = ClassLoader.class.getDeclaredField("usr_paths");
            field.setAccessible(true);
            field.set(null, null);
        } catch (Exception e) { /* ignore */ }
    }

    /**
     * Returns an initialized handle; a nonzero Init code exits without destroying the handle
     * created here.
     */
    private static long initSdk(String corpId, String secret) {
        long sdk = Finance.NewSdk();
        int ret = Finance.Init(sdk, corpId, secret);
        if (ret != 0) {
            System.err.println("SDK init failed: " + ret);
            System.exit(1);
        }
        return sdk;
    }
}
