/*
 * Manages user accounts in a Fortress-backed LDAP directory and, when the configured directory
 * type is OpenLDAP, the matching Kerberos principals through KerberosUtil with the kadmin
 * credentials. One instance is built eagerly. It reads the LDAP type, the group, role and label
 * manager singletons, a private temp directory for keytabs and the Kerberos realm once, and every
 * public call then builds its own Fortress managers from the caller's session or the privileged
 * factories. Adding a user writes the directory entry, then the KDC principal, groups, roles and
 * the public role. Deleting undoes relationships first, then the entry, the principal and the
 * labels. Keytabs come either from kadmin into the temp directory or from a Kadmin client against
 * each ApacheDS host, and callers get back the path of the written file.
 */
package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianConstants;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.conf.LdapType;
import io.zennenex.guardian.common.exception.ErrorCodes;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.EntityGroupVo;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.core.changekeeper.PermChangeKeeper;
import io.zennenex.guardian.core.entity.GuardianCredentials;
import io.zennenex.guardian.core.entity.Principal;
import io.zennenex.guardian.core.util.AuthUtil;
import io.zennenex.guardian.core.util.FortressUtil;
import io.zennenex.guardian.core.util.KerberosUtil;
import io.zennenex.guardian.core.util.shell.Executor;
import io.zennenex.guardian.utils.Kadmin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.directory.fortress.core.AccessMgr;
import org.apache.directory.fortress.core.AdminMgr;
import org.apache.directory.fortress.core.AuthorizationException;
import org.apache.directory.fortress.core.FinderException;
import org.apache.directory.fortress.core.GroupMgr;
import org.apache.directory.fortress.core.PasswordException;
import org.apache.directory.fortress.core.ReviewMgr;
import org.apache.directory.fortress.core.impl.params.PrincFilterParams;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.OrgUnit;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserRole;
import org.apache.directory.fortress.core.util.Config;
import org.apache.directory.fortress.core.util.crypto.EncryptUtil;
import org.apache.directory.server.kerberos.shared.keytab.Keytab;
import org.apache.directory.server.kerberos.shared.keytab.KeytabEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton: the constructor is private and the only instance is the static field assigned at
 * class initialization, so all callers share the same LDAP type, temp directory and realm for the
 * life of the JVM.
 */
@Deprecated
public class UserManager {

    private static final Logger LOG = LoggerFactory.getLogger(UserManager.class);
    /**
     * Substring looked for in kadmin's error output when adding a principal fails; a match is
     * reported as error 52003 instead of the generic 52000 with the full command output.
     */
    private static final String PD_IN_DIC = "add_principal: Password is in the password dictionary while creating";
    /**
     * Port used for an ldap.slaves entry that names a host without a ":port" part when building
     * the ApacheDS host list for keytab generation.
     */
    private static final int DEFAULT_DS_LDAP_PORT = 10389;
    private static final Pattern nameParser = Pattern.compile("([^/@]*)(/([^/@]*))?@([^/@]*)");
    /**
     * Told about each deleted user by deleteUser, after the directory entry is gone.
     */
    private PermChangeKeeper permChangeKeeper = PermChangeKeeper.getInstance();
    private GroupManager groupManager;
    private RoleManager roleManager;
    private LabelManager labelManager;
    /**
     * Chooses between the ApacheDS and OpenLDAP code paths in nearly every method; any other value
     * makes the password and keytab operations fail with 50109.
     */
    private LdapType ldapType;
    /**
     * Stays null when the constructor cannot create the directory; getKeytabInKDC then falls back
     * to the JVM's java.io.tmpdir.
     */
    private Path tmpDirectory;
    /**
     * Realm from the Fortress property krb5.realm; getRealUserName rejects requested names that
     * carry a different, non-empty realm.
     */
    private String realm;

    /**
     * Runs once, during class initialization, through the static instance field; an unchecked
     * exception thrown here, for example from loading the remote config, surfaces as a class
     * initialization error on first use of the class.
     */
    private UserManager() {
        GuardianConfiguration conf = new GuardianConfiguration();
        // Falls back to APACHEDS when the Guardian configuration does not set the LDAP type.
        ldapType = conf.getEnum(GuardianVars.GUARDIAN_SERVER_LDAP_TYPE.varname, LdapType.APACHEDS);
        groupManager = GroupManager.getInstance();
        roleManager = RoleManager.getInstance();
        labelManager = LabelManager.getInstance();

        // create tmp directory for storing keytabs
        Set<PosixFilePermission> perms = new HashSet<>();
        // Owner read, write and execute only, so the keytab directory is created with mode 700 and
        // other local accounts cannot list or read the keytabs written into it.
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_EXECUTE);
        FileAttribute<Set<PosixFilePermission>> fileAttributes = PosixFilePermissions.asFileAttribute(perms);
        try {
            tmpDirectory = Files.createTempDirectory("guardian_", fileAttributes);
            // File.deleteOnExit removes a directory only if it is empty when the JVM exits, so
            // keytab files still inside keep it in place.
            tmpDirectory.toFile().deleteOnExit();
        } catch (IOException e) {
            // Failure is only logged and construction continues with a null tmpDirectory, which
            // getKeytabInKDC handles.
            LOG.error("Cannot create temporary directory");
        }

