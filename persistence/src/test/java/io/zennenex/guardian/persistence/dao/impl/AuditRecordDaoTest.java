/*
 * Saves five audit records in the database-backed DAO and searches them with filters, ordering and
 * paging. A second test checks that the factory's default audit DAO is the file-backed one and
 * that listing through it fails with return code 63001.
 */
package io.zennenex.guardian.persistence.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.audit.AuditRecord;
import io.zennenex.guardian.common.model.query.params.AuditFilterParams;
import io.zennenex.guardian.persistence.TestDb;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.utils.search.SPSearchFilter;
import io.zennenex.guardian.utils.search.SPSearchResult;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AuditRecordDaoTest {

    @Test
    void searchesStoredRecordsPageByPage() throws Exception {
        TestDb.migrateAndClear("audit_record");
        AuditRecordDaoDbImpl dao = new AuditRecordDaoDbImpl();
        // Timestamps run 1000 to 5000; even i goes to bob, so alice owns 1000, 3000 and 5000 and
        // bob owns 2000 and 4000.
        for (int i = 1; i <= 5; i++) {
            dao.save(new AuditRecord.AuditRecordBuilder().timestamp(i * 1000L).field(AuditField.USER)
                    .user(i % 2 == 0 ? "bob" : "alice").level(AuditLevel.ADD).operation("add user u" + i)
                    .statusCode(200).build());
        }

        // With both numbers 2, the newest-first list 5000, 4000, 3000, 2000, 1000 yields the
        // second pair, 3000 and 2000, while the record count still covers all 5.
        SPSearchResult<AuditRecord> page = dao.list(new SPSearchFilter<AuditFilterParams>(
                new AuditFilterParams.Builder().level(AuditLevel.ALL).build(), 2, 2));
        assertEquals(5, page.getRecordCount());
        assertEquals(Arrays.asList(3000L, 2000L), times(page.getBody()));

        // With 0 and 0 every match is returned; alice's records from 2000 in ascending order leave
        // 3000 and 5000.
        page = dao.list(new SPSearchFilter<AuditFilterParams>(
                new AuditFilterParams.Builder().user("alice").from(2000L).order("ASC").build(), 0, 0));
        assertEquals(Arrays.asList(3000L, 5000L), times(page.getBody()));
        // The operation filter matches on part of the text: "user u4" finds "add user u4".
        page = dao.list(new SPSearchFilter<AuditFilterParams>(
                new AuditFilterParams.Builder().operation("user u4").build(), 0, 0));
        assertEquals(Arrays.asList(4000L), times(page.getBody()));
    }

    @Test
    void theDefaultLogFileCannotBeSearched() throws Exception {
        assertInstanceOf(AuditRecordDaoFileImpl.class, GuardianDaoFactory.getAuditRecordDao());
        GuardianException e = assertThrows(GuardianException.class,
                () -> GuardianDaoFactory.getAuditRecordDao().list(new SPSearchFilter<AuditFilterParams>(null, 0, 0)));
        assertEquals(63001, e.getReturnCode());
    }

    private static List<Long> times(List<AuditRecord> records) {
        return records.stream().map(AuditRecord::getTimestamp).collect(Collectors.toList());
    }
}
