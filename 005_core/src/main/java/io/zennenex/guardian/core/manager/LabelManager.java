/*
 * Keeps labels and the tagging of users, roles and groups with those labels, checking the caller's
 * admin roles before changes and handing storage to one DAO taken from the factory when the
 * singleton is built. Public methods check their string inputs and call assertDao before the DAO
 * is used, so a DAO that failed to load shows up as a 70000 error on each call and not at class
 * load. Label-wide writes go through hasLabelRole and per-principal writes through
 * hasPrincLabelRole, both backed by AdminManager. A null session passes both checks, and the read
 * methods make no role check at all.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.ILabelDao;

import java.util.Collections;
import java.util.List;

import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class LabelManager {
    private static final Logger LOG = LoggerFactory.getLogger(LabelManager.class);
    // singleton instance
    private static final LabelManager instance = new LabelManager();
    /**
     * Stays null if the factory threw in the constructor; every DAO call is preceded by assertDao
     * for that reason.
     */
    ILabelDao labelDao;

    public static LabelManager getInstance() {
        return instance;
    }


    /**
     * Fetched while the static singleton is being built and read only by the two role checks at
     * the bottom of the class.
     */
    private AdminManager adminManager = AdminManager.getInstance();

    /**
     * A factory failure is logged and swallowed, so the class still loads and the failure surfaces
     * later through assertDao.
     */
    private LabelManager() {
        try {
            labelDao = GuardianDaoFactory.getLabelDao();
        } catch (GuardianException e) {
            LOG.error("can not create a labelDao", e);
        }
    }

    private void assertDao()
            throws GuardianException {
        if (labelDao == null) {
            throw new GuardianException(70000, new String[]{"Cannot get an label Dao"});
        }
    }

    /**
     * Needs one of the four admin roles and a non-empty name; the created label is read back by
     * name so the caller gets what the DAO stored, not the object passed in.
     */
    public LabelVo createLabel(Session session, LabelVo labelVo) throws GuardianException {
        if (hasLabelRole(session)) {
            if (StringUtils.isEmpty(labelVo.getName())) {
                throw new GuardianException(55006, new String[]{"name"});
            } else {
                assertDao();
                labelDao.createLabel(labelVo);
                return labelDao.getLabelByName(labelVo.getName());
            }
        } else {
            throw new GuardianException(403, new String[]{"create labels"});
        }
    }

    /**
     * The session is not consulted: any caller may list every label.
     */
    public List<LabelVo> getAllLabels(Session session) throws GuardianException {
        assertDao();
        return labelDao.getAllLabels();
    }

    /**
     * Only the name is checked; what comes back for an unknown name is up to the DAO.
     */
    public LabelVo getLabelByName(Session session, String name) throws GuardianException {
        if (StringUtils.isEmpty(name)) {
            throw new GuardianException(55006, new String[]{"name"});
        } else {
            assertDao();
            return labelDao.getLabelByName(name);
        }
    }

    public void deleteLabelByName(Session session, String name) throws GuardianException {
        if (hasLabelRole(session)) {
            if (StringUtils.isEmpty(name)) {
                throw new GuardianException(55006, new String[]{"name"});
            } else {
                assertDao();
                labelDao.deleteLabelByName(name);
            }
        } else {
            throw new GuardianException(403, new String[]{"delete label"});
        }
    }

    /**
     * The name is the lookup key, so a label missing under that name gives 70300 before any write,
     * and the result is re-read by the same name after the update.
     */
    public LabelVo updateLabel(Session session, LabelVo labelVo) throws GuardianException {
        if (hasLabelRole(session)) {
            assertDao();
            if (StringUtils.isEmpty(labelVo.getName())) {
                throw new GuardianException(55006, new String[]{"name"});
            } else {
                LabelVo originLabelVo = labelDao.getLabelByName(labelVo.getName());
                if (originLabelVo == null) {
                    throw new GuardianException(70300, new String[]{labelVo.getName()});
                }
                labelDao.updateLabel(labelVo);
                LabelVo updateLabelVo = labelDao.getLabelByName(labelVo.getName());
                return updateLabelVo;
            }
        } else {
            throw new GuardianException(403, new String[]{"update labels"});
        }
    }

    /**
     * Checks run in a fixed order: principal present, label, principal type, DAO, caller rights,
     * then label existence (70300 if absent), so a bad input is reported before any rights lookup.
     */
    public void tagPrincipal(Session session, PrincipalVo principalVo, String label) throws GuardianException {
        if (principalVo != null && !StringUtils.isEmpty(principalVo.getPrincipal())) {
            if (StringUtils.isEmpty(label)) {
                throw new GuardianException(55006, new String[]{"label"});
            } else if (principalVo.getPrincipalType() == null) {
                throw new GuardianException(55006, new String[]{"principalType"});
            } else {
                assertDao();
                if (hasPrincLabelRole(session, principalVo)) {
                    if (labelDao.existLabel(label)) {
                        labelDao.tagPrincipal(principalVo, label);
                    } else {
                        throw new GuardianException(70300, new String[]{label});
                    }
                } else {
                    throw new GuardianException(403, new String[]{"tag principal"});
                }
            }
        } else {
            throw new GuardianException(55006, new String[]{"principal"});
        }
    }

    /**
     * The type string is matched ignoring case, so "group" or "GROUP" both query
     * PrincipalType.GROUP; any other non-empty value gives 70301.
     */
    public List<PrincipalVo> getPrincipalsByLabel(Session session, String principalType, String label) throws GuardianException {
        if (StringUtils.isEmpty(label)) {
            throw new GuardianException(55006, new String[]{"label"});
        } else if (StringUtils.isEmpty(principalType)) {
            throw new GuardianException(55006, new String[]{"principalType"});
        } else {
            assertDao();
            if (principalType.equalsIgnoreCase("USER")) {
                return labelDao.getPrincipalsByLabel(PrincipalType.USER, label);
            } else if (principalType.equalsIgnoreCase("ROLE")) {
                return labelDao.getPrincipalsByLabel(PrincipalType.ROLE, label);
            } else if (principalType.equalsIgnoreCase("GROUP")) {
                return labelDao.getPrincipalsByLabel(PrincipalType.GROUP, label);
            } else {
                throw new GuardianException(70301, new String[]{"principalType"});
            }
        }
    }

    /**
     * Same lookup without a type filter, so principals of every type carrying the label come back
     * together.
     */
    public List<PrincipalVo> getPrincipalsByLabel(Session session, String label) throws GuardianException {
        if (StringUtils.isEmpty(label)) {
            throw new GuardianException(55006, new String[]{"label"});
        } else {
            assertDao();
            return labelDao.getPrincipalsByLabel(label);
        }
    }

    /**
     * An empty type clears every principal from the label; otherwise Enum.valueOf is
     * case-sensitive, so "USER" works while "user" ends in 55008, unlike the case-free matching in
     * the lookups.
     */
    public void clearLabelPrincipals(Session session, String label, String principalType) throws GuardianException {
        if (hasLabelRole(session)) {
            assertDao();
            if (StringUtils.isEmpty(principalType)) {
                labelDao.clearLabelPrincipals(label);
            } else {
                try {
                    PrincipalType type = Enum.valueOf(PrincipalType.class, principalType);
                    labelDao.clearLabelPrincipals(label, type);
                } catch (IllegalArgumentException e) {
                    throw new GuardianException(55008, e, new String[]{principalType, "principalType"});
                }
            }
        } else {
            throw new GuardianException(403, new String[]{"clear label principals"});
        }
    }

    /**
     * Reverse of getPrincipalsByLabel: the same case-free type mapping, returning the labels one
     * principal carries.
     */
    public List<LabelVo> getLabelByPrincipal(Session session, String principalType, String principal) throws GuardianException {
        if (StringUtils.isEmpty(principalType)) {
            throw new GuardianException(55006, new String[]{"principalType"});
        } else if (StringUtils.isEmpty(principal)) {
            throw new GuardianException(55006, new String[]{"principal"});
        } else {
            assertDao();
            if (principalType.equalsIgnoreCase("USER")) {
                return labelDao.getLabelsByPrincipal(PrincipalType.USER, principal);
            } else if (principalType.equalsIgnoreCase("ROLE")) {
                return labelDao.getLabelsByPrincipal(PrincipalType.ROLE, principal);
            } else if (principalType.equalsIgnoreCase("GROUP")) {
                return labelDao.getLabelsByPrincipal(PrincipalType.GROUP, principal);
            } else {
                throw new GuardianException(70301, new String[]{"principalType"});
            }
        }
    }

    /**
     * Same checks as tagPrincipal except that the label is not looked up first, so untagging a
     * label that does not exist goes straight to the DAO.
     */
    public void untagPrincipal(Session session, PrincipalVo principalVo, String label) throws GuardianException {
        if (principalVo != null && !StringUtils.isEmpty(principalVo.getPrincipal())) {
            if (StringUtils.isEmpty(label)) {
                throw new GuardianException(55006, new String[]{"label"});
            } else if (principalVo.getPrincipalType() == null) {
                throw new GuardianException(55006, new String[]{"principalType"});
            } else {
                assertDao();
                if (hasPrincLabelRole(session, principalVo)) {
                    labelDao.untagPrincipal(principalVo, label);
                } else {
                    throw new GuardianException(403, new String[]{"untag principal"});
                }
            }
        } else {
            throw new GuardianException(55006, new String[]{"principal"});
        }
    }

    /**
     * Removes all labels from one principal; the rights needed depend on the principal's type, as
     * in tagPrincipal.
     */
    public void clearPrincipalLabels(Session session, PrincipalVo principalVo) throws GuardianException {
        if (principalVo != null && !StringUtils.isEmpty(principalVo.getPrincipal())) {
            if (principalVo.getPrincipalType() == null) {
                throw new GuardianException(55006, new String[]{"principalType"});
            } else {
                assertDao();
                if (hasPrincLabelRole(session, principalVo)) {
                    labelDao.clearPrincipalLabels(principalVo);
                } else {
                    throw new GuardianException(403, new String[]{"clear principal labels"});
                }
            }
        } else {
            throw new GuardianException(55006, new String[]{"principal"});
        }
    }

    /**
     * The roles are tried in order and the first match stops the chain, so a super-admin costs one
     * hasRole call and a non-admin four.
     */
    private boolean hasLabelRole(Session session) throws GuardianException {
        if (session == null) {
            return true;
        } else {
            return this.adminManager.hasRole(session, null, Collections.singletonList("super-admin")) || this.adminManager.hasRole(session, null, Collections.singletonList("user-admin")) || this.adminManager.hasRole(session, null, Collections.singletonList("role-admin")) || this.adminManager.hasRole(session, null, Collections.singletonList("group-admin"));
        }
    }

    /**
     * super-admin may act on any principal; the other roles only on their own type, e.g. a
     * role-admin tagging a USER principal gets false and so a 403. The principal type is known
     * non-null here because every caller checks it first.
     */
    private boolean hasPrincLabelRole(Session session, PrincipalVo principalVo) throws GuardianException {
        if (session == null) {
            return true;
        } else {
            return this.adminManager.hasRole(session, null, Collections.singletonList("super-admin")) || (principalVo.getPrincipalType().equals(PrincipalType.USER) && this.adminManager.hasRole(session, null, Collections.singletonList("user-admin"))) || (principalVo.getPrincipalType().equals(PrincipalType.ROLE) && this.adminManager.hasRole(session, null, Collections.singletonList("role-admin"))) || (principalVo.getPrincipalType().equals(PrincipalType.GROUP) && this.adminManager.hasRole(session, null, Collections.singletonList("group-admin")));
        }
    }
}
