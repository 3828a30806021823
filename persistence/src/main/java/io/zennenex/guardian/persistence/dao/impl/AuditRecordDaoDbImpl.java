/*
 * Saves audit records to the database and pages through them with a filter, using
 * AuditRecordMapper inside BaseDao.execute. list counts the matching rows and reads one page in
 * the same session. The total and the page therefore come from one transaction, and the result
 * carries both with the page size and number.
 */
package io.zennenex.guardian.persistence.dao.impl;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditRecord;
import io.zennenex.guardian.common.model.query.params.AuditFilterParams;
import io.zennenex.guardian.common.model.query.params.Order;
import io.zennenex.guardian.persistence.dao.iface.IAuditRecordDao;
import io.zennenex.guardian.persistence.mapper.AuditRecordMapper;
import io.zennenex.guardian.persistence.util.PagingUtil;
import io.zennenex.guardian.utils.search.SPSearchFilter;
import io.zennenex.guardian.utils.search.SPSearchResult;

import java.util.List;

/**
 * Audit records in the database, where they can be searched. Chosen with
 * guardian.server.audit.dao.impl=io.zennenex.guardian.persistence.dao.impl.AuditRecordDaoDbImpl.
 */
public class AuditRecordDaoDbImpl extends BaseDao implements IAuditRecordDao {

    public AuditRecordDaoDbImpl() throws GuardianException {
    }

    @Override
    public void save(final AuditRecord auditRecord) throws GuardianException {
        execute(session -> session.getMapper(AuditRecordMapper.class).insert(auditRecord));
    }

    /**
     * A null filter takes every record.
     */
    @Override
    public SPSearchResult<AuditRecord> list(final SPSearchFilter<AuditFilterParams> searchFilter) throws GuardianException {
        // A missing filter becomes a default-built AuditFilterParams, so the mapper is never
        // handed a null filter.
        final AuditFilterParams filter = searchFilter.getFilterParams() != null
                ? searchFilter.getFilterParams() : new AuditFilterParams.Builder().build();
        final int pageSize = searchFilter.getPageSize();
        final int pageNumber = searchFilter.getPageNumber();
        return execute(session -> {
            AuditRecordMapper mapper = session.getMapper(AuditRecordMapper.class);
            // The count takes the same filter as the select but no paging, so it gives all
            // matching rows rather than the size of this page.
            int recordCount = mapper.count(filter);
            // The sort direction goes to the mapper as a boolean that is true only for Order.ASC,
            // so any other order, null included, passes false; the row offset comes from
            // PagingUtil using the page size and number.
            List<AuditRecord> body = mapper.select(filter, filter.getOrder() == Order.ASC,
                    PagingUtil.offset(pageSize, pageNumber), pageSize);
            return new SPSearchResult<>(body, recordCount, pageSize, pageNumber);
        });
    }
}
