/*
 * A sort direction that getOrder parses from text without regard to case.
 */
package io.zennenex.guardian.common.model.query.params;

public enum Order {
    ASC,
    DESC;

    public static Order getOrder(String order) {
        if (order == null) {
            return null;
        }
        // toUpperCase lets "asc" match ASC; valueOf throws for other names, and the catch turns
        // that into null.
        try {
            return Order.valueOf(order.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }
}
