/*
 * Links a ResourceVo to a statement id with two flags, heritable and negative, in a mutable bean
 * that has a fluent Builder. The ResourceVo is held by reference, not copied, so changes made to
 * it through its own setters show through this container.
 */
package io.zennenex.guardian.common.model.v2;

public class ResourceContainerVo {

    /**
     * The fields are package-private, so same-package code can read them directly.
     */
    long statementId;
    ResourceVo resourceVo;
    boolean heritable;
    boolean negative;

    /**
     * Leaves statementId at 0, resourceVo null and both flags false.
     */
    public ResourceContainerVo() {
    }

    /**
     * Copies the builder's four values; flags never set stay false and statementId stays 0.
     */
    public ResourceContainerVo(Builder builder) {
        statementId = builder.statementId;
        resourceVo = builder.resourceVo;
        heritable = builder.heritable;
        negative = builder.negative;
    }

    public boolean isHeritable() {
        return heritable;
    }

    public void setHeritable(boolean heritable) {
        this.heritable = heritable;
    }

    public boolean isNegative() {
        return negative;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    public ResourceVo getResourceVo() {
        return resourceVo;
    }

    public void setResourceVo(ResourceVo resourceVo) {
        this.resourceVo = resourceVo;
    }

    public long getStatementId() {
        return statementId;
    }

    public void setStatementId(long statementId) {
        this.statementId = statementId;
    }

    /**
     * Mirrors the bean's four fields. Each call to build() creates a new container, and every
     * container built from the same builder shares the one ResourceVo reference.
     */
    public static class Builder {

        private long statementId;
        private ResourceVo resourceVo;
        private boolean heritable;
        private boolean negative;

        public Builder statementId(long statementId) {
            this.statementId = statementId;
            return this;
        }

        /**
         * The ResourceVo is kept by reference, not copied.
         */
        public Builder resourceVo(ResourceVo resourceVo) {
            this.resourceVo = resourceVo;
            return this;
        }

        public Builder heritable(boolean heritable) {
            this.heritable = heritable;
            return this;
        }

        public Builder negative(boolean negative) {
            this.negative = negative;
            return this;
        }

        public ResourceContainerVo build() {
            return new ResourceContainerVo(this);
        }
    }
}
