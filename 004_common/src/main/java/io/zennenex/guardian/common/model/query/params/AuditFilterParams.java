/*
 * A read-only set of audit query filters, built through a fluent Builder. Each Builder setter
 * records one criterion, and build() copies them all into a new AuditFilterParams. The Builder is
 * generic in its own type, so a subclass builder inherits these setters and still gets its own
 * type back for chaining. The String overloads convert text through AuditField.getField,
 * AuditLevel.getLevel and Order.getOrder before storing it, and the enum overloads store the value
 * directly.
 */
package io.zennenex.guardian.common.model.query.params;

import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;

public class AuditFilterParams {

    /**
     * These are the query's time bounds; if they are never set on the builder, they stay 0.
     */
    private long from;
    private long to;
    private AuditField field;
    private String requestClass;
    private String user;
    private AuditLevel level;
    private String operation;
    private Order order;

    /**
     * Copies every criterion from the builder. The builder keeps its values, so one builder can
     * produce several equal instances.
     */
    public AuditFilterParams(Builder builder) {
        from = builder.from;
        to = builder.to;
        field = builder.field;
        requestClass = builder.requestClass;
        user = builder.user;
        level = builder.level;
        operation = builder.operation;
        order = builder.order;
    }

    public long getFrom() {
        return from;
    }

    public long getTo() {
        return to;
    }

    public AuditField getField() {
        return field;
    }

    public String getRequestClass() {
        return requestClass;
    }

    public String getUser() {
        return user;
    }

    public AuditLevel getLevel() {
        return level;
    }

    public String getOperation() {
        return operation;
    }

    public Order getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return "AuditFilterParams{" +
                "from=" + from +
                ", to=" + to +
                ", field=" + field +
                ", requestClass='" + requestClass + '\'' +
                ", user='" + user + '\'' +
                ", level=" + level +
                ", operation='" + operation + '\'' +
                ", order=" + order +
                '}';
    }

    /**
     * A self-typed builder: T is the concrete builder class. This lets a chain such as new
     * StatelessPagedAuditFilterParams.Builder().from(1).pageSize(10) compile, because from returns
     * the subclass builder rather than this base type.
     */
    public static class Builder<T extends Builder> {

        private long from;
        private long to;
        private AuditField field;
        private String requestClass;
        private String user;
        private AuditLevel level;
        private String operation;
        private Order order;

        public T from(long from) {
            this.from = from;
            return getThis();
        }

        public T to(long to) {
            this.to = to;
            return getThis();
        }

        /**
         * Stores whatever AuditField.getField maps this name to.
         */
        public T field(String field) {
            this.field = AuditField.getField(field);
            return getThis();
        }

        public T field(AuditField field) {
            this.field = field;
            return getThis();
        }

        public T requestClass(String requestClass) {
            this.requestClass = requestClass;
            return getThis();
        }

        public T user(String user) {
            this.user = user;
            return getThis();
        }

        /**
         * Stores whatever AuditLevel.getLevel maps this text to, overwriting any level set
         * earlier.
         */
        public T level(String level) {
            this.level = AuditLevel.getLevel(level);
            return getThis();
        }

        public T level(AuditLevel level) {
            this.level = level;
            return getThis();
        }

        public T operation(String operation) {
            this.operation = operation;
            return getThis();
        }

        /**
         * Order.getOrder ignores case and yields null for null or unknown text. So order("desc")
         * sets DESC, while order("up") clears any order set before.
         */
        public T order(String order) {
            this.order = Order.getOrder(order);
            return getThis();
        }

        public T order(Order order) {
            this.order = order;
            return getThis();
        }

        /**
         * An unchecked cast of this to T. It holds when T is the actual builder class, as it is
         * for StatelessPagedAuditFilterParams.Builder.
         */
        public T getThis() {
            return (T) this;
        }

        /**
         * Returns the base type; a subclass builder overrides this to return its own params type.
         */
        public AuditFilterParams build() {
            return new AuditFilterParams(this);
        }
    }
}
