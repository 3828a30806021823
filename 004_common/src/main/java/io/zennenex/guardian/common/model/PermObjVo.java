/*
 * Holds a component name and the ordered parts of a data source, and prints them for logs. Both
 * values are kept exactly as passed, with no copy or check.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.List;

/**
 * A permission object: the component and the data source a permission is granted on, without the
 * action.
 */
@ApiModel(value = "PermObjVo", description = "Guardian permission object view object")
public class PermObjVo {

    @ApiModelProperty(required = true, value = "component containing the permission object")
    private String component;

    /**
     * Ordered parts of the data source, stored by reference by both the constructor and the
     * setter.
     */
    @ApiModelProperty(required = true, value = "data source of the permission object")
    private List<String> dataSource;

    public PermObjVo() {
    }

    public PermObjVo(String component, List<String> dataSource) {
        this.component = component;
        this.dataSource = dataSource;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public List<String> getDataSource() {
        return dataSource;
    }

    public void setDataSource(List<String> dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String toString() {
        // The list is rendered through StringUtils.asString rather than List.toString, while
        // component is quoted and may print as null.
        return "PermObjVo{" +
                "component='" + component + '\'' +
                ", dataSource=" + StringUtils.asString(dataSource) +
                '}';
    }
}
