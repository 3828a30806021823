/*
 * Fixed set of category constants for the audit model, one per area such as login, tenant, token
 * or trust.
 */
package io.zennenex.guardian.federation.common.model.audit;

public enum  AuditCategory {
    AUDIT,
    AUTHENTICATION,
    CAPTCHA,
    CLIENT,
    DELEGATION,
    LOGIN,
    OAUTH2,
    OAUTH2_CLIENT,
    PROFILE,
    TENANT,
    TENANT_ACCESS,
    TOKEN,
    TOKEN_REFRESH_TASK,
    TRUST,
    USER,
    USER_DETAIL_PROVIDER,
    LABEL
}
