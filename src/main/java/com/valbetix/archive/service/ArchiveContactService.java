/*
 * Keeps local staff and customer rows in step with archived chat messages and with the WeCom
 * contact API. processMessage is the per-message path: it places the sender by its role and each
 * recipient from toUser and tolist by its wm/wo prefix. It then calls ensureStaffExists or
 * ensureCustomerExists, which insert a placeholder row for the configured corpId when none exists
 * and request an async detail fill through the self proxy. For customers, ensureCustomerExists
 * also moves the first and last message times, bumps the counts and merges staff IDs into the
 * staffIds JSON before a single updateById. The batch methods reuse these steps over stored
 * messages or API lists and return how many IDs they handled.
 */
package com.valbetix.archive.service;

import com.valbetix.archive.client.WeComApiClient;
import com.valbetix.archive.entity.ArchiveMessage;
import com.valbetix.archive.entity.Customer;
import com.valbetix.archive.entity.Staff;
import com.valbetix.archive.mapper.ArchiveMessageMapper;
import com.valbetix.archive.mapper.CustomerMapper;
import com.valbetix.archive.mapper.StaffMapper;
import com.valbetix.common.util.JsonUtils;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 会话存档联系人管理服务
 * <p>
 * 自动维护会话相关的员工（staff）和客户（customer）信息。
 * </p>
 *
 * <h3>核心功能：</h3>
 * <ul>
 *   <li>会话处理时自动创建员工记录</li>
 *   <li>会话处理时自动创建客户记录</li>
 *   <li>历史数据扫描补充</li>
 *   <li>员工/客户信息异步补充（调用企业微信API）</li>
 *   <li>更新客户消息时间和消息数</li>
 * </ul>
 *
 * @see ArchiveMessageMapper 会话消息数据访问
 * @see StaffMapper 员工数据访问
 * @see CustomerMapper 客户数据访问
 */
@Service
public class ArchiveContactService {

    private static final Logger log = LoggerFactory.getLogger(ArchiveContactService.class);

    /**
     * Every query in this class filters on this value, and every row it inserts carries it.
     */
    @Value("${wecom.archive.corp-id}")
    private String corpId;

    @Autowired
    private StaffMapper staffMapper;

    @Autowired
    private CustomerMapper customerMapper;

    @Autowired
    private ArchiveMessageMapper archiveMessageMapper;

    /**
     * Used only by the async detail fills and the two sync methods; the per-message path never
     * calls the API directly.
     */
    @Autowired
    private WeComApiClient weComApiClient;

    /** 经代理调用自身，@Async 方法才会异步执行 */
    @Lazy
    @Autowired
    private ArchiveContactService self;

    // ==================== 自动联系人管理（会话处理时触发）====================

