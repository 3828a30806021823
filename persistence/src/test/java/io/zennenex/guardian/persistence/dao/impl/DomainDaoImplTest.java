/*
 * Stores a realm's domain text: a second add for the same realm replaces the first, update
 * overwrites it, and after delete the lookup returns null.
 */
package io.zennenex.guardian.persistence.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.zennenex.guardian.persistence.TestDb;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IDomainDao;

import org.junit.jupiter.api.Test;

class DomainDaoImplTest {

    @Test
    void storesDomainsByRealm() throws Exception {
        TestDb.migrateAndClear("domain");
        IDomainDao dao = GuardianDaoFactory.getDomainDao();
        dao.addDomain("B.COM", "{\"realm\":\"B.COM\"}");
        dao.addDomain("B.COM", "{\"realm\":\"B.COM\",\"servers\":[]}");
        assertEquals("{\"realm\":\"B.COM\",\"servers\":[]}", dao.getDomain("B.COM"));
        dao.updateDomain("B.COM", "{}");
        assertEquals("{}", dao.getDomain("B.COM"));
        dao.deleteDomain("B.COM");
        assertNull(dao.getDomain("B.COM"));
    }
}
