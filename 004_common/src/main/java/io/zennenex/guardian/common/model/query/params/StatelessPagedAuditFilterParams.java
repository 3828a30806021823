/*
 * An audit filter that adds a page size and a page number to the inherited criteria. Its Builder
 * extends the generic audit builder with itself as the type argument. Because of that, inherited
 * setters such as from and level and the paging setters can be chained in any order, and build()
 * returns this subclass.
 */
package io.zennenex.guardian.common.model.query.params;

public final class StatelessPagedAuditFilterParams extends AuditFilterParams {

    private int pageSize;
    private int pageNumber;

    /**
     * Base fields come from the inherited builder state. A page size or page number that was never
     * set defaults to 0.
     */
    public StatelessPagedAuditFilterParams(Builder builder) {
        super(builder);
        pageSize = builder.pageSize;
        pageNumber = builder.pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public String toString() {
        return "StatelessPagedAuditFilterParams{" +
                "from=" + getFrom() +
                ", to=" + getTo() +
                ", field=" + getField() +
                ", requestClass='" + getRequestClass() + '\'' +
                ", user='" + getUser() + '\'' +
                ", level=" + getLevel() +
                ", operation='" + getOperation() + '\'' +
                ", order=" + getOrder() +
                ", pageSize=" + pageSize +
                ", pageNumber=" + pageNumber +
                '}';
    }

    /**
     * Passing Builder as the type argument makes every inherited setter return this class, so
     * pageSize stays reachable after a call such as user("x").
     */
    public static class Builder  extends AuditFilterParams.Builder<Builder> {

        private int pageSize;
        private int pageNumber;

        public Builder pageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder pageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
            return this;
        }

        /**
         * A covariant override: calling build() on this builder yields the paged type, so callers
         * need no cast.
         */
        @Override
        public StatelessPagedAuditFilterParams build() {
            return new StatelessPagedAuditFilterParams(this);
        }
    }
}