    /**
     * 处理消息时自动确保联系人存在
     * <p>
     * 核心逻辑：
     * 1. 处理发送者（fromUser字段）：
     *    - 内部角色，确保员工记录存在（staff表）
     *    - 外部角色，确保客户记录存在（customer表）
     * 2. 处理接收者（toUser字段）：
     *    - 按ID类型创建对应记录
     * 3. 处理群聊接收者（tolist字段）
     *
     * <h3>客户ID识别：</h3>
     * wm或wo开头的ID视为外部联系人ID
     * </p>
     *
     * <h3>更新的字段：</h3>
     * <ul>
     *   <li>客户：firstMsgTime（首次）, lastMsgTime（最后）, msgCount / todayMsgCount（次数++）</li>
     *   <li>员工：自动创建基本记录</li>
     * </ul>
     *
     * @param message 会话消息
     */
    public void processMessage(ArchiveMessage message) {
        // Any exception is logged with the msgid and swallowed, so the caller never sees a
        // failure; steps after the failing one are skipped.
        try {
            // 1. 处理发送者
            String fromUser = message.getFromUser();
            // For the sender the role alone decides: a null or any other role creates no record,
            // whatever the ID prefix.
            String fromRole = message.getFromRole();
            if (fromUser != null && !fromUser.isEmpty()) {
                if ("INTERNAL".equals(fromRole)) {
                    ensureStaffExists(fromUser);
                } else if ("EXTERNAL".equals(fromRole)) {
                    ensureCustomerExists(fromUser, message);
                }
            }

            // 2. 处理接收者（toUser字段）
            String toUser = message.getToUser();
            // The literal text "null" counts as absent, just like null and empty.
            if (toUser != null && !toUser.isEmpty() && !"null".equals(toUser)) {
                // 处理可能的JSON数组格式
                processUserIdField(toUser, message);
            }

            // 3. 处理群聊接收者（tolist字段）
            String tolist = message.getTolist();
            // tolist must parse as a JSON array of strings; a parse failure is logged at debug
            // level and skips only this step.
            if (tolist != null && !tolist.isEmpty() && !"null".equals(tolist)) {
                try {
                    List<String> receivers = JsonUtils.fromJsonList(tolist, String.class);
                    if (receivers != null) {
                        for (String receiver : receivers) {
                            // In tolist, wm or wo IDs become customers and any other non-empty ID
                            // becomes staff. Null and empty entries are ignored, and so is the ID
                            // just handled as toUser, so its counts grow once per message.
                            if (receiver != null && receiver.equals(toUser)) {
                                continue;
                            }
                            if (receiver != null && isExternalUserId(receiver)) {
                                ensureCustomerExists(receiver, message);
                            } else if (receiver != null && !receiver.isEmpty()) {
                                ensureStaffExists(receiver);
                            }
                        }
                    }
                } catch (Exception e) {
                    log.debug("解析接收者列表失败: {}", tolist);
                }
            }
        } catch (Exception e) {
            // Logged with the stack trace; the sender and toUser steps that already ran are kept.
            log.error("处理消息联系人失败: msgid={}", message.getMsgid(), e);
        }
    }

    /**
     * 确保员工记录存在
     * <p>
     * 如果员工不存在，创建基本记录
     * </p>
     *
     * @param staffId 员工ID
     */
    private void ensureStaffExists(String staffId) {
        try {
            // A null result is the only case that creates a row; an existing staff row is never
            // touched here.
            Staff existing = staffMapper.selectByStaffId(staffId, corpId);
            if (existing == null) {
                // 创建基本员工记录
                Staff staff = new Staff();
                staff.setStaffId(staffId);
                staff.setCorpId(corpId);
                // The ID serves as the name until asyncFillStaffDetail finds a non-empty name from
                // the API.
                staff.setName(staffId);  // 初始名称用userId，后续可通过API补充
                staff.setRole("ADVISOR");  // 默认角色
                staff.setStatus("ACTIVE");
                // The insert must come before the async fill, because the fill reads the row back
                // by ID and does nothing when it is missing.
                staffMapper.insert(staff);
                log.info("自动创建员工记录: staffId={}", staffId);

                // 异步获取员工详细信息
                self.asyncFillStaffDetail(staffId);
            }
        } catch (Exception e) {
            // If the lookup or insert throws, the error is logged and no async fill is requested.
            log.error("确保员工记录失败: staffId={}", staffId, e);
        }
    }

