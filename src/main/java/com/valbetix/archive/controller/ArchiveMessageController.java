/*
 * Serves the archived chat messages over REST: it streams a message's media file, lists messages
 * by page with filters, returns one message by id, and reports table-wide counts. Media bytes are
 * cached as files under MEDIA_CACHE_DIR and shared across requests; a missing file is fetched once
 * through ArchivePullService.downloadMedia and then read from disk. Listing and lookup both turn
 * rows into view objects with toVO. Only the listing then fills in sender display names in batch
 * through enrichSenderNames, so a single lookup leaves that name unset.
 */
package com.valbetix.archive.controller;

import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.entity.Customer;
import com.valbetix.archive.entity.Staff;
import com.valbetix.archive.mapper.ArchiveMessageMapper;
import com.valbetix.archive.mapper.CustomerMapper;
import com.valbetix.archive.mapper.RiskEventMapper;
import com.valbetix.archive.mapper.SensitiveWordHitMapper;
import com.valbetix.archive.mapper.StaffMapper;
import com.valbetix.archive.service.ArchivePullService;
import com.valbetix.archive.vo.ArchiveMessageVO;
import com.valbetix.common.result.PageResult;
import com.valbetix.common.result.Result;
import com.valbetix.common.util.JsonUtils;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 存档消息查询控制器
 */
@RestController
@RequestMapping("/api/v1/archive")
public class ArchiveMessageController {

    private static final Logger log = LoggerFactory.getLogger(ArchiveMessageController.class);

    @Autowired
    private ArchiveMessageMapper archiveMessageMapper;

    @Autowired
    private StaffMapper staffMapper;

    @Autowired
    private CustomerMapper customerMapper;

    @Autowired
    private RiskEventMapper riskEventMapper;

    @Autowired
    private SensitiveWordHitMapper sensitiveWordHitMapper;

    @Autowired
    private ArchivePullService archivePullService;

    /**
     * Any file already present under a cache name is served as it is, with no check of its content
     * and no new download.
     */
    private static final String MEDIA_CACHE_DIR = "/app/media";

