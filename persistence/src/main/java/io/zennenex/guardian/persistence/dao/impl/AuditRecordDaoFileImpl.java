package io.zennenex.guardian.persistence.dao.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditRecord;
import io.zennenex.guardian.common.model.query.params.AuditFilterParams;
import io.zennenex.guardian.persistence.dao.iface.IAuditRecordDao;
import io.zennenex.guardian.utils.search.SPSearchFilter;
import io.zennenex.guardian.utils.search.SPSearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each audit record as one line of JSON to the logger io.zennenex.guardian.audit, which
 * the server's logging configuration sends to the audit log file. The log cannot be searched.
 */
public class AuditRecordDaoFileImpl implements IAuditRecordDao {

    static final String AUDIT_LOGGER = "io.zennenex.guardian.audit";

    private static final Logger AUDIT = LoggerFactory.getLogger(AUDIT_LOGGER);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public void save(AuditRecord auditRecord) throws GuardianException {
        try {
            AUDIT.info(MAPPER.writeValueAsString(auditRecord));
        } catch (JsonProcessingException e) {
            throw new GuardianException(61001, e);
        }
    }

    @Override
    public SPSearchResult<AuditRecord> list(SPSearchFilter<AuditFilterParams> searchFilter) throws GuardianException {
        throw new GuardianException(63001);
    }
}