        Config config = Config.getInstance();
        // The remote configuration has to be loaded before krb5.realm is read, otherwise the
        // property may not be present in the Config instance yet.
        config.loadRemoteConfig();
        realm = config.getProperty("krb5.realm");
    }

    /**
     * Static initializers run in textual order, so this field must stay declared after LOG,
     * nameParser and the other constants the constructor and its callees use.
     */
    private static UserManager instance = new UserManager();

    public static UserManager getInstance() {
        return instance;
    }

    /**
     * Get a list of all users.
     *
     * @param session ReviewMgr session
     * @return a list of users
     */
    public List<UserVo> getAllUsers(Session session, PrincFilterParams filter) throws GuardianException {
        // Regular users only; system accounts are listed by the three-argument overload with
        // isSystem true.
        return getAllUsers(session, filter, false);
    }

    /**
     * Get a list of all users.
     *
     * @param session  ReviewMgr session
     * @param isSystem judge whether Admin read User or System
     * @return a list of users
     */
    public List<UserVo> getAllUsers(Session session, PrincFilterParams filter, boolean isSystem) throws GuardianException {
        List<UserVo> userlist = new ArrayList<>();
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        try {
            // filter users based on searchVal.
            User emptyUser = new User(filter.getSearchVal());
            List<User> fortressUsers;
            // when isSystem is true, service will read both of system account and user account.
            if (isSystem) {
                // The extra true argument makes findUsers return system accounts as well as
                // regular users.
                fortressUsers = reviewMgr.findUsers(emptyUser, filter, true);
            } else {
                fortressUsers = reviewMgr.findUsers(emptyUser, filter);
            }

            for (User user : fortressUsers) {
                UserVo userVo = FortressUtil.toUserVo(user, ldapType, false);
                userlist.add(userVo);
            }
            return userlist;
        } catch (AuthorizationException ae) {
            // Authorization failures become HTTP-style 403; every other Fortress SecurityException
            // keeps its Fortress error id in the GuardianException.
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "fetch all the users");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to fetch all the users";
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Add a user.
     *
     * @param session ReviewMgr session
     * @param userVo  User Value Object
     * @return user if success
     */
    public UserVo addUser(Session session, UserVo userVo) throws GuardianException {
        // The AdminMgr carries the caller's session, so Fortress checks the caller's permission
        // for adding, while the final read-back uses the privileged ReviewMgr regardless of the
        // caller's review rights.
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        ReviewMgr reviewMgr = FortressUtil.createPrivilegedReviewMgr();

        if (StringUtils.isEmpty(userVo.getUserName()))
            throw new GuardianException(55006, "userName");
        // Names containing '/' are refused here; elsewhere, in checkUsers, such names are treated
        // as system principals such as HTTP/host.
        if (userVo.getUserName().contains("/")) {
            throw new GuardianException(51025);
        }
        if (StringUtils.isEmpty(userVo.getUserPassword())) {
            throw new GuardianException(55006, "userPassword");
        }

        User fortressUser = FortressUtil.fromUserVo(userVo, ldapType);

        // The gid comes from the first listed group; with no groups the group manager's default
        // gid is used instead.
        String gidNumber = getUserGidNumber(userVo);
        if (!StringUtils.isEmpty(gidNumber)) { // get group's gidNumber
            fortressUser.setGidNumber(gidNumber);
        } else { // if no group given, use default gid
            String defaultGidNumber = groupManager.getDefaultGidNumber();
            fortressUser.setGidNumber(defaultGidNumber);
        }
        try {
            FortressUtil.checkOU(fortressUser.getOu(), OrgUnit.Type.USER);
            // The directory entry is written before the KDC principal; addUserInKDC tries to
            // delete this entry again when the principal cannot be created.
            adminMgr.addUser(fortressUser);

            // add user to KDC as principal
            addUserInKDC(userVo);

            // Group and role assignment run with the caller's session; an exception from either
            // propagates without removing the user entry or principal already created.
            addUser2Groups(session, userVo);
            addUser2Roles(session, userVo);

            // add the 'public' role for every user
            roleManager.assign(null, EntityRoleVo.UserRole(userVo.getUserName(), "public"));
            User readUser = reviewMgr.readUser(new User(userVo.getUserName()));
            return FortressUtil.toUserVo(readUser, ldapType);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "add user");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to add user " + userVo.getUserName();
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            // A duplicate directory entry is reported as 51015 with the user name; other causes
            // keep the Fortress error id.
            if (se.getCause() instanceof LdapEntryAlreadyExistsException) {
                throw new GuardianException(51015, se, fortressUser.getName());
            }
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Add an user to kdc
     *
     * @param userVo  User Value Object
     */
    private void addUserInKDC(UserVo userVo) throws GuardianException {
        // For ApacheDS server mode there is no need to add user to KDC.
        if (ldapType == LdapType.APACHEDS) {
            LOG.info("Skip adding user {} to kdc for apacheds server mode", userVo.getUserName());
            return;
        }

        // if openldap server mode
        LOG.info("Add user {} to kdc for openldap server mode", userVo.getUserName());
        // Privileged AdminMgr, so the rollback deletion does not depend on the caller's own
        // permissions.
        AdminMgr adminMgr = FortressUtil.createPrivilegedAdminMgr();
        Principal principal = new Principal(userVo.getUserName(), userVo.getUserPassword());
        // Rebuilt from the value object only to identify the entry that the rollback deletes.
        User fortressUser = FortressUtil.fromUserVo(userVo, ldapType);

        try {
            String kadminName = GuardianCredentials.getKadminName();
            String kadminPwd = GuardianCredentials.getKadminPwd();
            Principal kadmin = new Principal(kadminName, kadminPwd);
            KerberosUtil.KerberosResult result = KerberosUtil.addPrincipal(principal, kadmin);

            if (!result.isSuccessful()) {
                try {
                    // The directory entry is removed before the error is mapped, so a failed
                    // principal creation leaves neither the LDAP user nor the principal.
                    adminMgr.deleteUser(fortressUser);

                    // Dictionary rejection maps to 52003; any other failure maps to 52000 carrying
                    // all of kadmin's output.
                    if (result.getExecutionResult().getExecError().contains(PD_IN_DIC)) {
                        throw new GuardianException(52003);
                    }
                    throw new GuardianException(52000, result.getExecutionResult().getAllOutput());
                } catch (org.apache.directory.fortress.core.SecurityException se) {
                    String errorMsg = "Failed to delete user " + userVo.getUserName();
                    LOG.warn(errorMsg, se);
                    throw new GuardianException(se.getErrorId(), se, errorMsg);
                }
            }
        } catch (Executor.ExitCodeException e) {
            String errorMsg = "Failed to add principal " + principal + " to KDC";
            LOG.error(errorMsg, e);
            LOG.warn("Delete the fortress user added.");
            try {
                adminMgr.deleteUser(fortressUser);
            } catch (org.apache.directory.fortress.core.SecurityException se) {
                LOG.warn("Deleting the fortress user error: ", se);
            }
            throw new GuardianException(52000, e, errorMsg);
        } catch (IOException e) {
            String errorMsg = "Failed to add principal " + principal;
            LOG.error(errorMsg, e);
            throw new GuardianException(60001, e, errorMsg);
        }
    }


    /**
     * Get a user by username without password loaded.
     *
     * @param session ReviewMgr session
     * @param userVo  user Value Object
     * @return userVo if success.
     */
    public UserVo getUser(Session session, UserVo userVo) throws GuardianException {
        // Chain of overloads: this one defaults loadPwd to false, the next defaults isSystem to
        // false, and the four-argument form turns label loading on.
        return getUser(session, userVo, false);
    }

    /**
     * Get a user by username.
     *
     * @param session ReviewMgr session
     * @param userVo  user Value Object
     * @param loadPwd whether to load the password of this user
     * @return userVo if success.
     */
    public UserVo getUser(Session session, UserVo userVo, boolean loadPwd) throws GuardianException {
        return getUser(session, userVo, loadPwd, false);
    }

    /**
     * Get a user or system by username, with labels loaded.
     *
     * @param session  ReviewMgr session
     * @param userVo   user Value Object
     * @param loadPwd  whether to load the password of this user
     * @param isSystem whether the user is a system
     * @return userVo if success.
     */
    public UserVo getUser(Session session, UserVo userVo, boolean loadPwd, boolean isSystem) throws GuardianException {
        return getUser(session, userVo, loadPwd, true, isSystem);
    }

    /**
     * Get a user by username.
     *
     * @param session ReviewMgr session
     * @param userVo  user Value Object
     * @param loadPwd whether to load the password of this user
     * @return userVo if success.
     */
    public UserVo getUser(Session session, UserVo userVo, boolean loadPwd, boolean loadLabels, boolean isSystem)
            throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(session);
        try {
            // The isSystem flag on the target User decides whether a system account or a regular
            // user is read.
            User target = new User(userVo.getUserName(), isSystem);
            User user = reviewMgr.readUser(target, loadPwd);
            UserVo returnUserVo = FortressUtil.toUserVo(user, ldapType, !isSystem);

            // The password is copied into the value object only when asked for; readUser is also
            // told whether to load it.
            if (loadPwd) {
                returnUserVo.setUserPassword(new String(user.getPassword()));
            }

            if (loadLabels) {
                // Labels are looked up with a null session by principal type USER and name; a null
                // or empty result leaves the labels field unset rather than setting an empty list.
                List<LabelVo> labelVos = labelManager.getLabelByPrincipal(null,
                        PrincipalType.USER.name(), userVo.getUserName());
                if (labelVos != null && !labelVos.isEmpty()) {
                    List<String> labels = new ArrayList<>();
                    for (LabelVo labelVo : labelVos) {
                        labels.add(labelVo.getName());
                    }
                    returnUserVo.setLabels(labels);
                }
            }

            return returnUserVo;
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "read user");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to read user " + userVo.getUserName();
            LOG.warn(errorMsg, se);
            LOG.warn("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Check whether a user exists given its username.
     *
     * @param user username
     * @return true if user exists
     * @throws GuardianException for internal error
     */
    public boolean userExists(String user) throws GuardianException {
        // Any SecurityException from the privileged read, not just a missing entry, is reported as
        // false; only regular users are looked up here, whereas existUser also tries system
        // accounts.
        ReviewMgr reviewMgr = FortressUtil.createPrivilegedReviewMgr();
        try {
            reviewMgr.readUser(new User(user));
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            return false;
        }
        return true;
    }

    /**
     * Delete a user.
     *
     * @param session       ReviewMgr session
     * @param username the username of the user to be deleted
     */
    public void deleteUser(Session session, String username) throws GuardianException {
        // Reserved accounts are refused before any Fortress manager is built.
        if (GuardianConstants.RESERVED_USERS.contains(username)) {
            // should not delete admin in any case, so throw exception here
            throw new GuardianException(51021, username);
        }
        // Under OpenLDAP the kadmin account itself is refused, since the KDC steps below depend on
        // it.
        if (ldapType == LdapType.OPENLDAP && username.equals(GuardianCredentials.getKadminName())) {
            throw new GuardianException(55003, username);
        }
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        AdminMgr adminMgrAdmin = FortressUtil.createPrivilegedAdminMgr();
        GroupMgr groupMgr = FortressUtil.createPrivilegedGroupMgr();
        ReviewMgr reviewMgr = FortressUtil.createPrivilegedReviewMgr();
        User fortressUser = FortressUtil.fromUserVo(new UserVo(username), ldapType);

        try {
            // delete user to group relationship
            List<Group> groupList = groupMgr.find(fortressUser);
            for (Group group : groupList) {
                groupMgr.deassign(group, fortressUser.getUserId());
            }

            // delete user to role relationship, include public relationship
            List<UserRole> userRoleList = reviewMgr.assignedRoles(fortressUser);
            for (UserRole userRole : userRoleList) {
                adminMgrAdmin.deassignUser(userRole);
            }

            adminMgr.deleteUser(fortressUser);

            LOG.info("Delete user: {} and update permission change list", username);
            // The permission change keeper is updated only after the directory entry is gone.
            permChangeKeeper.delete(new UserVo(username));

            // The KDC principal is removed after the directory entry; an unsuccessful kadmin
            // result is only logged, while a non-zero exit code exception maps to 52001.
            if (ldapType == LdapType.OPENLDAP) {
                String kadminName = GuardianCredentials.getKadminName();
                String kadminPwd = GuardianCredentials.getKadminPwd();
                if (username.equals(kadminName)) {
                    throw new GuardianException(55003, kadminName);
                }

                Principal kadmin = new Principal(kadminName, kadminPwd);
                KerberosUtil.KerberosResult result =
                        KerberosUtil.deletePrincipal(new Principal(username), kadmin);

                LOG.info("Delete principal from KDC: "
                        + (result.isSuccessful() ? "Success" : "Fail"));
                LOG.info(result.getExecutionResult().getAllOutput());
            }
            // clear labels
            labelManager.clearPrincipalLabels(null, new PrincipalVo(PrincipalType.USER, username));
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "delete user");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            // USER_NOT_FOUND is swallowed, so deleting an unknown user is logged and returns
            // normally; whichever step raised it, the remaining steps are skipped.
            if (se.getErrorId() != ErrorCodes.USER_NOT_FOUND) {
                String errorMsg = "Failed to delete the user " + username;
                LOG.warn(errorMsg, se);
                throw new GuardianException(se.getErrorId(), se, errorMsg);
            }
            LOG.info("Deleting a non-existing user {}", username);
        } catch (Executor.ExitCodeException e) {
            LOG.warn("Delete principal failed with a non-zero exit code.", e);
            throw new GuardianException(52001, e, username);
        } catch (IOException e) {
            LOG.warn("Delete user failed due to: ", e);
            throw new GuardianException(60001, e);
        }
    }


    /**
     * Modify a user's info.
     *
     * @param session ReviewMgr session
     * @param userVo  User Value Object
     * @return userVo if success
     */
    public UserVo updateUser(Session session, UserVo userVo) throws GuardianException {
        if (StringUtils.isEmpty(userVo.getUserName())) {
            throw new GuardianException(55006, "userName");
        }
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        ReviewMgr reviewMgr = FortressUtil.createPrivilegedReviewMgr();
        try {
            // validate the gid number if given
            if (userVo.getGidNumber() != null &&
                    !groupManager.validateGidNumber(userVo, userVo.getGidNumber())) {
                throw new GuardianException(51018, userVo.getGidNumber());
            }
            // The OU is checked before the caller-session update, and the stored entry is read
            // back with the privileged ReviewMgr to build the result.
            User fortressUser = FortressUtil.fromUserVo(userVo, ldapType);
            FortressUtil.checkOU(fortressUser.getOu(), OrgUnit.Type.USER);
            adminMgr.updateUser(fortressUser);

            User readUser = reviewMgr.readUser(new User(userVo.getUserName()));
            return FortressUtil.toUserVo(readUser, ldapType);
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "update user");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to update the user " + userVo.getUserName();
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Update this user's password. Depending on whether currentPassword is null,
     * this method will try to reset the user's password or change it.
     * Perform according to the type of ldap server
     *
     * @param session         ReviewMgr session
     * @param username        username
     * @param currentPassword Current password of this user. If null, admin is
     *                        going to reset it, otherwise just change password
     * @param newPassword     New plaintext password
     */
    public void updateUserPassword(Session session, String username, String currentPassword, String newPassword)
            throws GuardianException {
        if (StringUtils.isEmpty(username)) {
            throw new GuardianException(55006, "username");
        }
        if (newPassword == null) {
            throw new GuardianException(55005, "newPassword");
        }
        // Dispatches on the directory type: ApacheDS changes the password in Fortress, OpenLDAP in
        // the KDC, anything else is refused with 50109.
        if (ldapType == LdapType.APACHEDS) {
            updatePasswordInApacheDs(session, username, currentPassword, newPassword);
        } else if (ldapType == LdapType.OPENLDAP) {
            updatePasswordInKDC(session, username, currentPassword, newPassword);
        } else {
            throw new GuardianException(50109, ldapType.name());
        }
    }

    /**
     * Update this user's password for ApacheDS.
     * Depending on whether currentPassword is null,
     * this method will try to reset the user's password or change it.
     */
    private void updatePasswordInApacheDs(Session session, String username, String currentPassword, String newPassword)
            throws GuardianException{
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);

        try {
            // Reset password.
            if (currentPassword == null) {
                adminMgr.resetPassword(new User(username), newPassword.toCharArray());
            } else if (session == null || session.getUserId().equals(username)) { // Change password.
                User user = new User(username);
                user.setPassword(currentPassword.toCharArray());
                adminMgr.changePassword(user, newPassword.toCharArray());
            } else {
                LOG.warn("Cannot change password for others");
                throw new GuardianException(52004);
            }
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "update password");
        } catch (PasswordException pe) {
            // Fortress error id 1013 is logged as an incorrect password and mapped to 54011; every
            // other PasswordException is logged as a policy violation and mapped to 54014.
            if (pe.getErrorId() == 1013) {
                LOG.info("Password incorrect for {}", username);
                throw new GuardianException(54011, pe);
            } else {
                LOG.info("Password policy violation: {}", pe);
                throw new GuardianException(54014, pe);
            }
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to change/reset the password for user " + username;
            LOG.info(errorMsg);
            LOG.debug("Caused by", se);
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Update this user's password for Kerberos.
     * Depending on whether currentPassword is null,
     * this method will try to reset the user's password or change it.
     * Here, `change` means changing password with user's Kerberos credentials,
     * `reset` means resetting password by service principal.
     */
    private void updatePasswordInKDC(Session session, String username,
                                                       String currentPassword, String newPassword)
            throws GuardianException {
        String kadminName = GuardianCredentials.getKadminName();
        String kadminPwd = GuardianCredentials.getKadminPwd();

        // reset password by service principal
        if (currentPassword == null) {
            // user does not have reset password permission
            if (!AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", "resetPassword")) {
                throw new GuardianException(403,
                        "User [" + session.getUserId() + "] has no the permission to reset password");
            }

            // The reset uses the kadmin principal; the new password is set without knowing the old
            // one.
            Principal kadmin = new Principal(kadminName, kadminPwd);
            Principal princ = new Principal(username);

            try {
                KerberosUtil.KerberosResult result =
                        KerberosUtil.resetPassword(princ, kadmin, newPassword);
                // An unsuccessful kadmin result maps to 52002 with the user name and all command
                // output; an IOException maps to 52000.
                if (!result.isSuccessful()) {
                    throw new GuardianException(52002, username, result.getExecutionResult().getAllOutput());
                }
            } catch (IOException e) {
                String errorMsg = "Failed to reset the password for user " + princ;
                LOG.error(errorMsg, e);
                throw new GuardianException(52000, errorMsg);
            }
        } else { // change password by user's own permission

            // user cannot change password of others
            if (!session.getUserId().equals(username)) {
                throw new GuardianException(403,
                        "User [" + session.getUserId() + "] cannot change the password " +
                        "of user [" + username + "].He can only change the password of himself");
            }

            Principal princ = new Principal(username);
            try {
                KerberosUtil.KerberosResult result =
                        KerberosUtil.changePassword(princ, currentPassword, newPassword);
                if (!result.isSuccessful()) {
                    throw new GuardianException(52002, username, result.getExecutionResult().getAllOutput());
                }
            } catch (IOException e) {
                String errorMsg = "Failed to change the password for user " + princ;
                LOG.error(errorMsg, e);
                throw new GuardianException(52000, e, errorMsg);
            }
        }
    }

    /**
     * Lock a user.
     */
    public void lockUser(Session session, String username) throws GuardianException {
        // The managers are built before the user name is validated; an empty name still ends in
        // 55006.
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        AdminMgr adminMgrAdmin = FortressUtil.createPrivilegedAdminMgr();
        ReviewMgr reviewMgr = FortressUtil.createPrivilegedReviewMgr();
        if (StringUtils.isEmpty(username)) {
            throw new GuardianException(55006, "username");
        }
        try {
            // init fortress user for facilitating lock operations
            User fortressUser = reviewMgr.readUser(FortressUtil.fromUserVo(new UserVo(username), ldapType));

            if (ldapType == LdapType.OPENLDAP) {
                String kadminName = GuardianCredentials.getKadminName();
                String kadminPwd = GuardianCredentials.getKadminPwd();
                // The kadmin principal is never locked in the KDC, but its directory entry is
                // still marked locked below.
                if (!username.equals(kadminName)) {
                    Principal kadmin = new Principal(kadminName, kadminPwd);
                    Principal principal = new Principal(username);
                    KerberosUtil.lock(principal, kadmin);
                }
            } else if (ldapType == LdapType.APACHEDS) {
                // Under ApacheDS the account lock goes through the caller's AdminMgr, so the
                // caller needs Fortress permission to lock.
                adminMgr.lockUserAccount(fortressUser);
            }

            // FortressUtil.lockUser changes the in-memory entry and the privileged AdminMgr
            // persists it, for both directory types.
            FortressUtil.lockUser(fortressUser);
            adminMgrAdmin.updateUser(fortressUser);
            // A null session is logged with an empty actor name.
            LOG.info("User {} has been locked by user {}.", username, (session == null ? "" : session.getUser().getName()));
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "lock user");
        } catch (IOException e) {
            throw new GuardianException(52000, e, "failed to lock user " + username);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Failed to lock user " + username;
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Unlock a user.
     */
    public void unlockUser(Session session, String username) throws GuardianException {
        AdminMgr adminMgr = FortressUtil.createAdminMgr(session);
        AdminMgr adminMgrAdmin = FortressUtil.createPrivilegedAdminMgr();
        ReviewMgr reviewMgr = FortressUtil.createPrivilegedReviewMgr();
        if (StringUtils.isEmpty(username)) {
            throw new GuardianException(55006, "username");
        }
        try {
            // init fortress user for facilitating unlock operations
            User fortressUser = reviewMgr.readUser(FortressUtil.fromUserVo(new UserVo(username), ldapType));

            // Unlike lockUser, the KDC unlock is applied even to the kadmin principal.
            if (ldapType == LdapType.OPENLDAP) {
                String kadminName = GuardianCredentials.getKadminName();
                String kadminPwd = GuardianCredentials.getKadminPwd();
                Principal kadmin = new Principal(kadminName, kadminPwd);
                Principal principal = new Principal(username);
                KerberosUtil.unLock(principal, kadmin);
            } else if (ldapType == LdapType.APACHEDS) {
                adminMgr.unlockUserAccount(fortressUser);
            }

            // Mirrors lockUser: the entry is changed in memory by FortressUtil.unlockUser and
            // saved with the privileged AdminMgr.
            FortressUtil.unlockUser(fortressUser);
            adminMgrAdmin.updateUser(fortressUser);
            LOG.info("User {} has been unlocked by user {}.", username, (session == null ? "" : session.getUser().getName()));
        } catch (AuthorizationException ae) {
            LOG.info("Authorized failure: ", ae);
            throw new GuardianException(403, ae, "unlock user");
        } catch (IOException e) {
            throw new GuardianException(52000, e, "Failed to unlock user");
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Cannot lock user " + username;
            LOG.error(errorMsg, se);
            LOG.error("Caused by: ", se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Login.
     *
     * @param userName The username
     * @param password The clear-text password
     * @return Session
     */
    public Session login(String userName, String password) throws GuardianException {
        // Regular-user login; system accounts log in through the three-argument overload.
        return login(userName, password, false);
    }

    /**
     * Login.
     *
     * @param userName The username
     * @param password The clear-text password
     * @param isSystem if login as a system
     * @return Session
     */
    public Session login(String userName, String password, boolean isSystem) throws GuardianException {
        AccessMgr accessMgr = FortressUtil.createAccessMgr();
        try {
            // A null password throws NullPointerException from toCharArray, which none of the
            // catch blocks handle.
            User user = new User(userName, password.toCharArray()); 
            // The second flag is false here and true in loginSpnego, which supplies no password.
            return accessMgr.createSession(user, false, isSystem);
        } catch (PasswordException pe) {
            LOG.info("PasswordException encountered: {}", pe);
            throw new GuardianException(pe.getErrorId(), pe, userName);
        } catch (FinderException fe) {
            LOG.info("User [" + userName + "] is not found");
            throw new GuardianException(54012, fe);
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Authentication failed for user " + userName;
            LOG.info(errorMsg);
            throw new GuardianException(401, se, errorMsg);
        }
    }

    /**
     * Login with spnego.
     *
     * @param userName The username
     * @return Session
     */
    public Session loginSpnego(String userName) throws GuardianException {
        AccessMgr accessMgr = FortressUtil.createAccessMgr();
        try {
            User user = new User(userName); 
            Session session = accessMgr.createSession(user, true, false);
            // not a regular user, try again as a system user
            if (session.getInternalUserId() == null) {
                session = accessMgr.createSession(user, true, true);
            }
            return session;
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = "Authentication failed for user " + userName;
            LOG.info(errorMsg);
            throw new GuardianException(401, se, errorMsg);
        }
    }

    /**
     * Generate keytab file for a user.
     *
     * @param session  session token
     * @param username user name
     */
    public String getKeytab(Session session, String username) throws GuardianException {
        // Without a session no check runs; a user may always fetch their own keytab, while
        // fetching another user's requires the generateKeytab permission on AdminMgrImpl.
        if (session != null && !session.getUserId().equals(username) &&
                !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", "generateKeytab")) {
            throw new GuardianException(403,
                    "User [" + session.getUserId() + "] has no the permission to generate keytab for " + username);
        }

        // This single-user path passes the name through unchanged; it does not strip a realm or
        // create a missing user the way generateKeytabs does.
        if (ldapType == LdapType.OPENLDAP) {
            return getKeytabInKDC(username);
        } else if (ldapType == LdapType.APACHEDS) {
            return getKeytabInApacheDs(username);
        }
        throw new GuardianException(50109, ldapType.name());
    }

    /**
     * Normalizes every requested name, checks the caller may ask for them, creates any missing
     * accounts, and then writes all principals into one keytab file whose absolute path is
     * returned; a null or empty list raises 52007.
     */
    public String generateKeytabs(Session session, List<String> userList) throws GuardianException {
        if ((userList == null) || (userList.size() == 0)) {
            throw new GuardianException(52007);
        }
        List<String> users = new ArrayList<>();
        for (String user : userList) {
            // Realms are stripped and checked against the configured realm, so "HTTP/node1@R"
            // becomes "HTTP/node1".
            String real = getRealUserName(user);
            users.add(real);
        }

        checkGenerateKeytabs(session, users);
        checkUsers(session, users);

        // A session user "svc/h1" gives "kt-svc_h1-generate-" plus a random UUID; the slash is
        // replaced so the name stays a single path component, and a null session gives
        // "kt--generate-" plus the UUID.
        String keytabName = "kt-" + (session == null ? "" : session.getUserId().replace('/', '_')) + "-generate-" + UUID.randomUUID();

        String absolutePath;
        if (ldapType == LdapType.OPENLDAP) {
            absolutePath = getKeytabInKDC(users, keytabName);
        } else if (ldapType == LdapType.APACHEDS) {
            absolutePath = getKeytabInApacheDs(users, keytabName);
        } else {
            throw new GuardianException(50109, ldapType.name());
        }
        if (absolutePath == null) {
            throw new GuardianException(52005, "keytab file is not generated");
        }

        return absolutePath;
    }

    /**
     * A null session passes; a caller with the generateKeytab permission passes; otherwise every
     * requested name's primary part must be the caller's own user id or HTTP or host.
     */
    private void checkGenerateKeytabs(Session session, List<String> users) throws GuardianException {
        if (session == null) {
            return;
        }

        // admin or permission can generate keytabs
        if (AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", "generateKeytab")) {
            return;
        }

        // otherwise only the user's own principals and HTTP/host principals are allowed
        String currentUser = session.getUserId();
        Set<String> commonPrincs = new HashSet<>(Arrays.asList("HTTP", "host"));
        boolean allow = true;
        for (String user : users) {
            // The primary part is the text before the first '/': caller u1 may request "u1",
            // "u1/node1" and "HTTP/node1", but one request containing "u2" rejects the whole list.
            String[] splits = user.split("/");
            if (!splits[0].equals(currentUser) && !commonPrincs.contains(splits[0])) {
                allow = false;
                break;
            }
        }

        if (allow) {
            return;
        }

        throw new GuardianException(403,
                "User [" + session.getUserId() + "] has no the permission to generate keytab for " + users);
    }

    /**
     * Creates a directory user and, under OpenLDAP, a KDC principal for every requested name that
     * does not exist yet, so keytabs can be produced for them.
     */
    private void checkUsers(Session session, List<String> users) throws GuardianException {
        AdminMgr adminMgr = FortressUtil.createPrivilegedAdminMgr();

        for (String user : users) {
            try {
                // if user is not in the db, create it
                if (!existUser(user)) {
                    // Names with an instance part such as "HTTP/node1" are created as system
                    // accounts.
                    boolean isSystem = user.contains("/");
                    User fortressUser = new User(user);
                    // RandomStringUtils with start and end 0 and letters and digits true draws 20
                    // alphanumeric characters from the SecureRandom passed in.
                    fortressUser.setPassword(RandomStringUtils.random(20, 0, 0, true, true, null, new SecureRandom())
                            .toCharArray());
                    fortressUser.setOu("People");
                    fortressUser.setSystem(isSystem);
                    fortressUser.setDescription("Added when generate keytabs");
                    adminMgr.addUser(fortressUser);

                    // add user to KDC as principal
                    addUserInKDC(new UserVo(user));

                    // add the 'public' role for every user
                    // service/host does not need public role
                    if (!isSystem) {
                        // Only regular accounts get the public role; system accounts are skipped.
                        roleManager.assign(null, EntityRoleVo.UserRole(user, "public"));
                    }
                }
            } catch (AuthorizationException ae) {
                LOG.info("Authorized failure: ", ae);
                throw new GuardianException(403, ae, "generate keytabs");
            } catch (org.apache.directory.fortress.core.SecurityException se) {
                String errorMsg = "Failed to add user " + user;
                LOG.error(errorMsg, se);
                LOG.error("Caused by: ", se.getCause());
                throw new GuardianException(se.getErrorId(), se, errorMsg);
            }
        }
    }

    /**
     * Tries the name as a regular user first and then as a system account; any SecurityException
     * on a read counts as not found.
     */
    private boolean existUser(String user) throws GuardianException {
        ReviewMgr reviewMgr = FortressUtil.createReviewMgr(null);
        boolean exist = false;
        // read non-system user
        try {
            reviewMgr.readUser(new User(user));
            exist = true;
        } catch (org.apache.directory.fortress.core.SecurityException e) {
            LOG.debug("Read use {} failed", user, e);
            exist = false;
        }

        if (exist) {
            return true;
        }

        // read system user
        try {
            reviewMgr.readUser(new User(user, true));
            exist = true;
        } catch (org.apache.directory.fortress.core.SecurityException e) {
            LOG.debug("Read use {} failed", user, e);
            exist = false;
        }

        return exist;
    }

    /**
     * Single-user ApacheDS wrapper naming the temp file "kt-" plus the user name, a dash and a
     * random UUID.
     */
    private String getKeytabInApacheDs(String username) throws GuardianException {
        return getKeytabInApacheDs(Collections.singletonList(username),
                "kt-" + username + "-" + UUID.randomUUID());
    }

    /**
     * Builds an in-memory keytab for all listed users by asking the ApacheDS Kadmin interface,
     * trying the primary host and then each configured slave in turn.
     */
    public Keytab getKeytabInApacheDs(List<String> userList) throws GuardianException {
        Config config = Config.getInstance();
        List<String> hosts = new ArrayList<>();
        List<Integer> ports = new ArrayList<>();

        hosts.add(config.getProperty("host"));
        ports.add(Integer.parseInt(config.getProperty("port")));

        // ldap.slaves is semicolon separated host[:port]; "a:11389;b" adds hosts a and b with
        // ports 11389 and the default port, keeping the hosts and ports lists index-aligned.
        String slaves = config.getProperty("ldap.slaves");
        if (StringUtils.isNotEmpty(slaves)) {
            String[] hostAndPorts = slaves.split(";");
            for (String hostAndPort : hostAndPorts) {
                String[] hostPortArr = hostAndPort.split(":");
                hosts.add(hostPortArr[0]);
                if (hostPortArr.length > 1) {
                    ports.add(Integer.parseInt(hostPortArr[1]));
                } else {
                    ports.add(DEFAULT_DS_LDAP_PORT);
                }
            }
        }

        String adminDn = Config.getInstance().getProperty("admin.user");
        String adminPw;
        // The admin password is stored encrypted when EncryptUtil is enabled and must be decrypted
        // before the Kadmin bind.
        if (EncryptUtil.isEnabled()) {
            adminPw = EncryptUtil.decrypt(Config.getInstance().getProperty("admin.pw"));
        } else {
            adminPw = Config.getInstance().getProperty("admin.pw");
        }

        Keytab keytab = new Keytab();

        // For each user, hosts are tried in order until one succeeds; each failure is chained as a
        // suppressed exception onto the next, and if every host fails the whole call raises 52005
        // with the full user list.
        for (String username : userList) {
            Exception keytabEx = null;
            boolean success = false;
            for (int i = 0; i < hosts.size(); i++) {
                try {
                    Kadmin kadmin = new Kadmin()
                            .setHostname(hosts.get(i))
                            .setPort(ports.get(i))
                            .setUser(adminDn)
                            .setPassword(adminPw)
                            .setTlsEnabled(Config.getInstance().getBoolean("enable.ldap.ssl", false));

                    Keytab tmpKt = kadmin.generateKeytab(username);
                    List<KeytabEntry> newEntries = tmpKt.getEntries();
                    List<KeytabEntry> existsEntries = keytab.getEntries();
                    // Entries are combined into a new list with earlier users' entries first and
                    // this user's entries appended.
                    List<KeytabEntry> allEntries = new ArrayList<>();
                    allEntries.addAll(existsEntries);
                    allEntries.addAll(newEntries);
                    keytab.setEntries(allEntries);
                    success = true;
                    break;
                } catch (Exception e) {
                    LOG.error("Cannot generate keytab for user: {}", username);
                    LOG.error("Caused by", e);
                    if (keytabEx != null) {
                        e.addSuppressed(keytabEx);
                    }
                    keytabEx = e;
                }
            }

            if (!success) {
                throw new GuardianException(52005, keytabEx, userList.toString());
            }
        }

        return keytab;
    }

    /**
     * The file goes to the JVM default temp directory, not tmpDirectory; its permissions are
     * narrowed to owner read and write before the keytab bytes are written.
     */
    private String getKeytabInApacheDs(List<String> userList, String keytabFile) throws GuardianException {
        Keytab keytab = getKeytabInApacheDs(userList);

        try {
            // createTempFile appends random characters between the prefix and the ".keytab"
            // suffix, so names never collide even for repeated requests.
            File ktFile = File.createTempFile(keytabFile, ".keytab");
            Set<PosixFilePermission> permissions = new HashSet<>();
            permissions.add(PosixFilePermission.OWNER_READ);
            permissions.add(PosixFilePermission.OWNER_WRITE);
            Files.setPosixFilePermissions(ktFile.toPath(), permissions);
            ktFile.deleteOnExit();
            keytab.write(ktFile);
            return ktFile.getAbsolutePath();
        } catch (IOException e) {
            throw new GuardianException(52006, e);
        }
    }

    /**
     * Single-user KDC wrapper; '/' in the user name becomes '_' so the file name stays a single
     * path component.
     */
    private String getKeytabInKDC(String username) throws GuardianException {
        return getKeytabInKDC(Collections.singletonList(username),
                "kt-" + username.replace('/', '_') + "-" + UUID.randomUUID());
    }

    private String getKeytabInKDC(List<String> userList, String keytabName) throws GuardianException {
        String kadminName = GuardianCredentials.getKadminName();
        String kadminPwd = GuardianCredentials.getKadminPwd();
        String tmpDir = tmpDirectory == null ? System.getProperty("java.io.tmpdir") :
                tmpDirectory.toAbsolutePath().toString();
        // Every principal in the list is exported to this one path inside the private temp
        // directory.
        String keytabFile = Paths.get(tmpDir, keytabName + ".keytab").toAbsolutePath().toString();
        try {
            for (String username : userList) {
                KerberosUtil.KerberosResult result = KerberosUtil.getKeytab(new Principal(username),
                        new Principal(kadminName, kadminPwd), keytabFile);
                // The first unsuccessful kadmin call stops the loop with 52005 and the command
                // output; principals exported before it are not removed from the file.
                if (!result.isSuccessful()) {
                    throw new GuardianException(52005, result.getExecutionResult().getAllOutput());
                }
            }
            return keytabFile;
        } catch (IOException e) {
            throw new GuardianException(52005, e);
        }
    }

    /**
     * Traces: "HTTP/node1@R" with configured realm R gives "HTTP/node1"; "u1" has no '@', fails
     * the pattern and is returned as is; "u1@X" with another realm raises 52009; "a@b@c" fails the
     * pattern but contains '@' and raises 52008.
     */
    private String getRealUserName(String reqName) throws GuardianException {
        if (reqName == null || reqName.isEmpty()) {
            throw new GuardianException(52008, "Empty Kerberos Name");
        }
        Matcher match = nameParser.matcher(reqName);
        String serviceName;
        String hostName;
        String realm;
        if (!match.matches()) {
            // A non-matching name without '@', for example "a/b/c", is passed through whole as the
            // service name.
            if (reqName.contains("@")) {
                throw new GuardianException(52008, reqName);
            } else {
                serviceName = reqName;
                hostName = null;
                realm = null;
            }
        } else {
            serviceName = match.group(1);
            hostName = match.group(3);
            realm = match.group(4);
        }
        // An empty realm, as in "u1/h@", is accepted and dropped along with the '@'.
        if (realm != null && !realm.isEmpty() && !realm.equals(this.realm)) {
            throw new GuardianException(52009, reqName);
        }
        return hostName == null ? serviceName : serviceName + "/" + hostName;
    }

    /**
     * get user gid number
     *
     * @param userVo user whose first group gives the gid number
     * @return gid number of the user's first group, null if the user has no groups
     */
    private String getUserGidNumber(UserVo userVo) throws GuardianException {
        // Only the first listed group determines the gid; a null or empty group list returns null
        // so addUser uses the default gid.
        GroupMgr groupMgr = FortressUtil.createPrivilegedGroupMgr();
        List<String> groups = userVo.getGroups();
        if (groups == null || groups.size() == 0) {
            return null;
        }
        String group = groups.get(0);
        try {
            Group target = new Group(groups.get(0));
            Group fortressGroup = groupMgr.read(target);
            return fortressGroup.getGidNumber();
        } catch (org.apache.directory.fortress.core.SecurityException se) {
            String errorMsg = String.format("Failed to add user %s to group %s", userVo.getUserName(), group);
            LOG.error(errorMsg, se.getCause());
            throw new GuardianException(se.getErrorId(), se, errorMsg);
        }
    }

    /**
     * Each group is assigned with the caller's session, so group manager permission checks apply
     * to the caller.
     */
    private void addUser2Groups(Session session, UserVo userVo) throws GuardianException {
        List<String> groups = userVo.getGroups();
        if (groups == null || groups.size() == 0) {
            return;
        }
        for (String group : groups) {
            groupManager.assign(session, EntityGroupVo.UserGroup(userVo.getUserName(), group));
        }
    }

    /**
     * Each requested role is assigned with the caller's session; the public role is assigned
     * separately by addUser.
     */
    private void addUser2Roles(Session session, UserVo userVo) throws GuardianException {
        List<String> roles = userVo.getRoles();
        if (roles == null || roles.size() == 0) {
            return;
        }
        for (String role : roles) {
            roleManager.assign(session, EntityRoleVo.UserRole(userVo.getUserName(), role));
        }
    }
}
