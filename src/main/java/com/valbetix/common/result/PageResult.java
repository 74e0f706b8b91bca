/*
 * Holds one page of results: the page number, the page size, the total count across all pages and
 * the rows. of fills all four in one call without checking them.
 */
package com.valbetix.common.result;

import java.util.List;

import lombok.Data;

/**
 * 分页结果
 */
@Data
public class PageResult<T> {

    private int page;

    private int size;

    private long total;

    private List<T> list;

    public static <T> PageResult<T> of(int page, int size, long total, List<T> list) {
        PageResult<T> result = new PageResult<>();
        result.setPage(page);
        result.setSize(size);
        result.setTotal(total);
        result.setList(list);
        return result;
    }
}
