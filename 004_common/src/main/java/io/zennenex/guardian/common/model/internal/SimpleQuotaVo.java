/*
 * Represents a quota entry by its data source alone: the list of node values naming where a quota
 * applies. It is built directly or, through of, from a change-list QuotaChange, whose resource
 * DataSourceUtil.toV1 turns into that list. Equality compares the lists element by element in
 * order, and hashCode uses the list's own hash, so the two agree.
 */
package io.zennenex.guardian.common.model.internal;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.model.internal.v2.QuotaChange;
import io.zennenex.guardian.common.util.DataSourceUtil;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.Arrays;
import java.util.List;

@ApiModel(value = "SimpleQuotaVo", description = "Guardian quota view object simple format")
public class SimpleQuotaVo {

    @ApiModelProperty(required = true, value = "data source which has quota defined")
    private List<String> dataSource;

    public SimpleQuotaVo() {
    }

    public SimpleQuotaVo(List<String> dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * The quota entry for a change read from the change list: the node values of its resource. A
     * change without a resource gives a null data source, which stands for all quotas. Null gives
     * null.
     */
    public static SimpleQuotaVo of(QuotaChange change) {
        if (change == null) {
            return null;
        }
        return new SimpleQuotaVo(change.getResourceVo() == null ? null
                : DataSourceUtil.toV1(change.getResourceVo().getDataSource()));
    }

    public List<String> getDataSource() {
        return dataSource;
    }

    public void setDataSource(List<String> dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(o == null || getClass() != o.getClass()) {
            return false;
        }

        SimpleQuotaVo that = (SimpleQuotaVo)o;

        // Two null data sources are equal, and a null one never equals a non-null one.
        if(dataSource == null && that.dataSource == null) {
            return true;
        }
        if(dataSource != null && that.dataSource != null) {
            // Compares element by element in order, so [a, b] equals [a, b] but not [b, a].
            return Arrays.equals(dataSource.toArray(), that.dataSource.toArray());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // List.hashCode is also element-based and order-sensitive, so entries that are equal under
        // equals hash alike; null maps to 0.
        return dataSource != null ? dataSource.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Shows only the data source, rendered through StringUtils.asString.
        return "SimpleQuotaVo{" +
                ", dataSource='" + StringUtils.asString(dataSource) + '\'' +
                '}';
    }
}
