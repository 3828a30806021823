/*
 * Checks, without a server, the plug-in's static helpers: privilege-name lookup with its errors,
 * the ALL privilege set per object type, the mapping of Hive objects and scheduler queues to
 * data-source paths and back, and space quota parsing and formatting.
 */
package io.zennenex.guardian.plugins.inceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.inceptor.scheduler.PrivilegedEntity;

import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HivePrivilegeObject.HivePrivilegeObjectType;
import org.junit.jupiter.api.Test;

/**
 * The rules the plug-in's checks rest on that need no server: privilege names, the data sources
 * objects map to, and space quotas.
 */
class PrivilegeRulesTest {

    @Test
    void privilegeNamesResolveIgnoringCase() throws HiveAuthzPluginException {
        // The lowercase name resolves to the same enum constant, so the lookup ignores case.
        assertSame(GuardianSQLPrivilegeType.CREATE_APP, GuardianSQLPrivilegeType.getRequirePrivilege("create_app"));
        // A null name fails with a message that carries code 20401, and an unknown name fails with
        // a message that repeats the name.
        assertTrue(assertThrows(HiveAuthzPluginException.class, () -> GuardianSQLPrivilegeType.getRequirePrivilege(null))
                .getMessage().contains("20401"));
        assertTrue(assertThrows(HiveAuthzPluginException.class, () -> GuardianSQLPrivilegeType.getRequirePrivilege("drop"))
                .getMessage().contains("drop"));
    }

    @Test
    void allPrivilegesDependOnObjectType() throws HiveAuthzPluginException {
        assertSame(GuardianSQLPrivilegeType.ALL_ON_DATABASE, GuardianSQLPrivilegeType.getAllPrivileges(HivePrivilegeObjectType.DATABASE));
        // FUNCTION has no ALL set, and the error names the type.
        assertTrue(assertThrows(HiveAuthzPluginException.class,
                () -> GuardianSQLPrivilegeType.getAllPrivileges(HivePrivilegeObjectType.FUNCTION)).getMessage().contains("FUNCTION"));
    }

    @Test
    void objectsMapToLowerCaseDataSources() {
        // A database maps under TABLE_OR_VIEW with its name lowercased, so "Sales" becomes
        // "sales"; the table name "Orders" below is lowercased the same way.
        assertEquals(Arrays.asList("TABLE_OR_VIEW", "sales"),
                InceptorPermUtil.convert(new HivePrivilegeObject(HivePrivilegeObjectType.DATABASE, "Sales", null)));
        // a column is checked on its table
        assertEquals(Arrays.asList("TABLE_OR_VIEW", "sales", "orders"), InceptorPermUtil.convert(
                new HivePrivilegeObject(HivePrivilegeObjectType.COLUMN, "sales", "Orders", Collections.singletonList("id"))));
        // A stream job maps under APPLICATION as app, then job.
        assertEquals(Arrays.asList("APPLICATION", "app", "job"),
                InceptorPermUtil.convert(new HivePrivilegeObject(HivePrivilegeObjectType.STREAMJOB, "app", "job")));
        // The wildcard database "*" collapses to the single segment GLOBAL.
        assertEquals(Collections.singletonList("GLOBAL"), InceptorPermUtil.convertDatabase("*"));
        // The dotted queue name is split at each dot into path segments after QUEUE.
        assertEquals(Arrays.asList("QUEUE", "root", "etl"),
                InceptorPermUtil.convert(new PrivilegedEntity(PrivilegedEntity.EntityType.QUEUE, "root.etl")));
    }

    @Test
    void dataSourceLengthDecidesObjectType() throws Exception {
        // Two segments give a DATABASE object. Three give TABLE_OR_VIEW whatever the first segment
        // says, even FUNCTION, with the last segment as the object name.
        HivePrivilegeObject db = InceptorPermUtil.convertFromDataSource(Arrays.asList("TABLE_OR_VIEW", "sales"));
        assertEquals(HivePrivilegeObjectType.DATABASE, db.getType());
        HivePrivilegeObject table = InceptorPermUtil.convertFromDataSource(Arrays.asList("FUNCTION", "sales", "f"));
        assertEquals(HivePrivilegeObjectType.TABLE_OR_VIEW, table.getType());
        assertEquals("f", table.getObjectName());
    }

    @Test
    void spaceQuotasConvertInPowersOf1024() {
        // 100K is 100 × 1024 = 102400. 3.14t is 3.14 × 1024⁴ = 3452466511216.64, and the fraction
        // is dropped rather than rounded. The lowercase suffix is accepted.
        assertEquals(102400L, GuardianAuthorizer.spaceQuotaToLong("100K"));
        assertEquals(3452466511216L, GuardianAuthorizer.spaceQuotaToLong("3.14t"));
        // 1536 / 1024 = 1.5 gives "1.5 KB". Below 1024 the value stays in bytes, still with one
        // decimal, as in "999.0 B".
        assertEquals("1.5 KB", GuardianAuthorizer.spaceQuotaToString(1536));
        assertEquals("999.0 B", GuardianAuthorizer.spaceQuotaToString(999));
    }
}
