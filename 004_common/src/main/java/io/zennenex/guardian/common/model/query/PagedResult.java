/*
 * A search result that also carries a cookie string, which its API description calls the paging
 * cookie for the next page.
 */
package io.zennenex.guardian.common.model.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "PagedResult", description = "Paged result")
public class PagedResult<T> extends SearchResult<T> {

    @ApiModelProperty(required = true, value = "Paging cookie for the next page")
    private String cookie;

    /**
     * The no-argument constructor leaves the cookie null.
     */
    public PagedResult() {
    }

    /**
     * Passes the body to the SearchResult constructor and stores the cookie as given, null
     * included.
     */
    public PagedResult(String cookie, List<T> body) {
        super(body);
        this.cookie = cookie;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
}
