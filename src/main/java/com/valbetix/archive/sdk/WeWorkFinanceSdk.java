package com.valbetix.archive.sdk;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * 企业微信会话存档 SDK JNA 绑定
 *
 * Windows 下加载 WeWorkFinanceSdk,其他系统加载 libWeWorkFinanceSdk
 */
public interface WeWorkFinanceSdk extends Library {

    /**
     * Loaded once, when the interface is first initialized. If the library cannot be found, that
     * initialization fails and every use of INSTANCE fails with it.
     */
    WeWorkFinanceSdk INSTANCE = Native.load(
            System.getProperty("os.name").toLowerCase().contains("win")
                ? "WeWorkFinanceSdk"
                : "libWeWorkFinanceSdk",
            WeWorkFinanceSdk.class);

    // 结构体 Slice_t: 数据指针 content 与长度 len
    class Slice_t extends Structure {
        public Pointer content;
        /**
         * Java int maps to a 32-bit C int.
         */
        public int len;

        @Override
        protected List<String> getFieldOrder() {
            // JNA lays out the fields in this order, so it must match the native struct: pointer
            // first, then the 32-bit length.
            return Arrays.asList("content", "len");
        }
    }

    /**
     * 创建 SDK 实例
     * @return SDK 句柄
     */
    long NewSdk();

    /**
     * 初始化 SDK
     * @param sdk    SDK 句柄
     * @param corpId 企业 ID
     * @param secret 会话存档 Secret
     * @return 返回码
     */
    int Init(long sdk, String corpId, String secret);

    /**
     * 拉取存档消息
     * @param sdk            SDK 句柄
     * @param seq            上次拉取的最大 seq
     * @param limit          单次拉取条数
     * @param proxy          代理地址
     * @param passwd         代理密码
     * @param timeout        超时时间
     * @param chatDatasSlice 输出参数
     * @return 返回码
     */
    int GetChatData(long sdk, long seq, int limit, String proxy, String passwd,
                    int timeout, long chatDatasSlice);

    /**
     * 解密单条消息
     * @param sdk        SDK 句柄
     * @param encryptKey 加密密钥
     * @param encryptMsg 加密消息
     * @param msgSlice   输出参数
     * @return 返回码
     */
    int DecryptData(long sdk, String encryptKey, String encryptMsg, long msgSlice);

    /**
     * 销毁 SDK 实例
     * @param sdk SDK 句柄
     * @return 返回码
     */
    int DestroySdk(long sdk);

    /**
     * 释放 SDK 分配的内存
     * @param slice Slice_t 指针
     */
    void FreeSlice(long slice);
}
