/*
 * Lists the Guardian areas an audit setting can name. getField maps an exact, case-sensitive
 * constant name to its value and returns null, instead of throwing, for null or unknown names.
 */
package io.zennenex.guardian.common.model.audit;

public enum AuditField {
    ADMINISTRATION,
    USER,
    GROUP,
    ROLE,
    PERMISSION,
    QUOTA,
    SERVICE,
    TRUST_RELATION,
    GUARDIAN,
    AUDIT,
    ACCESS_TOKEN,
    SECURITY_CONTEXT,
    POLICY,
    LABEL;

    public static AuditField getField(String field) {
        try {
            return valueOf(AuditField.class, field);
        } catch(Exception e) {
            return null;
        }
    }
}
