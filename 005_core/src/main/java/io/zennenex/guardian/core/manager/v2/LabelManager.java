/*
 * Manages labels and the links between labels and principals (users, roles and groups). All label
 * storage goes through the label DAO; the user, role and group DAOs are used only to confirm that
 * a principal exists before it is tagged. Write operations pass one of two permission checks.
 * Label-wide changes use hasLabelRole, which accepts any of four admin roles. Changes to a single
 * principal use hasPrincLabelRole, which needs super-admin or the admin role that matches the
 * principal's type. A null session passes both checks, and the read methods take no session at
 * all. Failures are raised as GuardianException with a numeric code and message arguments.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.model.v2.UserVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.persistence.dao.iface.IGroupDao;
import io.zennenex.guardian.persistence.dao.iface.ILabelDao;
import io.zennenex.guardian.persistence.dao.iface.IRoleDao;
import io.zennenex.guardian.persistence.dao.iface.IUserDao;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Registered under the bean name labelManagerV2, with its four DAOs supplied through the sole
 * constructor.
 */
@Component("labelManagerV2")
public class LabelManager {
    /**
     * Every label read and write goes through labelDao; the three DAOs below are read only by
     * assertPrincipalExists.
     */
    private ILabelDao labelDao;
    private IUserDao userDao;
    private IGroupDao groupDao;
    private IRoleDao roleDao;

    public LabelManager(ILabelDao labelDao, IUserDao userDao, IGroupDao groupDao, IRoleDao roleDao) {
        this.labelDao = labelDao;
        this.userDao = userDao;
        this.groupDao = groupDao;
        this.roleDao = roleDao;
    }

    /**
     * Create label
     *
     * @param sessionVo sessionVo
     * @param labelVo   labelVo
     *
     * @return LabelVo
     *
     * @throws GuardianException
     */
    public LabelVo createLabel(SessionVo sessionVo, LabelVo labelVo) throws GuardianException {
        // Permission is checked before the name, so a caller without a label role gets code 403
        // even when the name is empty.
        if (hasLabelRole(sessionVo)) {
            if (StringUtils.isEmpty(labelVo.getName())) {
                throw new GuardianException(55006, new String[]{"name"});
            }
            // The label is read back by name after creation instead of returning the argument, so
            // the result carries whatever the DAO stored under that name.
            labelDao.createLabel(labelVo);
            return this.labelDao.getLabelByName(labelVo.getName());
        } else {
            throw new GuardianException(403, new String[]{"create labels"});
        }
    }

    /**
     * Get all labels
     *
     * @return List<LabelVo>
     *
     * @throws GuardianException
     */
    public List<LabelVo> getAllLabels() throws GuardianException {
        // No session or permission is needed to list labels.
        return labelDao.getAllLabels();
    }

    /**
     * Get label by name
     *
     * @param name the label name
     *
     * @return LabelVo
     *
     * @throws GuardianException
     */
    public LabelVo getLabelByName(String name) throws GuardianException {
        if (StringUtils.isEmpty(name)) {
            throw new GuardianException(55006, new String[]{"name"});
        }
        return labelDao.getLabelByName(name);
    }

    /**
     * Delete label by name
     *
     * @param sessionVo sessionVo
     * @param name      the label name
     *
     * @throws GuardianException
     */
    public void deleteLabelByName(SessionVo sessionVo, String name) throws GuardianException {
        // Same order as creation: the permission check comes first, then the name check.
        if (hasLabelRole(sessionVo)) {
            if (StringUtils.isEmpty(name)) {
                throw new GuardianException(55006, new String[]{"name"});
            }
            labelDao.deleteLabelByName(name);
        } else {
            throw new GuardianException(403, new String[]{"delete label"});
        }
    }

    /**
     * Update label
     *
     * @param sessionVo sessionVo
     * @param labelVo   labelVo
     *
     * @return LabelVo
     *
     * @throws GuardianException
     */
    public LabelVo updateLabel(SessionVo sessionVo, LabelVo labelVo) throws GuardianException {
        if (hasLabelRole(sessionVo)) {
            if (StringUtils.isEmpty(labelVo.getName())) {
                throw new GuardianException(55006, new String[]{"name"});
            }
            // The name is the lookup key, so a label is updated in place by name. A name with no
            // stored label fails with code 70300 before any write.
            LabelVo originLabelVo = labelDao.getLabelByName(labelVo.getName());
            if (originLabelVo == null) {
                throw new GuardianException(70300, new String[]{labelVo.getName()});
            }
            labelDao.updateLabel(labelVo);
            // As in createLabel, the stored label is read back so the result reflects the DAO's
            // view after the update.
            return this.labelDao.getLabelByName(labelVo.getName());
        } else {
            throw new GuardianException(403, new String[]{"update labels"});
        }
    }

