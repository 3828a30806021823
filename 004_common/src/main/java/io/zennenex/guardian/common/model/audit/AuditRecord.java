package io.zennenex.guardian.common.model.audit;

/** SHELL */
public class AuditRecord {
}
