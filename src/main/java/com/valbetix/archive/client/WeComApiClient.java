/*
 * Calls the WeCom server HTTP API to get access tokens, staff details, customer details, a staff
 * member's customer IDs and a department's members. Each data method first gets the agent token
 * through getAccessToken. It then builds a GET URL with that token, parses the JSON body into a
 * map, and accepts the reply only when errcode is the Integer 0. Tokens are shared through Redis
 * under one key per secret, so every instance using the same Redis reuses one token until the key
 * expires. Every failure is logged and turned into null, an empty map or an empty list, never
 * thrown.
 */
package com.valbetix.archive.client;

import com.valbetix.common.util.JsonUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 企微 API 客户端
 *
 * <p>封装企业微信 API 调用，支持自动获取 AccessToken 和缓存</p>
 *
 * <p>Client for the WeCom server API. Every public call fetches a cached token first. A missing
 * token, a non-zero errcode or any exception becomes null or an empty result, never an
 * exception.</p>
 */
@Component
public class WeComApiClient {

    private static final Logger log = LoggerFactory.getLogger(WeComApiClient.class);

    /**
     * Base URL that every request path is appended to; the default applies when the property is
     * unset.
     */
    @Value("${wecom.api-base-url:https://qyapi.weixin.qq.com}")
    private String apiBaseUrl;

    /**
     * The corp ID is shared by both tokens, while each secret selects its own token and cache key;
     * the empty defaults make doGetAccessToken return null without calling the API.
     */
    @Value("${wecom.corp-id:}")
    private String corpId;

    @Value("${wecom.agent.secret:}")
    private String agentSecret;

    @Value("${wecom.contact.secret:}")
    private String contactSecret;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Two distinct Redis keys keep the agent token and the contact token apart, so one secret's
     * token is never served for the other.
     */
    private static final String ACCESS_TOKEN_KEY = "wecom:access_token";
    private static final String CONTACT_TOKEN_KEY = "wecom:contact_access_token";
    /**
     * 7000 seconds is 1 h 56 min 40 s; once that passes, Redis drops the key and the next call
     * fetches a new token.
     */
    private static final long TOKEN_EXPIRE_SECONDS = 7000; // token 缓存时长（秒）

    /**
     * 获取 AccessToken（带缓存），使用 agent.secret
     */
    public String getAccessToken() {
        return doGetAccessToken(agentSecret, ACCESS_TOKEN_KEY);
    }

    /**
     * 获取通讯录 AccessToken（带缓存），使用 contact.secret
     */
    public String getContactAccessToken() {
        // No data method in this class uses this token; it differs from getAccessToken only in the
        // secret and the cache key.
        return doGetAccessToken(contactSecret, CONTACT_TOKEN_KEY);
    }

    /**
     * Returns a token for the given secret, reading the cache first and calling gettoken only on a
     * cache miss.
     */
    private String doGetAccessToken(String secret, String cacheKey) {
        // Configuration is checked before the cache, so an empty corp ID or secret yields null
        // even while a token is still cached.
        if (corpId == null || corpId.isEmpty() || secret == null || secret.isEmpty()) {
            log.warn("\u4f01\u5faeAPI\u914d\u7f6e\u4e0d\u5b8c\u6574\uff0c\u65e0\u6cd5\u83b7\u53d6access_token: cacheKey={}", cacheKey);
            return null;
        }

        // 先查缓存
        String cachedToken = (String) redisTemplate.opsForValue().get(cacheKey);
        // A cache hit skips the HTTP call entirely and the cached value is used as is until the
        // key expires.
        if (cachedToken != null) {
            return cachedToken;
        }

        // 调用企微API获取
        try {
            String url = apiBaseUrl + "/cgi-bin/gettoken?corpid=" + corpId
                    + "&corpsecret=" + secret;
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
            Map<String, Object> result = JsonUtils.fromJsonMap(response.getBody());

            // Success needs errcode present and equal to the Integer 0; a null parse result or a
            // missing errcode falls through to the error log and null.
            if (result != null && Integer.valueOf(0).equals(result.get("errcode"))) {
                String token = (String) result.get("access_token");
                // A success reply without access_token is returned as null and not cached, so the
                // next call tries the API again.
                if (token != null) {
                    redisTemplate.opsForValue().set(cacheKey, token, TOKEN_EXPIRE_SECONDS, TimeUnit.SECONDS);
                }
                return token;
            }

            log.error("\u83b7\u53d6AccessToken\u5931\u8d25: cacheKey={}, resp={}", cacheKey, response.getBody());
            return null;
        } catch (Exception e) {
            log.error("\u83b7\u53d6AccessToken\u5f02\u5e38: cacheKey={}, err={}", cacheKey, e.getMessage());
            return null;
        }
    }

    /**
     * 获取员工详情
     *
     * @param userId 员工userid
     * @return 员工信息
     */
    public Map<String, Object> getUserDetail(String userId) {
        // A null token, whether from missing config or a failed fetch, short-circuits to an
        // immutable empty map with no HTTP call.
        String accessToken = getAccessToken();
        if (accessToken == null) {
            return Collections.emptyMap();
        }

        try {
            String url = apiBaseUrl + "/cgi-bin/user/get?access_token="
                    + accessToken + "&userid=" + userId;
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
            Map<String, Object> result = JsonUtils.fromJsonMap(response.getBody());

            // On success the whole parsed reply is returned, errcode included, not only the user
            // fields.
            if (result != null && Integer.valueOf(0).equals(result.get("errcode"))) {
                return result;
            }
            log.warn("\u83b7\u53d6\u5458\u5de5\u8be6\u60c5\u5931\u8d25: userId={}, resp={}", userId, response.getBody());
            // An empty map stands for not found, rejected and failed alike, so callers cannot tell
            // these cases apart from the return value.
            return Collections.emptyMap();
        } catch (Exception e) {
            log.error("\u83b7\u53d6\u5458\u5de5\u8be6\u60c5\u5f02\u5e38: userId={}", userId, e);
            return Collections.emptyMap();
        }
    }