    /**
     * Add a label to principal
     *
     * @param sessionVo     sessionVo
     * @param principalVo   principalVo
     * @param label         the label name
     *
     * @throws GuardianException
     */
    public void tagPrincipal(SessionVo sessionVo, PrincipalVo principalVo, String label) throws GuardianException {
        // The three input checks run before the permission check because hasPrincLabelRole reads
        // the principal type, and would fail on a null type unless the caller holds super-admin.
        if (principalVo == null || StringUtils.isEmpty(principalVo.getPrincipal())) {
            throw new GuardianException(55006, new String[]{"principal"});
        }
        if (StringUtils.isEmpty(label)) {
            throw new GuardianException(55006, new String[]{"label"});
        }
        if (principalVo.getPrincipalType() == null) {
            throw new GuardianException(55006, new String[]{"principalType"});
        }
        // For example, a session whose only admin role is role-admin may tag a ROLE principal but
        // gets code 403 for a USER principal.
        if (hasPrincLabelRole(sessionVo, principalVo)) {
            // The label must exist (otherwise code 70300), and then the principal must exist in
            // the DAO for its type; only after both checks is the link written.
            if (labelDao.existLabel(label)) {
                assertPrincipalExists(principalVo);
                labelDao.tagPrincipal(principalVo, label);
            } else {
                throw new GuardianException(70300, new String[]{label});
            }
        } else {
            throw new GuardianException(403, new String[]{"tag principal"});
        }
    }

    /**
     * Get principals by label
     *
     * @param principalType the principal type
     * @param label         the label
     *
     * @return List<PrincipalVo>
     *
     * @throws GuardianException
     */
    public List<PrincipalVo> getPrincipalsByLabel(String principalType, String label) throws GuardianException {
        if (StringUtils.isEmpty(label)) {
            throw new GuardianException(55006, new String[]{"label"});
        }
        if (StringUtils.isEmpty(principalType)) {
            throw new GuardianException(55006, new String[]{"principalType"});
        }
        // The type string is matched case-insensitively, so "user", "User" and "USER" all select
        // PrincipalType.USER; any other value gives code 70301.
        if (principalType.equalsIgnoreCase(PrincipalType.USER.name())) {
            return labelDao.getPrincipalsByLabel(PrincipalType.USER, label);
        } else if (principalType.equalsIgnoreCase(PrincipalType.ROLE.name())) {
            return labelDao.getPrincipalsByLabel(PrincipalType.ROLE, label);
        } else if (principalType.equalsIgnoreCase(PrincipalType.GROUP.name())) {
            return labelDao.getPrincipalsByLabel(PrincipalType.GROUP, label);
        } else {
            throw new GuardianException(70301, new String[]{"principalType"});
        }
    }

    /**
     * Get all principals by label
     *
     * @param label         the label
     *
     * @return List<PrincipalVo>
     *
     * @throws GuardianException
     */
    public List<PrincipalVo> getPrincipalsByLabel(String label) throws GuardianException {
        if (StringUtils.isEmpty(label)) {
            throw new GuardianException(55006, new String[]{"label"});
        }
        // Returns the principals of every type that carry the label.
        return labelDao.getPrincipalsByLabel(label);
    }

