/*
 * Carries the single keyword used to filter principals. When never set, searchValue is null.
 */
package io.zennenex.guardian.common.model.query.params;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PrincFilterParams", description = "Principal search parameters")
public class PrincFilterParams {

    @ApiModelProperty(value = "keyword principal names must contain")
    private String searchValue;

    public String getSearchValue() {
        return searchValue;
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }
}
