/*
 * Exposes read endpoints for the archive staff and customer sidebars, session lists and messages,
 * plus manual sync actions. Each read delegates directly to ArchiveSessionService and wraps the
 * value in Result.success, and the two detail reads turn a null into Result.fail. The sync
 * endpoints call ArchiveContactService and put the returned count into the reply text. @Validated
 * on the class makes Spring enforce the @Min(1) bounds on page and size, with pages counted from
 * 1.
 */
package com.valbetix.archive.controller;

import com.valbetix.archive.service.ArchiveContactService;
import com.valbetix.archive.service.ArchiveSessionService;
import com.valbetix.archive.vo.ArchiveMessageVO;
import com.valbetix.archive.vo.CustomerSessionVO;
import com.valbetix.archive.vo.SessionVO;
import com.valbetix.archive.vo.StaffSessionVO;
import com.valbetix.common.result.PageResult;
import com.valbetix.common.result.Result;

import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 会话存档通讯录控制器
 *
 * <p>提供员工侧栏、客户侧栏、会话列表、消息详情的查询接口</p>
 */
@Validated
@RestController
@RequestMapping("/api/v1/archive")
public class ArchiveContactController {

    private static final Logger log = LoggerFactory.getLogger(ArchiveContactController.class);

    @Autowired
    private ArchiveSessionService archiveSessionService;

    @Autowired
    private ArchiveContactService archiveContactService;

    // ========================
    // 员工侧栏
    // ========================

    /**
     * 员工列表（侧栏）
     */
    @GetMapping("/staffs")
    public Result<PageResult<StaffSessionVO>> listStaffs(
            @RequestParam(required = false) String keyword,
            @RequestParam(defaultValue = "1") @Min(1) Integer page,
            @RequestParam(defaultValue = "20") @Min(1) Integer size,
            @RequestParam(required = false, defaultValue = "false") Boolean hasArchive) {
        // keyword may be null; hasArchive defaults to false and is passed through unchanged.
        return Result.success(archiveSessionService.listStaffs(keyword, page, size, hasArchive));
    }

    /**
     * 员工详情
     */
    @GetMapping("/staffs/{staffId}")
    public Result<StaffSessionVO> getStaff(@PathVariable String staffId) {
        // staffId is taken from the path as is, and a null from the service is the only not-found
        // signal.
        StaffSessionVO vo = archiveSessionService.getStaffDetail(staffId);
        if (vo == null) {
            return Result.fail("\u5458\u5de5\u4e0d\u5b58\u5728");
        }
        return Result.success(vo);
    }

    /**
     * 员工会话列表
     */
    @GetMapping("/staffs/{staffId}/sessions")
    public Result<PageResult<SessionVO>> listStaffSessions(
            @PathVariable String staffId,
            @RequestParam(defaultValue = "1") @Min(1) Integer page,
            @RequestParam(defaultValue = "20") @Min(1) Integer size) {
        // Only a lower bound of 1 is checked here, so any larger page or size reaches the service.
        return Result.success(archiveSessionService.listStaffSessions(staffId, page, size));
    }

    // ========================
    // 客户侧栏
    // ========================

    /**
     * 客户列表（侧栏）
     */
    @GetMapping("/customers")
    public Result<PageResult<CustomerSessionVO>> listCustomers(
            @RequestParam(required = false) String keyword,
            @RequestParam(required = false) String staffId,
            @RequestParam(defaultValue = "1") @Min(1) Integer page,
            @RequestParam(defaultValue = "20") @Min(1) Integer size) {
        // Both keyword and staffId are optional, and null values are passed to the service
        // unchanged.
        return Result.success(archiveSessionService.listCustomers(keyword, staffId, page, size));
    }

    /**
     * 客户详情
     */
    @GetMapping("/customers/{customerId}")
    public Result<CustomerSessionVO> getCustomer(@PathVariable String customerId) {
        // Same null-to-fail mapping as getStaff.
        CustomerSessionVO vo = archiveSessionService.getCustomerDetail(customerId);
        if (vo == null) {
            return Result.fail("\u5ba2\u6237\u4e0d\u5b58\u5728");
        }
        return Result.success(vo);
    }

    /**
     * 客户会话列表
     */
    @GetMapping("/customers/{customerId}/sessions")
    public Result<PageResult<SessionVO>> listCustomerSessions(
            @PathVariable String customerId,
            @RequestParam(defaultValue = "1") @Min(1) Integer page,
            @RequestParam(defaultValue = "20") @Min(1) Integer size) {
        // customerId is passed through from the path unchanged, with paging defaults of page 1 and
        // size 20.
        return Result.success(archiveSessionService.listCustomerSessions(customerId, page, size));
    }

    // ========================
    // 消息列表
    // ========================

    /**
     * 会话消息列表
     */
    @GetMapping("/sessions/{sessionId}/messages")
    public Result<PageResult<ArchiveMessageVO>> listSessionMessages(
            @PathVariable String sessionId,
            @RequestParam(defaultValue = "1") @Min(1) Integer page,
            @RequestParam(defaultValue = "20") @Min(1) Integer size) {
        // sessionId is passed as a raw string, with paging defaults of page 1 and size 20.
        return Result.success(archiveSessionService.listSessionMessages(sessionId, page, size));
    }

    // ========================
    // 管理接口
    // ========================

    /**
     * 手动触发员工通讯录同步
     */
    @PostMapping("/sync/staffs")
    public Result<String> syncStaffs() {
        // The controller waits for the service call to return, then puts the count into the reply
        // text.
        int count = archiveContactService.syncAllStaffs();
        return Result.success("\u540c\u6b65\u5b8c\u6210\uff0c\u5171 " + count + " \u4eba");
    }

    /**
     * 手动触发客户通讯录同步
     */
    @PostMapping("/sync/customers")
    public Result<String> syncCustomers() {
        // Same pattern as syncStaffs, using the customer sync count.
        int count = archiveContactService.syncAllCustomers();
        return Result.success("\u540c\u6b65\u5b8c\u6210\uff0c\u5171 " + count + " \u4eba");
    }

    /**
     * 扫描历史聊天记录，批量补充联系人数据
     */
    @PostMapping("/sync/scan-contacts")
    public Result<String> scanContacts() {
        // The count is the number of contacts the service reports as processed.
        int count = archiveContactService.scanHistoricalContacts();
        return Result.success("\u626b\u63cf\u5b8c\u6210\uff0c\u5171\u5904\u7406 " + count + " \u4e2a\u8054\u7cfb\u4eba");
    }

    /**
     * 补充已有客户的详细信息
     */
    @PostMapping("/sync/customer-details")
    public Result<String> fillCustomerDetails() {
        // Only the count returned by the service goes into the reply text.
        int count = archiveContactService.fillAllCustomerDetails();
        return Result.success("\u5df2\u5f00\u59cb\u6279\u91cf\u8865\u5145\u5ba2\u6237\u8d44\u6599\uff0c\u5171 " + count
                + " \u4eba\uff0c\u8bf7\u7a0d\u540e\u5728\u5ba2\u6237\u5217\u8868\u67e5\u770b\u7ed3\u679c");
    }
}
