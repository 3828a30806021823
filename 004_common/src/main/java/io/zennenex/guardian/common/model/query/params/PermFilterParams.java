/*
 * Holds the filter for a permission search: a principal, a resource and a Scope. Values are
 * collected by the nested Builder, whose chained setters each return the builder, and build()
 * passes it to the constructor that copies them. The outer class has getters but no setters, so a
 * built instance cannot be changed through its own methods.
 */
package io.zennenex.guardian.common.model.query.params;

import io.zennenex.guardian.common.model.v2.ResourceVo;

/**
 * Permission search parameters: the principal, the resource and how deep under it to search.
 */
public class PermFilterParams {

    private String principal;
    private ResourceVo resourceVo;
    private Scope scope;

    /**
     * Leaves all three fields null.
     */
    public PermFilterParams() {
    }

    /**
     * Copies the builder's current values, so later calls on the same builder do not affect this
     * instance. A null builder throws NullPointerException.
     */
    public PermFilterParams(Builder builder) {
        this.principal = builder.principal;
        this.resourceVo = builder.resourceVo;
        this.scope = builder.scope;
    }

    public String getPrincipal() {
        return principal;
    }

    public ResourceVo getResourceVo() {
        return resourceVo;
    }

    public Scope getScope() {
        return scope;
    }

    @Override
    public String toString() {
        return "PermFilterParams{" +
                "principal='" + principal + '\'' +
                ", resourceVo=" + resourceVo +
                ", scope=" + scope +
                '}';
    }

    /**
     * Fields left unset stay null. For example, new Builder().principal("u").build() yields a null
     * resourceVo and a null scope.
     */
    public static class Builder {

        private String principal;
        private ResourceVo resourceVo;
        private Scope scope;

        public Builder principal(String principal) {
            this.principal = principal;
            return this;
        }

        public Builder resourceVo(ResourceVo resourceVo) {
            this.resourceVo = resourceVo;
            return this;
        }

        public Builder scope(Scope scope) {
            this.scope = scope;
            return this;
        }

        public PermFilterParams build() {
            return new PermFilterParams(this);
        }
    }
}
