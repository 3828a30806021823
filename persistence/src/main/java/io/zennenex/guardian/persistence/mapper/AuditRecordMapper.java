package io.zennenex.guardian.persistence.mapper;

import io.zennenex.guardian.common.model.audit.AuditRecord;
import io.zennenex.guardian.common.model.query.params.AuditFilterParams;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AuditRecordMapper {

    int insert(AuditRecord auditRecord);

    int count(@Param("f") AuditFilterParams filter);

    /**
     * A limit of 0 or less returns every record from the offset on.
     */
    List<AuditRecord> select(@Param("f") AuditFilterParams filter, @Param("asc") boolean ascending,
                             @Param("offset") int offset, @Param("limit") int limit);
}
