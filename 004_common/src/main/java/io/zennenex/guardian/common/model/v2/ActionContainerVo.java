/*
 * Ties one action name to a statement id with a negative flag. It is a mutable bean that can be
 * filled either through its setters or through its fluent Builder.
 */
package io.zennenex.guardian.common.model.v2;

public class ActionContainerVo {

    /**
     * The fields are package-private, so classes in this package can read them without the
     * getters.
     */
    long statementId;
    String action;
    boolean negative;

    /**
     * Leaves statementId at 0, action null and negative false until the setters run.
     */
    public ActionContainerVo() {
    }

    /**
     * Copies the builder's three values; any value never set arrives as 0, null or false.
     */
    public ActionContainerVo(Builder builder) {
        statementId = builder.statementId;
        action = builder.action;
        negative = builder.negative;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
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
     * Each setter returns the same builder for chaining. build() may be called repeatedly and
     * creates a new instance each time.
     */
    public static class Builder {

        private long statementId;
        private String action;
        private boolean negative;

        public Builder statementId(long statementId) {
            this.statementId = statementId;
            return this;
        }

        public Builder action(String action) {
            this.action = action;
            return this;
        }

        public Builder negative(boolean negative) {
            this.negative = negative;
            return this;
        }

        public ActionContainerVo build() {
            return new ActionContainerVo(this);
        }
    }
}
