/*
 * Mutable holder for a list of AuditLevel values, filled either by the no-argument constructor
 * plus the setter or by the constructor that stores the given list directly.
 */
package io.zennenex.guardian.server.boot.entity.request;

import io.zennenex.guardian.common.model.audit.AuditLevel;

import java.util.List;

public class ChangeAuditLevelRequestEntity {

    private List<AuditLevel> auditLevels;

    public ChangeAuditLevelRequestEntity() {
    }

    public ChangeAuditLevelRequestEntity(List<AuditLevel> auditLevels) {
        this.auditLevels = auditLevels;
    }

    public List<AuditLevel> getAuditLevels() {
        return auditLevels;
    }

    public void setAuditLevels(List<AuditLevel> auditLevels) {
        this.auditLevels = auditLevels;
    }

    @Override
    public String toString() {
        // Prints the list through its own toString, so a null list shows as auditLevels=null.
        return "ChangeAuditLevelRequestEntity{" +
                "auditLevels=" + auditLevels +
                '}';
    }
}
