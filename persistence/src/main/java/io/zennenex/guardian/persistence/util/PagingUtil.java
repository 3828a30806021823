package io.zennenex.guardian.persistence.util;

import io.zennenex.guardian.common.model.query.SearchResult;
import io.zennenex.guardian.common.model.query.StatelessPagedResult;

import java.util.List;

/**
 * Builds paged search results and the row offsets of pages numbered from 1.
 */
public class PagingUtil {

    private PagingUtil() {
    }

    /**
     * One page of a search: the rows of the page and the number of records the search found.
     */
    public static <T> SearchResult<T> newInstance(List<T> body, int recordCount, int pageSize, int pageNumber) {
        return new StatelessPagedResult<>(body, recordCount, pageSize, pageNumber);
    }

    /**
     * Row offset of a page: page 3 of size 20 starts at row 40. Page numbers below 1 count as 1.
     */
    public static int offset(int pageSize, int pageNumber) {
        return (Math.max(pageNumber, 1) - 1) * pageSize;
    }
}