    /**
     * 确保客户记录存在
     * <p>
     * 如果客户不存在，创建基本记录并更新联系信息
     * </p>
     *
     * @param customerId 客户ID（wm开头的外部联系人ID）
     * @param message    触发消息
     */
    private void ensureCustomerExists(String customerId, ArchiveMessage message) {
        try {
            Customer existing = customerMapper.selectByCustomerId(customerId, corpId);
            // When the message has no msgtime, as with the empty ArchiveMessage the historical
            // scan may pass, the whole statistics block and its updateById are skipped, so only
            // the insert can happen.
            Long msgTime = message.getMsgtime();

            boolean isNew = false;
            // After the insert, existing points at the new object, so new and known customers go
            // through the same statistics code below.
            if (existing == null) {
                // 创建基本客户记录
                Customer customer = new Customer();
                customer.setCustomerId(customerId);
                customer.setCorpId(corpId);
                customer.setName(customerId);  // 初始名称
                customer.setType("UNKNOWN");
                customer.setStatus("ACTIVE");
                // Counts start at 0, so the first counted message brings msgCount to 1.
                customer.setMsgCount(0);
                customer.setTodayMsgCount(0);
                customerMapper.insert(customer);
                existing = customer;
                isNew = true;
                log.info("自动创建客户记录: customerId={}", customerId);

                // 异步获取客户详细信息
                self.asyncFillCustomerDetail(customerId);
            }

            // 更新消息统计
            if (msgTime != null) {
                // Both bounds move independently, so messages may arrive out of order: with
                // first=1000 and last=5000, a msgtime of 3000 changes neither, 500 lowers first,
                // and 6000 raises last.
                if (existing.getFirstMsgTime() == null || msgTime < existing.getFirstMsgTime()) {
                    existing.setFirstMsgTime(msgTime);
                }
                if (existing.getLastMsgTime() == null || msgTime > existing.getLastMsgTime()) {
                    existing.setLastMsgTime(msgTime);
                }

                // 更新今日消息数（判断是否是今天的消息）
                if (isToday(msgTime)) {
                    // Only a message whose Shanghai calendar date is the current Shanghai date
                    // adds to todayMsgCount; a null count is read as 0.
                    existing.setTodayMsgCount((existing.getTodayMsgCount() != null ? existing.getTodayMsgCount() : 0) + 1);
                }

                // 累计总消息数
                existing.setMsgCount((existing.getMsgCount() != null ? existing.getMsgCount() : 0) + 1);

                // 关联员工（从fromUser或toUser中提取）
                String fromUser = message.getFromUser();
                // When the sender is internal, the sender is the staff member. Otherwise the raw
                // toUser value is used, and a JSON array string there gives each of its IDs.
                String oppositeStaff = "INTERNAL".equals(message.getFromRole()) ? fromUser : message.getToUser();
                // A JSON array string is split into its IDs: toUser ["zhangsan","wmA"] gives
                // zhangsan, and wmA is then dropped as external. A plain value or null becomes a
                // one-element list, and null is dropped below. A parse failure here jumps to the
                // catch, so the counts changed above are not saved.
                List<String> oppositeIds = oppositeStaff != null && oppositeStaff.startsWith("[") && oppositeStaff.endsWith("]")
                        ? JsonUtils.fromJsonList(oppositeStaff, String.class) : Collections.singletonList(oppositeStaff);
                for (String staffId : oppositeIds) {
                    // Only internal-looking IDs are linked, so a customer-to-customer message adds
                    // nothing to staffIds.
                    if (staffId != null && !staffId.isEmpty() && !isExternalUserId(staffId)) {
                        updateCustomerStaffIds(existing, staffId);
                    }
                }

                // One write saves times, counts and staffIds together, for new and known customers
                // alike.
                customerMapper.updateById(existing);
            }
        } catch (Exception e) {
            // Logged and swallowed, so processMessage continues with the next recipient.
            log.error("确保客户记录失败: customerId={}", customerId, e);
        }
    }

    /**
     * 更新客户关联的员工列表
     *
     * @param customer 客户实体
     * @param staffId  员工ID
     */
    private void updateCustomerStaffIds(Customer customer, String staffId) {
        try {
            String staffIds = customer.getStaffIds();
            // staffIds is stored as a JSON array string, and the set removes any duplicates it
            // already holds.
            Set<String> idSet = new HashSet<>();

            if (staffIds != null && !staffIds.isEmpty()) {
                List<String> list = JsonUtils.fromJsonList(staffIds, String.class);
                if (list != null) {
                    idSet.addAll(list);
                }
            }

            // The field is rewritten only when the ID is new: "[\"a\"]" plus b is written as both
            // IDs in HashSet order, while a second a leaves the string untouched.
            if (idSet.add(staffId)) {
                customer.setStaffIds(JsonUtils.toJson(new ArrayList<>(idSet)));
            }
        } catch (Exception e) {
            // A parse failure leaves staffIds unchanged, and the caller still saves the other
            // fields.
            log.debug("更新客户员工列表失败: {}", e.getMessage());
        }
    }