    /**
     * 获取客户详情
     *
     * @param externalUserId 客户external_userid
     * @return 客户信息
     */
    public Map<String, Object> getExternalContact(String externalUserId) {
        String accessToken = getAccessToken();
        if (accessToken == null) {
            return Collections.emptyMap();
        }

        try {
            String url = apiBaseUrl + "/cgi-bin/externalcontact/get?access_token="
                    + accessToken + "&external_userid=" + externalUserId;
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
            Map<String, Object> result = JsonUtils.fromJsonMap(response.getBody());

            // Same success rule as getUserDetail: the full parsed reply map is returned.
            if (result != null && Integer.valueOf(0).equals(result.get("errcode"))) {
                return result;
            }
            log.warn("\u83b7\u53d6\u5ba2\u6237\u8be6\u60c5\u5931\u8d25: externalUserId={}, resp={}", externalUserId, response.getBody());
            return Collections.emptyMap();
        } catch (Exception e) {
            log.error("\u83b7\u53d6\u5ba2\u6237\u8be6\u60c5\u5f02\u5e38: externalUserId={}", externalUserId, e);
            return Collections.emptyMap();
        }
    }

    /**
     * 获取员工的客户列表
     *
     * @param userId 员工userid
     * @return 客户external_userid列表
     */
    public List<String> getExternalContactList(String userId) {
        String accessToken = getAccessToken();
        if (accessToken == null) {
            return Collections.emptyList();
        }

        try {
            String url = apiBaseUrl + "/cgi-bin/externalcontact/list?access_token="
                    + accessToken + "&userid=" + userId;
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
            Map<String, Object> result = JsonUtils.fromJsonMap(response.getBody());

            // A success reply whose external_userid is absent or not a list yields an empty list.
            if (result != null && Integer.valueOf(0).equals(result.get("errcode"))) {
                Object list = result.get("external_userid");
                if (list instanceof List) {
                    // The cast is unchecked: the list is returned as parsed and its elements are
                    // not checked to be strings.
                    return (List<String>) list;
                }
                return Collections.emptyList();
            }
            log.warn("\u83b7\u53d6\u5ba2\u6237\u5217\u8868\u5931\u8d25: userId={}, resp={}", userId, response.getBody());
            return Collections.emptyList();
        } catch (Exception e) {
            log.error("\u83b7\u53d6\u5ba2\u6237\u5217\u8868\u5f02\u5e38: userId={}", userId, e);
            return Collections.emptyList();
        }
    }

    /**
     * 获取部门成员列表
     *
     * @param departmentId 部门ID
     * @return 成员列表
     */
    public List<Map<String, Object>> getDepartmentUserList(Long departmentId) {
        String accessToken = getAccessToken();
        if (accessToken == null) {
            return Collections.emptyList();
        }

        try {
            // fetch_child is always sent as 1, and no parameter here changes it.
            String url = apiBaseUrl + "/cgi-bin/user/simplelist?access_token="
                    + accessToken + "&department_id=" + departmentId + "&fetch_child=1";
            ResponseEntity<String> response = restTemplate.getForEntity(url, String.class);
            Map<String, Object> result = JsonUtils.fromJsonMap(response.getBody());

            if (result != null && Integer.valueOf(0).equals(result.get("errcode"))) {
                Object list = result.get("userlist");
                if (list instanceof List) {
                    // Each element is taken to be a parsed JSON object map; the cast is unchecked.
                    return (List<Map<String, Object>>) list;
                }
                return Collections.emptyList();
            }
            // errcode is read as any Number so the failure log can show it, and -1 means a null
            // reply or a non-numeric errcode. For example, a reply parsed to errcode 60011 gives
            // 60011 and the dedicated warning, while errcode 40014 gives 40014 and the generic
            // warning.
            int errcode = result != null && result.get("errcode") instanceof Number
                    ? ((Number) result.get("errcode")).intValue() : -1;
            if (errcode == 60011) {
                log.warn("\u4f01\u5faeAPI\u6743\u9650\u4e0d\u8db3(60011): \u8bf7\u5728\u4f01\u5fae\u7ba1\u7406\u540e\u53f0\u4e3a\u5e94\u7528\u5f00\u542f'\u901a\u8baf\u5f55\u8bfb\u53d6'\u6743\u9650");
            } else {
                log.warn("\u83b7\u53d6\u90e8\u95e8\u6210\u5458\u5931\u8d25: deptId={}, errcode={}, resp={}",
                        departmentId, errcode, response.getBody());
            }
            return Collections.emptyList();
        } catch (Exception e) {
            log.error("\u83b7\u53d6\u90e8\u95e8\u6210\u5458\u5f02\u5e38: deptId={}", departmentId, e);
            return Collections.emptyList();
        }
    }
}
