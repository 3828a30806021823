/*
 * Holds the filter for a resource search: the resource to search under, whether its last node acts
 * as a prefix, a Scope and a keyword. It is a plain bean with setters, so nothing here enforces
 * that resourceVo is present.
 */
package io.zennenex.guardian.common.model.query.params;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.model.v2.ResourceVo;

@ApiModel(value = "ResourceFilterParams", description = "Resource search parameters")
public class ResourceFilterParams {

    @ApiModelProperty(required = true, value = "resource to search under")
    private ResourceVo resourceVo;

    /**
     * A primitive, so a value never set reads as false.
     */
    @ApiModelProperty(value = "whether the last node of the resource is a prefix")
    private boolean searchByPrefix;

    /**
     * Null when not set. Scope offers ONE_LEVEL and SUBTREE, and this class picks no default
     * between them.
     */
    @ApiModelProperty(value = "search scope")
    private Scope scope;

    /**
     * Optional, so it may be null while resourceVo and scope are set.
     */
    @ApiModelProperty(value = "keyword node values must contain")
    private String searchValue;

    public ResourceVo getResourceVo() {
        return resourceVo;
    }

    public void setResourceVo(ResourceVo resourceVo) {
        this.resourceVo = resourceVo;
    }

    public boolean isSearchByPrefix() {
        return searchByPrefix;
    }

    public void setSearchByPrefix(boolean searchByPrefix) {
        this.searchByPrefix = searchByPrefix;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public String getSearchValue() {
        return searchValue;
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
    }
}
