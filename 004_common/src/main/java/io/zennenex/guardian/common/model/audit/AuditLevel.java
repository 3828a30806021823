package io.zennenex.guardian.common.model.audit;

public enum AuditLevel {
    READ, // audit "get" and "check" operations
    ADD, // audit "add" operations
    UPDATE, // audit "update" operations
    DELETE, // audit "delete" operations
    CHECK, // audit "check" operation
    LOGIN,// audit user login, logout operation
    ALL, // audit all the operations
    NONE, // audit no operation
    ;

    /**
     * Case-sensitive exact name, so "all" returns null rather than ALL. Null or unknown input also
     * returns null.
     */
    public static AuditLevel getLevel(String level) {
        try {
            return valueOf(AuditLevel.class, level);
        } catch(Exception e) {
            return null;
        }
    }
}
