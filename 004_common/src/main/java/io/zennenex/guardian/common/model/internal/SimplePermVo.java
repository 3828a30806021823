/*
 * Pairs a data source path with an action and compares by value, so instances can serve as map or
 * cache keys. The list is stored by reference in both the constructor and the setter, with no
 * copy.
 */
package io.zennenex.guardian.common.model.internal;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.List;
import java.util.Objects;

/**
 * Data source and action of a permission, without component. Used as part of a cache key, so
 * equality is by value: the data source element by element in order, and the action, both with
 * case.
 */
@ApiModel(value = "SimplePermVo", description = "Guardian permission view object simple format")
public class SimplePermVo {

    @ApiModelProperty(required = true, value = "data source under access control")
    private List<String> dataSource;

    @ApiModelProperty(required = true, value = "action")
    private String action;

    public SimplePermVo() {
    }

    /**
     * Stores the given list itself. Changing that list later changes this object's equality and
     * hash.
     */
    public SimplePermVo(List<String> dataSource, String action) {
        this.dataSource = dataSource;
        this.action = action;
    }

    public List<String> getDataSource() {
        return dataSource;
    }

    public void setDataSource(List<String> dataSource) {
        this.dataSource = dataSource;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a subclass instance never equals a SimplePermVo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SimplePermVo that = (SimplePermVo) o;
        // Objects.equals treats two nulls as equal. So two instances with null dataSource and the
        // same action are equal, while ["db","t1"] and ["t1","db"] are not.
        return Objects.equals(dataSource, that.dataSource) && Objects.equals(action, that.action);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal instances always share a hash.
        // Editing the list while the object sits in a hash map moves its hash.
        return Objects.hash(dataSource, action);
    }

    @Override
    public String toString() {
        return "SimplePermVo{" +
                "dataSource='" + StringUtils.asString(dataSource) + '\'' +
                ", action='" + action + '\'' +
                '}';
    }
}
