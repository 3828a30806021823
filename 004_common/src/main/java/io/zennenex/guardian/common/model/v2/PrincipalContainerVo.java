/*
 * Binds one principal name to a statement id with a negative flag. It can be built through the
 * nested Builder or filled through its setters.
 */
package io.zennenex.guardian.common.model.v2;

public class PrincipalContainerVo {

    /**
     * The fields are package-private, so same-package code can read them directly.
     */
    long statementId;
    String name;
    boolean negative;

    /**
     * Leaves statementId at 0, name null and negative false.
     */
    public PrincipalContainerVo() {

    }

    /**
     * Takes all three values from the builder; any value never set arrives as 0, null or false.
     */
    public PrincipalContainerVo(Builder builder) {
        statementId = builder.statementId;
        name = builder.name;
        negative = builder.negative;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isNegative() {
        return negative;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    public long getStatementId() {
        return statementId;
    }

    public void setStatementId(long statementId) {
        this.statementId = statementId;
    }

    /**
     * Each setter returns this builder for chaining. Each call to build() creates a new instance
     * from the values set so far.
     */
    public static class Builder {

        private long statementId;
        private String name;
        private boolean negative;

        public Builder statementId(long statementId) {
            this.statementId = statementId;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder negative(boolean negative) {
            this.negative = negative;
            return this;
        }

        public PrincipalContainerVo build() {
            return new PrincipalContainerVo(this);
        }
    }
}
