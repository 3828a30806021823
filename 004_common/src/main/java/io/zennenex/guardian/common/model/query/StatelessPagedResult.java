/*
 * Extends SearchResult with the figures that place one page within the whole result: the total
 * record count, the page size and the page number. The constructor hands the body to the
 * superclass and stores the three numbers untouched.
 */
package io.zennenex.guardian.common.model.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * One page of a search result, with the total number of records and the page it is.
 */
@ApiModel(value = "StatelessPagedResult", description = "Page of a search result, with the total count")
public class StatelessPagedResult<T> extends SearchResult<T> {

    /**
     * Counts every match, not only the entries in body. For example, 45 records with a pageSize of
     * 20 span three pages, the last holding 5.
     */
    @ApiModelProperty(required = true, value = "Number of records the search found in all")
    private int recordCount;

    @ApiModelProperty(required = true, value = "Page size")
    private int pageSize;

    @ApiModelProperty(required = true, value = "Page number")
    private int pageNumber;

    public StatelessPagedResult() {
    }

    /**
     * No check ties the size of body to pageSize or recordCount, and no number is checked for zero
     * or negative values.
     */
    public StatelessPagedResult(List<T> body, int recordCount, int pageSize, int pageNumber) {
        super(body);
        this.recordCount = recordCount;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