    /**
     * 下载媒体文件（图片/语音/视频）
     * 如果缓存中没有，自动调用 SDK 下载
     */
    @GetMapping("/media/{id}")
    public ResponseEntity<byte[]> downloadMedia(@PathVariable Long id) {
        // 1. 查找消息
        ArchiveMessage message = archiveMessageMapper.selectById(id);
        // An unknown id gives HTTP 404 with an empty body, as do all other missing-data cases
        // below.
        if (message == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }

        // 判断是否有媒体数据
        String msgtype = message.getMsgtype();
        String mediaData = message.getMediaData();
        // Rows with no mediaData, such as plain text messages, have nothing to download.
        if (mediaData == null || mediaData.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }

        // 2. 解析 sdkfileid
        String sdkfileid = null;
        // mediaData is parsed as a JSON object and only its sdkfileid key is read. A parse error,
        // or a non-string value that fails the cast, is logged and caught here, so the request
        // ends in the 404 below rather than a 500.
        try {
            Map<String, Object> mediaMap = JsonUtils.fromJsonMap(mediaData);
            if (mediaMap != null) {
                sdkfileid = (String) mediaMap.get("sdkfileid");
            }
        } catch (Exception e) {
            log.error("解析 mediaData 失败: id={}, mediaData={}", id, mediaData);
        }

        if (sdkfileid == null || sdkfileid.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }

        // 3. 构造缓存文件路径
        String ext = getMediaExtension(msgtype);
        // Every character outside letters, digits, underscore and hyphen becomes an underscore, so
        // the name cannot contain slashes or dots. For example, msgid "ab/c.d" on an image message
        // becomes "ab_c_d.jpg".
        String cacheFileName = message.getMsgid().replaceAll("[^a-zA-Z0-9_-]", "_") + ext;
        File cacheFile = new File(MEDIA_CACHE_DIR, cacheFileName);

        // 4. 检查缓存，不存在则自动下载
        if (!cacheFile.exists()) {
            // The SDK download writes straight to the cache path and is tried only when that file
            // is absent. A false result gives HTTP 500.
            boolean success = archivePullService.downloadMedia(sdkfileid, cacheFile.getAbsolutePath());
            if (!success) {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
            }
        }

        // 5. 读取文件并返回
        try {
            // The whole file is loaded into memory and sent as one byte array with an exact
            // Content-Length.
            byte[] data = Files.readAllBytes(cacheFile.toPath());

            String contentType = getMediaContentType(msgtype);
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.parseMediaType(contentType));
            headers.setContentLength(data.length);

            return new ResponseEntity<>(data, headers, HttpStatus.OK);
        } catch (Exception e) {
            log.error("读取媒体文件失败: {}", cacheFile.getAbsolutePath(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
        }
    }

    /**
     * An unrecognised or null msgtype yields an empty extension, so the cache file is named by the
     * sanitised msgid alone.
     */
    private String getMediaExtension(String msgtype) {
        if ("image".equals(msgtype)) return ".jpg";
        if ("voice".equals(msgtype)) return ".amr";
        if ("video".equals(msgtype)) return ".mp4";
        return "";
    }

    /**
     * These types match getMediaExtension case by case; any other msgtype is sent as generic
     * binary.
     */
    private String getMediaContentType(String msgtype) {
        if ("image".equals(msgtype)) return "image/jpeg";
        if ("voice".equals(msgtype)) return "audio/amr";
        if ("video".equals(msgtype)) return "video/mp4";
        return "application/octet-stream";
    }

    /**
     * 分页查询消息记录
     */
    @GetMapping("/messages")
    public Result<PageResult<ArchiveMessageVO>> listMessages(
            @RequestParam(defaultValue = "1") Integer page,
            @RequestParam(defaultValue = "20") Integer size,
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String msgtype,
            @RequestParam(required = false) String fromUser,
            @RequestParam(required = false) String fromRole,
            @RequestParam(required = false) String sessionId,
            @RequestParam(required = false) Long startTime,
            @RequestParam(required = false) Long endTime,
            @RequestParam(required = false) String toUser) {

        // Results are newest first by seq, and each filter given is ANDed with the others.
        LambdaQueryWrapper<ArchiveMessage> wrapper = new LambdaQueryWrapper<>();
        wrapper.orderByDesc(ArchiveMessage::getSeq);

        // 关键词搜索
        if (keyword != null && !keyword.isEmpty()) {
            // The keyword is a substring match on content or sender. It is wrapped in and() so the
            // OR stays grouped and cannot bypass the other filters.
            wrapper.and(w -> w.like(ArchiveMessage::getContent, keyword).or().like(ArchiveMessage::getFromUser, keyword));
        }
        if (msgtype != null && !msgtype.isEmpty()) {
            wrapper.eq(ArchiveMessage::getMsgtype, msgtype);
        }
        if (fromUser != null && !fromUser.isEmpty()) {
            wrapper.eq(ArchiveMessage::getFromUser, fromUser);
        }
        if (fromRole != null && !fromRole.isEmpty()) {
            wrapper.eq(ArchiveMessage::getFromRole, fromRole);
        }
        if (sessionId != null && !sessionId.isEmpty()) {
            wrapper.eq(ArchiveMessage::getSessionId, sessionId);
        }
        // 按接收人(toUser)查询：匹配单聊接收人或接收者列表中包含该用户
        if (toUser != null && !toUser.isEmpty()) {
            // tolist is matched as text containing the id in double quotes. For example, toUser
            // "li" searches for "\"li\"", so a list holding "lisi" does not match.
            wrapper.and(w -> w
                .eq(ArchiveMessage::getToUser, toUser)
                .or()
                .like(ArchiveMessage::getTolist, "\"" + toUser + "\"")
            );
        }
        // Both bounds are inclusive and compared with msgtime, which toVO treats as epoch
        // milliseconds.
        if (startTime != null) {
            wrapper.ge(ArchiveMessage::getMsgtime, startTime);
        }
        if (endTime != null) {
            wrapper.le(ArchiveMessage::getMsgtime, endTime);
        }

        // page is the 1-based page number as MyBatis-Plus Page expects; size is rows per page.
        Page<ArchiveMessage> pageParam = new Page<>(page, size);
        Page<ArchiveMessage> result = archiveMessageMapper.selectPage(pageParam, wrapper);

        List<ArchiveMessageVO> list = result.getRecords().stream()
                .map(this::toVO)
                .collect(Collectors.toList());

        // 填充发送者名字
        enrichSenderNames(list);

        // The current page and size are narrowed to int for PageResult; the total stays a long.
        return Result.success(PageResult.of((int) result.getCurrent(), (int) result.getSize(),
                result.getTotal(), list));
    }

    /**
     * 批量填充发送者名字：从员工表和客户表查询 userid -> name 映射
     */
    private void enrichSenderNames(List<ArchiveMessageVO> list) {
        // Resolves names with two IN queries per page, one for staff and one for customers,
        // instead of one query per row.
        if (list == null || list.isEmpty()) return;

        // 收集所有不重复的 fromUser
        Set<String> userIds = list.stream()
            .map(ArchiveMessageVO::getFromUser)
            .filter(id -> id != null && !id.isEmpty())
            .collect(Collectors.toSet());
        if (userIds.isEmpty()) return;

        // 批量查询员工表
        List<Staff> staffs = staffMapper.selectList(
            new LambdaQueryWrapper<Staff>().in(Staff::getStaffId, userIds)
        );
        // If an id appears twice, the first row wins; a null name falls back to the id itself.
        Map<String, String> staffNameMap = staffs.stream()
            .collect(Collectors.toMap(Staff::getStaffId, s -> s.getName() != null ? s.getName() : s.getStaffId(), (a, b) -> a));

        // 批量查询客户表
        List<Customer> customers = customerMapper.selectList(
            new LambdaQueryWrapper<Customer>().in(Customer::getCustomerId, userIds)
        );
        Map<String, String> customerNameMap = customers.stream()
            .collect(Collectors.toMap(Customer::getCustomerId, c -> c.getName() != null ? c.getName() : c.getCustomerId(), (a, b) -> a));

        // 合并映射
        Map<String, String> nameMap = new HashMap<>();
        nameMap.putAll(staffNameMap);
        // Customers are added after staff, so an id found in both tables shows the customer's
        // name.
        nameMap.putAll(customerNameMap);

        // 填充到 VO
        for (ArchiveMessageVO vo : list) {
            String uid = vo.getFromUser();
            if (uid != null && !uid.isEmpty()) {
                // A sender found in neither table is shown by its raw id.
                vo.setFromUserName(nameMap.getOrDefault(uid, uid));
            }
        }
    }

    /**
     * 根据ID获取消息详情
     */
    @GetMapping("/messages/{id}")
    public Result<ArchiveMessageVO> getMessage(@PathVariable Long id) {
        ArchiveMessage message = archiveMessageMapper.selectById(id);
        if (message == null) {
            // A missing id is reported through Result.fail, not an HTTP error status.
            return Result.fail("消息不存在");
        }
        return Result.success(toVO(message));
    }

    /**
     * 统计概览
     */
    @GetMapping("/stats")
    public Result<ArchiveStatsVO> getStats() {
        // 今日日期起点（本地时间 00:00）
        LocalDateTime todayStart = LocalDateTime.now().toLocalDate().atStartOfDay();

        // ===== 全量统计 =====
        Long total = archiveMessageMapper.selectCount(new LambdaQueryWrapper<>());
        // Today is counted by createdAt, the row's own timestamp, not msgtime. The day starts at
        // local midnight on the server's clock.
        Long todayCount = archiveMessageMapper.selectCount(new LambdaQueryWrapper<ArchiveMessage>()
                .ge(ArchiveMessage::getCreatedAt, todayStart));

        // ===== 其他统计 =====
        Long totalStaff = staffMapper.selectCount(new LambdaQueryWrapper<>());
        Long totalCustomer = customerMapper.selectCount(new LambdaQueryWrapper<>());
        Long totalRiskEvent = riskEventMapper.selectCount(new LambdaQueryWrapper<>());
        Long totalSensitiveHit = sensitiveWordHitMapper.selectCount(new LambdaQueryWrapper<>());

        ArchiveStatsVO stats = new ArchiveStatsVO();
        stats.setTotalCount(total);
        stats.setTodayCount(todayCount);
        stats.setTotalStaff(totalStaff);
        stats.setTotalCustomer(totalCustomer);
        stats.setTotalRiskEvent(totalRiskEvent);
        stats.setTotalSensitiveHit(totalSensitiveHit);

        return Result.success(stats);
    }

    /**
     * Copies row fields one to one. createdAt and msgtime are both formatted as "yyyy-MM-dd
     * HH:mm:ss"; msgtime is read as epoch milliseconds in the server's default zone, so msgtime 0
     * on a UTC server gives "1970-01-01 00:00:00". A null msgtime leaves msgTimeStr unset.
     * fromUserName is not set here.
     */
    private ArchiveMessageVO toVO(ArchiveMessage m) {
        ArchiveMessageVO vo = new ArchiveMessageVO();
        vo.setId(m.getId());
        vo.setMsgid(m.getMsgid());
        vo.setSeq(m.getSeq());
        vo.setFromUser(m.getFromUser());
        vo.setFromRole(m.getFromRole());
        vo.setToUser(m.getToUser());
        vo.setTolist(m.getTolist());
        vo.setRoomid(m.getRoomid());
        vo.setMsgtype(m.getMsgtype());
        vo.setContent(m.getContent());
        vo.setMediaData(m.getMediaData());
        vo.setSessionId(m.getSessionId());
        vo.setDecryptStatus(m.getDecryptStatus());
        vo.setCreatedAt(m.getCreatedAt() != null
                ? m.getCreatedAt().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                : null);
        if (m.getMsgtime() != null) {
            vo.setMsgTimeStr(LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(m.getMsgtime()), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        return vo;
    }

    /**
     * 统计概览VO
     */
    @Data
    public static class ArchiveStatsVO {
        /** 总消息数 */
        private Long totalCount;
        /** 今日消息数 */
        private Long todayCount;
        /** 今日活跃员工数 */
        private Long todayActiveStaff;
        /** 今日新增客户数 */
        private Long todayNewCustomer;
        /** 总员工数 */
        private Long totalStaff;
        /** 总客户数 */
        private Long totalCustomer;
        /** 总风险事件数 */
        private Long totalRiskEvent;
        /** 总命中敏感词数 */
        private Long totalSensitiveHit;
        /** 消息类型分布 */
        private Map<String, Long> msgTypeDistribution;
    }
}
