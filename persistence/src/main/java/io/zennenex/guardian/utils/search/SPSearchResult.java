package io.zennenex.guardian.utils.search;

import io.zennenex.guardian.common.model.query.StatelessPagedResult;

import java.util.List;

/**
 * The page an SPSearchFilter asked for, with the number of records the whole search found.
 */
public class SPSearchResult<T> extends StatelessPagedResult<T> {

    public SPSearchResult() {
    }

    public SPSearchResult(List<T> body, int recordCount, int pageSize, int pageNumber) {
        super(body, recordCount, pageSize, pageNumber);
    }
}
