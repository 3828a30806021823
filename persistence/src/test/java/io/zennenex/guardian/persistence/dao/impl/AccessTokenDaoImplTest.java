/*
 * Runs the access token DAO against the test database. Tokens are added, read back by id, content
 * and owner, partly updated and deleted.
 */
package io.zennenex.guardian.persistence.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.zennenex.guardian.common.model.AccessTokenStatus;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.persistence.TestDb;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IAccessTokenDao;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

class AccessTokenDaoImplTest {

    private static AccessTokenVo token(String name, String owner, String content) {
        AccessTokenVo vo = new AccessTokenVo(name);
        vo.setOwner(owner);
        vo.setContent(content);
        // The pattern is stored as given and checked unchanged after the update.
        vo.setSrcPattern("10\\..*");
        vo.setStatus(AccessTokenStatus.ACTIVE);
        return vo;
    }

    @Test
    void storesUpdatesAndDeletesTokens() throws Exception {
        TestDb.migrateAndClear("access_token");
        IAccessTokenDao dao = GuardianDaoFactory.getAccessTokenDao();
        AccessTokenVo first = token("t1", "alice", "secret1-REALM");
        // addAccessToken fills in the id of the object passed in, and the lookups below use that
        // id.
        dao.addAccessToken(first);
        dao.addAccessToken(token("t2", "bob", "secret2-REALM"));

        AccessTokenVo stored = dao.getAccessTokenById(first.getId());
        assertEquals("alice", stored.getOwner());
        assertFalse(stored.isHidden());
        assertEquals(first.getId(), dao.getAccessTokenByContent("secret1-REALM").getId());
        assertEquals(1, dao.getAccessTokenByOwner("bob").size());
        // An empty owner returns both stored tokens rather than none.
        assertEquals(2, dao.getAccessTokenByOwner("").size());

        // only the fields the update carries change
        AccessTokenVo update = new AccessTokenVo();
        // Only id, status and expiry time are set on this object; every other field is left unset.
        update.setId(first.getId());
        update.setStatus(AccessTokenStatus.INACTIVE);
        update.setExpiredTime(Timestamp.valueOf("2030-01-02 03:04:05"));
        dao.updateAccessTokenById(update);
        stored = dao.getAccessTokenById(first.getId());
        assertEquals(AccessTokenStatus.INACTIVE, stored.getStatus());
        assertEquals(Timestamp.valueOf("2030-01-02 03:04:05"), stored.getExpiredTime());
        // Name and source pattern keep the values from the add, because the update object left
        // them unset.
        assertEquals("t1", stored.getName());
        assertEquals("10\\..*", stored.getSrcPattern());

        dao.deleteAccessTokenById(first.getId());
        // A deleted id reads back as null, not as an exception.
        assertNull(dao.getAccessTokenById(first.getId()));
    }
}
