/*
 * Holds quota settings for one data source inside a component: the component name, the data source
 * as an ordered list of names, and a free-form map of properties. Equality and hashing identify
 * only the quota target, by component and data source. Two objects with different properties
 * therefore compare equal, and properties show up only through the getter and toString.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@ApiModel(value = "QuotaVo", description = "quota view object")
public class QuotaVo {

    @ApiModelProperty(required = true, value = "component containing the quotas. Must be specified in guardian-site.xml")
    private String component;

    @ApiModelProperty(required = true, value = "data source which has quota defined")
    private List<String> dataSource;

    @ApiModelProperty(required = true, value = "quota properties")
    private Map<String, Object> properties;

    public QuotaVo() {
    }

    public QuotaVo(String component, List<String> dataSource) {
        this.component = component;
        this.dataSource = dataSource;
    }

    public QuotaVo(String component, String dataSource) {
        this.component = component;
        // A null name gives an immutable list holding one null, not a null list.
        this.dataSource = Collections.singletonList(dataSource);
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

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof rather than a class check, so a subclass instance can equal a QuotaVo.
        if (!(obj instanceof QuotaVo)) {
            return false;
        }

        QuotaVo that = (QuotaVo) obj;

        // Component compares case-sensitively, unlike PermissionVo; null matches only null.
        if ((that.component == null ? this.component != null : !that.component.equals(this.component))) {
            return false;
        }

        // Components already match here, so two null data sources mean equal.
        if (this.dataSource == null && that.dataSource == null) {
            return true;
        }

        // Both lists must be present with the same elements in the same order; one null and one
        // not falls through to false.
        if (this.dataSource != null && that.dataSource != null
                && Arrays.equals(this.dataSource.toArray(), that.dataSource.toArray())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = component != null ? component.hashCode() : 0;
        // Arrays.hashCode follows the same order-sensitive rule as the Arrays.equals check, so
        // equal objects keep equal hashes.
        result = 31 * result + (dataSource != null ? Arrays.hashCode(dataSource.toArray()) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "QuotaVo{" +
                "component='" + component + '\'' +
                ", dataSource='" + StringUtils.asString(dataSource) + '\'' +
                ", properties=" + properties +
                '}';
    }
}
