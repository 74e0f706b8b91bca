/*
 * Wraps API responses. success sets code 200, the message success and the data, while fail sets
 * code 500 with the given message and leaves data null.
 */
package com.valbetix.common.result;

import lombok.Data;

/**
 * 统一接口返回结果
 */
@Data
public class Result<T> {

    /** 200 成功，500 失败 */
    private int code;

    private String message;

    private T data;

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.setCode(200);
        result.setMessage("success");
        result.setData(data);
        return result;
    }

    public static <T> Result<T> fail(String message) {
        Result<T> result = new Result<>();
        result.setCode(500);
        result.setMessage(message);
        return result;
    }
}
