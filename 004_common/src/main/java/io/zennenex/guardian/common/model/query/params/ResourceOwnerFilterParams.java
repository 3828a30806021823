/*
 * Holds the filter for a resource owner search: service type and name, a list of data source
 * entries to search under, an optional keyword and paging values. It is a plain bean whose setters
 * store values as given.
 */
package io.zennenex.guardian.common.model.query.params;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "ResourceOwnerFilterParams", description = "Resource owner search parameters")
public class ResourceOwnerFilterParams {

    @ApiModelProperty(required = true, value = "service type")
    private String serviceType;

    @ApiModelProperty(required = true, value = "service name")
    private String serviceName;

    /**
     * A list rather than one value, stored by reference. It is null when never set, even though
     * the model marks it required.
     */
    @ApiModelProperty(required = true, value = "data source to search under")
    private List<String> datasource;

    @ApiModelProperty(value = "keyword resource names must contain")
    private String searchValue;

    /**
     * Both paging fields are primitives, so a value never set reads as 0. Nothing here checks for
     * zero or negative sizes or page numbers, so the code reading them decides what 0 means.
     */
    @ApiModelProperty(value = "page size")
    private int pageSize;

    @ApiModelProperty(value = "page number")
    private int pageNumber;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<String> getDatasource() {
        return datasource;
    }

    public void setDatasource(List<String> datasource) {
        this.datasource = datasource;
    }

    public String getSearchValue() {
        return searchValue;
    }

    public void setSearchValue(String searchValue) {
        this.searchValue = searchValue;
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
