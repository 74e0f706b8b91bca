/*
 * Reads JSON into maps or typed lists and writes objects as JSON through one shared Jackson
 * ObjectMapper with default settings, so callers such as the pull code can treat any bad JSON as
 * an unchecked failure.
 */
package com.valbetix.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

/**
 * JSON 工具（Jackson）。解析或序列化失败时抛出 IllegalArgumentException。
 */
public final class JsonUtils {

    /**
     * One mapper serves every call; a Jackson ObjectMapper can be shared across threads once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    public static Map<String, Object> fromJsonMap(String json) {
        try {
            // Jackson returns numbers as Integer, Long or Double and nested objects as maps, so
            // callers read values such as seq and msgtime through Number.
            return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() { });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON object: " + e.getOriginalMessage(), e);
        }
    }

    public static <T> List<T> fromJsonList(String json, Class<T> elementType) {
        try {
            return MAPPER.readValue(json,
                    MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON array: " + e.getOriginalMessage(), e);
        }
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write JSON: " + e.getOriginalMessage(), e);
        }
    }
}