    /**
     * Clear principals that tagged with label
     *
     * @param sessionVo      sessionVo
     * @param label          the label name
     * @param principalType  the principal type: USER, ROLE, GROUP
     *
     * @throws GuardianException
     */
    public void clearLabelPrincipals(SessionVo sessionVo, String label, String principalType) throws GuardianException {
        // Clearing a label from its principals is a label-wide change, so it uses the broader
        // hasLabelRole check rather than the per-type rule.
        if (hasLabelRole(sessionVo)) {
            if (StringUtils.isEmpty(principalType)) {
                // An empty or null type removes the label from principals of every type.
                labelDao.clearLabelPrincipals(label);
            } else {
                try {
                    // Unlike the lookups, Enum.valueOf is case-sensitive: "GROUP" selects
                    // PrincipalType.GROUP, while "group" throws IllegalArgumentException, which is
                    // rethrown as code 55008 with the value and the field name.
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
     * Get labels by principal
     *
     * @param principalType principal type
     * @param principal     principal
     *
     * @return List<LabelVo>
     *
     * @throws GuardianException
     */
    public List<LabelVo> getLabelByPrincipal(String principalType, String principal) throws GuardianException {
        if (StringUtils.isEmpty(principalType)) {
            throw new GuardianException(55006, new String[]{"principalType"});
        }
        if (StringUtils.isEmpty(principal)) {
            throw new GuardianException(55006, new String[]{"principal"});
        }
        // Uses the same case-insensitive dispatch as getPrincipalsByLabel, but returns the labels
        // attached to one named principal.
        if (principalType.equalsIgnoreCase(PrincipalType.USER.name())) {
            return labelDao.getLabelsByPrincipal(PrincipalType.USER, principal);
        } else if (principalType.equalsIgnoreCase(PrincipalType.ROLE.name())) {
            return labelDao.getLabelsByPrincipal(PrincipalType.ROLE, principal);
        } else if (principalType.equalsIgnoreCase(PrincipalType.GROUP.name())) {
            return labelDao.getLabelsByPrincipal(PrincipalType.GROUP, principal);
        } else {
            throw new GuardianException(70301, new String[]{"principalType"});
        }
    }

    /**
     * Remove a label from principal
     *
     * @param sessionVo     sessionVo
     * @param principalVo   principalVo
     * @param label         the label name
     *
     * @throws GuardianException
     */
    public void untagPrincipal(SessionVo sessionVo, PrincipalVo principalVo, String label) throws GuardianException {
        if (principalVo == null || StringUtils.isEmpty(principalVo.getPrincipal())) {
            throw new GuardianException(55006, new String[]{"principal"});
        }
        if (StringUtils.isEmpty(label)) {
            throw new GuardianException(55006, new String[]{"label"});
        }
        if (principalVo.getPrincipalType() == null) {
            throw new GuardianException(55006, new String[]{"principalType"});
        }
        // Uses the same per-type permission rule as tagPrincipal, so a user-admin may untag users
        // but not roles or groups.
        if (hasPrincLabelRole(sessionVo, principalVo)) {
            labelDao.untagPrincipal(principalVo, label);
        } else {
            throw new GuardianException(403, new String[]{"untag principal"});
        }
    }

    /**
     * Clear labels from principal
     *
     * @param sessionVo sessionVo
     * @param principalVo   principalVo
     *
     * @throws GuardianException
     */
    public void clearPrincipalLabels(SessionVo sessionVo, PrincipalVo principalVo) throws GuardianException {
        if (principalVo == null || StringUtils.isEmpty(principalVo.getPrincipal())) {
            throw new GuardianException(55006, new String[]{"principal"});
        }
        if (principalVo.getPrincipalType() == null) {
            throw new GuardianException(55006, new String[]{"principalType"});
        }
        if (hasPrincLabelRole(sessionVo, principalVo)) {
            // Removes every label from this one principal. It needs super-admin or the admin role
            // that matches the principal's type.
            labelDao.clearPrincipalLabels(principalVo);
        } else {
            throw new GuardianException(403, new String[]{"clear principal labels"});
        }
    }

    /**
     * Passes for any of super-admin, role-admin, group-admin or user-admin, whichever principal
     * type is later affected. It refuses a session without a user, and a user whose admin role
     * list is null.
     */
    private boolean hasLabelRole(SessionVo sessionVo) {
        // sessionVo is empty, directly return permission ok
        if (sessionVo == null) {
            return true;
        }
        UserVo userVo = sessionVo.getUserVo();
        if (userVo != null) {
            List<String> adminRoles = userVo.getAdminRoles();
            // Example: a user with admin roles ["group-admin"] may create, update or delete any
            // label and clear its principals.
            return adminRoles != null && (adminRoles.contains("super-admin")
                    || adminRoles.contains("role-admin")
                    || adminRoles.contains("group-admin")
                    || adminRoles.contains("user-admin"));
        } else {
            return false;
        }
    }

    /**
     * super-admin passes for any principal. Otherwise the admin role must match the type, so
     * group-admin passes only for GROUP. Every caller has already rejected a null type, since this
     * method reads the type whenever super-admin is absent.
     */
    private boolean hasPrincLabelRole(SessionVo sessionVo, PrincipalVo principalVo) {
        // sessionVo is empty, directly return permission ok
        if (sessionVo == null) {
            return true;
        }
        UserVo userVo = sessionVo.getUserVo();
        if (userVo != null) {
            List<String> adminRoles = userVo.getAdminRoles();
            // A null admin role list short-circuits to false before any type is read.
            return adminRoles != null && (adminRoles.contains("super-admin")
                    || (principalVo.getPrincipalType().equals(PrincipalType.USER) && adminRoles.contains("user-admin"))
                    || (principalVo.getPrincipalType().equals(PrincipalType.ROLE) && adminRoles.contains("role-admin"))
                    || (principalVo.getPrincipalType().equals(PrincipalType.GROUP) && adminRoles.contains("group-admin")));
        } else {
            return false;
        }
    }

    /**
     * Looks the principal up by name in the DAO for its type. A null id means not found and throws
     * a type-specific code naming the principal: 1005 for users, 5006 for roles and 10307 for
     * groups.
     */
    private void assertPrincipalExists(PrincipalVo principalVo) throws GuardianException {
        String principal = principalVo.getPrincipal();
        switch (principalVo.getPrincipalType()) {
            case USER:
                // Users are looked up through getRegularUserId, so only principals for which that
                // method returns an id count as existing.
                if (userDao.getRegularUserId(principal) == null) {
                    throw new GuardianException(1005, new String[]{principal});
                }
                break;
            case ROLE:
                if (roleDao.getRoleId(principal) == null) {
                    throw new GuardianException(5006, new String[]{principal});
                }
                break;
            case GROUP:
                if (groupDao.getGroupId(principal) == null) {
                    throw new GuardianException(10307, new String[]{principal});
                }
                break;
            // Any other PrincipalType value is accepted without a lookup.
            default:
                break;
        }
    }
}