    /**
     * 判断时间戳是否是今天
     *
     * @param timestamp 毫秒时间戳
     * @return true表示是今天
     */
    private boolean isToday(Long timestamp) {
        try {
            // The timestamp is in milliseconds, and both dates use Asia/Shanghai (UTC+8), so a
            // message at 23:30 UTC counts toward the following calendar day. A null timestamp
            // throws and yields false, though the only caller checks for null first.
            LocalDate msgDate = Instant.ofEpochMilli(timestamp)
                    .atZone(ZoneId.of("Asia/Shanghai"))
                    .toLocalDate();
            return msgDate.equals(LocalDate.now(ZoneId.of("Asia/Shanghai")));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 异步补充员工详细信息
     * <p>
     * 调用企业微信API获取员工姓名、头像、部门等信息
     * </p>
     *
     * @param staffId 员工ID
     */
    @Async
    public void asyncFillStaffDetail(String staffId) {
        // @Async takes effect only when the call goes through the self proxy. An interrupted sleep
        // lands in the catch below and is logged like any other failure.
        try {
            // 延迟执行
            Thread.sleep(100);

            Map<String, Object> detail = weComApiClient.getUserDetail(staffId);
            // An empty or null reply leaves the placeholder row as it is.
            if (detail == null || detail.isEmpty()) {
                return;
            }

            String name = (String) detail.get("name");
            String avatar = (String) detail.get("avatar");
            Object deptObj = detail.get("department");
            // The department value is stored as the JSON text of whatever the API returned, so a
            // list of IDs becomes text such as [1,2].
            String department = deptObj != null ? JsonUtils.toJson(deptObj) : null;

            // The row is read again after the API call; if it is gone, nothing is written. Blank
            // API fields keep the stored values, such as the ID used as the name.
            Staff staff = staffMapper.selectByStaffId(staffId, corpId);
            if (staff != null) {
                if (name != null && !name.isEmpty()) {
                    staff.setName(name);
                }
                if (avatar != null && !avatar.isEmpty()) {
                    staff.setAvatar(avatar);
                }
                if (department != null) {
                    staff.setDepartment(department);
                }
                staffMapper.updateById(staff);
                log.info("补充员工资料成功: staffId={}, name={}", staffId, name);
            }
        } catch (Exception e) {
            log.warn("补充员工资料失败: staffId={}", staffId, e);
        }
    }

    /**
     * 异步补充客户详细信息
     * <p>
     * 调用企业微信API获取客户姓名、头像、性别等信息
     * </p>
     *
     * @param customerId 客户ID
     */
    @Async
    public void asyncFillCustomerDetail(String customerId) {
        try {
            // 延迟执行
            Thread.sleep(100);

            // The reply is expected to hold an external_contact map and a follow_user list. A
            // different shape throws a ClassCastException, which the catch logs.
            Map<String, Object> detail = weComApiClient.getExternalContact(customerId);
            if (detail == null || detail.isEmpty()) {
                return;
            }

            Map<String, Object> contact = (Map<String, Object>) detail.get("external_contact");
            if (contact == null) {
                return;
            }

            String name = (String) contact.get("name");
            String avatar = (String) contact.get("avatar");
            // type and gender are used only when they are numbers; any other value counts as
            // absent and keeps the stored field.
            Integer type = contact.get("type") instanceof Number ? ((Number) contact.get("type")).intValue() : null;
            Integer gender = contact.get("gender") instanceof Number ? ((Number) contact.get("gender")).intValue() : null;
            String unionid = (String) contact.get("unionid");

            // 获取添加时间（取第一个跟进人的createtime）
            List<Map<String, Object>> follows = (List<Map<String, Object>>) detail.get("follow_user");
            Long addTime = null;
            if (follows != null && !follows.isEmpty()) {
                Object at = follows.get(0).get("createtime");
                if (at instanceof Number) {
                    // Only the first follower's createtime is used. It is converted from seconds
                    // to milliseconds, so 1700000000 becomes 1700000000000.
                    addTime = ((Number) at).longValue() * 1000L;  // 转毫秒
                }
            }

            Customer customer = customerMapper.selectByCustomerId(customerId, corpId);
            if (customer != null) {
                if (name != null && !name.isEmpty()) {
                    customer.setName(name);
                }
                if (avatar != null && !avatar.isEmpty()) {
                    customer.setAvatar(avatar);
                }
                if (type != null) {
                    // A type of 1 maps to the enterprise label, 2 to the personal label, and any
                    // other number to UNKNOWN.
                    customer.setType(type == 1 ? "企业" : (type == 2 ? "个人" : "UNKNOWN"));
                }
                if (gender != null) {
                    // A gender of 1 maps to MALE and 2 to FEMALE; any other number writes null and
                    // clears an earlier value.
                    customer.setGender(gender == 1 ? "MALE" : (gender == 2 ? "FEMALE" : null));
                }
                if (unionid != null) {
                    customer.setUnionid(unionid);
                }
                if (addTime != null) {
                    // Timestamp.toLocalDateTime converts using the JVM default time zone, not
                    // Asia/Shanghai as isToday does.
                    customer.setAddTime(new Timestamp(addTime).toLocalDateTime());
                }

                customerMapper.updateById(customer);
                log.info("补充客户资料成功: customerId={}, name={}", customerId, name);
            }
        } catch (Exception e) {
            log.warn("补充客户资料失败: customerId={}", customerId, e);
        }
    }

    /**
     * 处理userId字段值
     * <p>
     * 处理多种格式：
     * 1. 单个ID：直接处理
     * 2. JSON数组格式（如 ["wm...", "zhangsan"]）：遍历处理每个ID
     * </p>
     *
     * @param fieldValue 字段值
     * @param message    消息对象
     */
    private void processUserIdField(String fieldValue, ArchiveMessage message) {
        if (fieldValue == null || fieldValue.isEmpty()) {
            return;
        }

        // 检查是否是JSON数组格式
        if (fieldValue.startsWith("[") && fieldValue.endsWith("]")) {
            // Array form is recognised by the brackets alone, and each parsed ID is trimmed. If
            // parsing fails, the raw text is one ID, so "[abc]" becomes the ID [abc] and, lacking
            // the wm/wo prefix, a staff record.
            try {
                List<String> ids = JsonUtils.fromJsonList(fieldValue, String.class);
                if (ids != null) {
                    for (String id : ids) {
                        if (id != null && !id.isEmpty()) {
                            processSingleUserId(id.trim(), message);
                        }
                    }
                }
            } catch (Exception e) {
                log.debug("解析userId字段失败: {}", fieldValue);
                // 不是有效的JSON数组，当作单个ID处理
                processSingleUserId(fieldValue, message);
            }
        } else {
            // 单个ID
            processSingleUserId(fieldValue, message);
        }
    }

    /**
     * 处理单个用户ID
     *
     * @param userId  用户ID
     * @param message 消息对象
     */
    private void processSingleUserId(String userId, ArchiveMessage message) {
        if (userId == null || userId.isEmpty()) {
            return;
        }

        // The prefix alone decides here, unlike the sender path in processMessage, which goes by
        // role.
        if (isExternalUserId(userId)) {
            ensureCustomerExists(userId, message);
        } else {
            ensureStaffExists(userId);
        }
    }

    /**
     * 判断是否是外部联系人ID（客户ID）
     * <p>
     * 客户ID特征：wm或wo开头
     * </p>
     *
     * @param id 待判断的ID
     * @return true表示是客户ID，false表示是员工ID
     */
    private boolean isExternalUserId(String id) {
        if (id == null || id.isEmpty()) {
            return false;
        }
        // The check is case-sensitive: wmAbc and woX are customers, while WMAbc and zhangsan are
        // staff.
        return id.startsWith("wm") || id.startsWith("wo");
    }

    // ==================== 历史数据扫描 ====================

    /**
     * 扫描历史会话数据，补充员工和客户信息
     * <p>
     * 从会话消息中提取所有的fromUser和toUser，
     * 批量创建或更新员工和客户记录。
     * </p>
     *
     * <h3>扫描逻辑：</h3>
     * <ol>
     *   <li>提取所有不重复的fromUser值</li>
     *   <li>提取所有不重复的toUser值</li>
     *   <li>按ID类型分类处理</li>
     *   <li>批量创建记录</li>
     * </ol>
     *
     * @return 处理的联系人数量
     */
    public int scanHistoricalContacts() {
        int processed = 0;
        try {
            // 1. 处理发送者
            List<String> fromUsers = archiveMessageMapper.selectDistinctFromUsers(corpId);
            // 2. 处理接收者
            List<String> toUsers = archiveMessageMapper.selectDistinctToUsers(corpId);

            // One set holds both senders and recipients, so an ID such as lisi that appears on
            // both sides is handled only once.
            Set<String> allUserIds = new HashSet<>();
            if (fromUsers != null) {
                for (String uid : fromUsers) {
                    if (uid != null && !uid.isEmpty()) {
                        // Senders are trimmed and placed by prefix, not by role, so a sender with
                        // any role can create a record here.
                        allUserIds.add(uid.trim());
                    }
                }
            }
            if (toUsers != null) {
                for (String field : toUsers) {
                    if (field == null || field.isEmpty()) {
                        continue;
                    }
                    // 处理可能的JSON数组格式
                    if (field.startsWith("[") && field.endsWith("]")) {
                        try {
                            List<String> ids = JsonUtils.fromJsonList(field, String.class);
                            if (ids != null) {
                                for (String id : ids) {
                                    if (id != null && !id.isEmpty()) {
                                        allUserIds.add(id.trim());
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // JSON解析失败，当作单个ID处理
                            allUserIds.add(field);
                        }
                    } else {
                        allUserIds.add(field.trim());
                    }
                }
            }

            // 3. 创建联系人记录
            for (String userId : allUserIds) {
                if (userId == null || userId.isEmpty()) {
                    continue;
                }

                if (isExternalUserId(userId)) {
                    // 获取该客户最新的消息（用于更新统计）
                    List<ArchiveMessage> msgs = archiveMessageMapper.selectLatestByCustomer(userId, corpId, 1);
                    ArchiveMessage msg = (msgs != null && !msgs.isEmpty()) ? msgs.get(0) : null;
                    // A customer with a last message time has had its messages counted already, so
                    // it is passed no message and its counts stay as they are.
                    Customer known = customerMapper.selectByCustomerId(userId, corpId);
                    boolean counted = known != null && known.getLastMsgTime() != null;
                    // A customer not yet stored gets its row plus the statistics of this one
                    // message, so msgCount starts at 1. A customer with no messages found gets the
                    // empty message and no statistics.
                    ensureCustomerExists(userId, msg != null && !counted ? msg : new ArchiveMessage());
                } else {
                    ensureStaffExists(userId);
                }
                // Every distinct non-empty ID is counted, whether a row was created, updated or
                // left alone.
                processed++;
            }

            log.info("历史数据扫描完成，共处理 {} 个联系人", processed);
        } catch (Exception e) {
            log.error("扫描历史联系人失败", e);
        }
        return processed;
    }

    /**
     * 全量同步员工列表
     * <p>
     * 从企业微信API获取员工列表，本地创建记录或更新姓名。
     * </p>
     *
     * @return 同步的员工数量
     */
    public int syncAllStaffs() {
        int count = 0;
        try {
            // A null list throws inside the loop header and is caught below, and the method
            // returns 0.
            List<Map<String, Object>> users = weComApiClient.getDepartmentUserList(1L);
            for (Map<String, Object> user : users) {
                String userId = (String) user.get("userid");
                String name = (String) user.get("name");

                // Users without a userid are skipped and not counted.
                if (userId == null) {
                    continue;
                }

                Staff existing = staffMapper.selectByStaffId(userId, corpId);
                if (existing == null) {
                    Staff staff = new Staff();
                    staff.setStaffId(userId);
                    staff.setCorpId(corpId);
                    staff.setName(name != null ? name : userId);
                    staff.setRole("ADVISOR");
                    staff.setStatus("ACTIVE");
                    staffMapper.insert(staff);
                } else {
                    // The stored name is always overwritten; when the API gives no name, it goes
                    // back to the userId.
                    existing.setName(name != null ? name : userId);
                    staffMapper.updateById(existing);
                }
                // Created and updated staff both count, and no async detail fill is requested on
                // this path.
                count++;
            }
            log.info("同步员工完成，共 {} 人", count);
        } catch (Exception e) {
            log.error("同步员工失败", e);
        }
        return count;
    }

    /**
     * 全量同步客户列表
     * <p>
     * 从企业微信API获取所有员工的外部联系人，
     * 本地创建缺失的客户记录。
     * </p>
     *
     * @return 同步的客户数量
     */
    public int syncAllCustomers() {
        int count = 0;
        try {
            // 获取所有员工及其外部联系人列表
            List<Staff> staffs = staffMapper.selectList(new LambdaQueryWrapper<Staff>()
                    .eq(Staff::getCorpId, corpId));

            // A customer followed by several staff members is handled and counted only once, for
            // example wmA shared by two advisors.
            Set<String> processed = new HashSet<>();
            for (Staff staff : staffs) {
                List<String> customerIds = weComApiClient.getExternalContactList(staff.getStaffId());
                for (String customerId : customerIds) {
                    if (processed.contains(customerId)) {
                        continue;
                    }
                    processed.add(customerId);

                    Customer existing = customerMapper.selectByCustomerId(customerId, corpId);
                    if (existing == null) {
                        Customer customer = new Customer();
                        customer.setCustomerId(customerId);
                        customer.setCorpId(corpId);
                        customer.setName(customerId);
                        customer.setType("UNKNOWN");
                        customer.setStatus("ACTIVE");
                        // Unlike ensureCustomerExists, no counts are set here;
                        // ensureCustomerExists later reads null counts as 0.
                        customerMapper.insert(customer);
                    }
                    // Existing customers count as well, so the result is the number of distinct
                    // customers seen.
                    count++;
                }
            }

            // 异步补充客户详情
            for (String customerId : processed) {
                // Fills are requested only after the whole loop, for both new and existing
                // customers; an exception earlier skips all of them.
                self.asyncFillCustomerDetail(customerId);
            }

            log.info("同步客户完成，共 {} 人", count);
        } catch (Exception e) {
            log.error("同步客户失败", e);
        }
        return count;
    }

    /**
     * 批量补充所有客户资料
     * <p>
     * 为所有已存在的客户批量调用API补充详情。
     * </p>
     *
     * @return 处理数量
     */
    public int fillAllCustomerDetails() {
        int count = 0;
        try {
            List<Customer> customers = customerMapper.selectList(new LambdaQueryWrapper<Customer>()
                    .eq(Customer::getCorpId, corpId));

            log.info("开始批量补充客户资料，共 {} 人", customers.size());

            for (Customer customer : customers) {
                try {
                    // Each call only queues an async fill, so count tallies the requests made, not
                    // the fills that succeeded.
                    self.asyncFillCustomerDetail(customer.getCustomerId());
                    count++;

                    // 每处理100个休眠一下
                    if (count % 100 == 0) {
                        // The loop pauses 500 ms after every hundredth request: with 250 customers
                        // it pauses after 100 and after 200. An interrupt is caught per customer
                        // below.
                        Thread.sleep(500);
                    }
                } catch (Exception e) {
                    log.warn("补充客户资料失败: {}", customer.getCustomerId(), e);
                }
            }

            log.info("批量补充客户资料完成，共处理 {} 人", count);
        } catch (Exception e) {
            log.error("批量补充客户资料失败", e);
        }
        return count;
    }
}
