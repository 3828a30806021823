/*
 * Holds one step of a resource path as a type and value pair. equals and hashCode both cover the
 * two fields, so nodes can be compared and used as keys in hash-based sets and maps.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * One level of a resource path: a node type such as a database or a table, and its value.
 */
@ApiModel(value = "NodeVo", description = "One node of a resource path")
public class NodeVo {

    @ApiModelProperty(required = true, value = "node type")
    private String type;

    @ApiModelProperty(required = true, value = "node value")
    private String value;

    public NodeVo() {
    }

    public NodeVo(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Type and value must both match, with case.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass is used rather than instanceof, so a subclass instance never equals a plain
        // NodeVo, even with the same type and value.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NodeVo that = (NodeVo) o;
        // Objects.equals counts two nulls as equal, so two NodeVo objects from the no-arg
        // constructor are equal.
        return Objects.equals(type, that.type) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal nodes produce equal hash
        // codes.
        return Objects.hash(type, value);
    }

    @Override
    public String toString() {
        return "NodeVo{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
