/*
 * Wraps the list of found entities for a search response. StatelessPagedResult extends it to add
 * paging figures.
 */
package io.zennenex.guardian.common.model.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * One page, or all, of the entities a search found.
 */
@ApiModel(value = "SearchResult", description = "Search result")
public class SearchResult<T> {

    @ApiModelProperty(required = true, value = "Entities found")
    private List<T> body;

    public SearchResult() {
    }

    /**
     * Keeps the given list itself, so an empty or null list passes through unchanged.
     */
    public SearchResult(List<T> body) {
        this.body = body;
    }

    public List<T> getBody() {
        return body;
    }

    public void setBody(List<T> body) {
        this.body = body;
    }
}
