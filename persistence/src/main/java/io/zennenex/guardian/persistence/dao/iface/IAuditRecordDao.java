package io.zennenex.guardian.persistence.dao.iface;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditRecord;
import io.zennenex.guardian.common.model.query.params.AuditFilterParams;
import io.zennenex.guardian.utils.search.SPSearchFilter;
import io.zennenex.guardian.utils.search.SPSearchResult;

/**
 * Where audit records go, named by guardian.server.audit.dao.impl.
 */
public interface IAuditRecordDao {

    void save(AuditRecord auditRecord) throws GuardianException;

    /**
     * The page of the records that meet the filter, newest first unless the filter asks for
     * ascending order.
     */
    SPSearchResult<AuditRecord> list(SPSearchFilter<AuditFilterParams> searchFilter) throws GuardianException;
}
