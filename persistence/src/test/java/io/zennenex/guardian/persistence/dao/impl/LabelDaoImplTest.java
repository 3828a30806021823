/*
 * Creates two labels, tags users and groups with them and removes the tags in several ways. The
 * test checks both directions of the lookup, by label and by principal.
 */
package io.zennenex.guardian.persistence.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.persistence.TestDb;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.ILabelDao;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class LabelDaoImplTest {

    @Test
    void labelsAndTagsPrincipals() throws Exception {
        TestDb.migrateAndClear("label");
        ILabelDao dao = GuardianDaoFactory.getLabelDao();
        dao.createLabel(new LabelVo("pii"));
        dao.createLabel(new LabelVo("finance"));
        LabelVo update = new LabelVo("pii");
        update.setDescription("personal data");
        // The update is matched by name and sets the description on the label created above.
        dao.updateLabel(update);
        assertEquals("personal data", dao.getLabelByName("pii").getDescription());
        assertEquals(2, dao.getAllLabels().size());

        dao.tagPrincipal(PrincipalVo.user("alice"), "pii");
        // The repeated tag is not stored twice; alice appears once in the list below.
        dao.tagPrincipal(PrincipalVo.user("alice"), "pii");
        dao.tagPrincipal(PrincipalVo.group("staff"), "pii");
        dao.tagPrincipal(PrincipalVo.user("alice"), "finance");
        // The group comes before the user in the result.
        assertEquals(Arrays.asList(PrincipalVo.group("staff"), PrincipalVo.user("alice")),
                dao.getPrincipalsByLabel("pii"));
        assertEquals(Collections.singletonList(PrincipalVo.group("staff")),
                dao.getPrincipalsByLabel(PrincipalType.GROUP, "pii"));
        assertEquals(2, dao.getLabelsByPrincipal(PrincipalType.USER, "alice").size());

        dao.untagPrincipal(PrincipalVo.user("alice"), "finance");
        assertTrue(dao.getPrincipalsByLabel("finance").isEmpty());
        // Only the user tags on pii go, so the staff group is the one principal left.
        dao.clearLabelPrincipals("pii", PrincipalType.USER);
        assertEquals(1, dao.getPrincipalsByLabel("pii").size());
        dao.tagPrincipal(PrincipalVo.user("alice"), "finance");
        // This removes every label from alice at once, including the finance tag added just above.
        dao.clearPrincipalLabels(PrincipalVo.user("alice"));
        assertTrue(dao.getLabelsByPrincipal(PrincipalType.USER, "alice").isEmpty());

        dao.deleteLabelByName("pii");
        assertFalse(dao.existLabel("pii"));
        assertNull(dao.getLabelByName("pii"));
        // Deleting the label also removed its tag on the staff group.
        assertTrue(dao.getLabelsByPrincipal(PrincipalType.GROUP, "staff").isEmpty());
    }
}
