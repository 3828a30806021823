/*
 * Manages user accounts on top of IUserDao: creation, lookup, search, update, deletion, locking,
 * password changes, login and Kerberos keytab generation. Each public operation is guarded either
 * by an annotation or by an inline AuthUtil check against the caller's session, then delegates to
 * the DAO. Role and group grants made at creation, and user deletion, are reported to
 * PermChangeKeeper, and deletion also clears labels through ILabelDao. A keytab request for
 * several names normalizes them against the configured realm, checks the caller may get them,
 * creates any missing users, then writes the keytab to an owner-only temp file whose path is
 * returned.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.common.conf.GuardianConstants;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.query.params.PrincFilterParams;
import io.zennenex.guardian.common.model.v2.GroupVo;
import io.zennenex.guardian.common.model.v2.PrincGroupVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.model.v2.UserRoleVo;
import io.zennenex.guardian.common.model.v2.UserVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.aspect.authorization.RequireAdminPriv;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.changekeeper.v2.PermChangeKeeper;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.persistence.dao.iface.ILabelDao;
import io.zennenex.guardian.persistence.dao.iface.IUserDao;
import io.zennenex.guardian.persistence.model.rbac.User;
import io.zennenex.guardian.persistence.model.rbac.UserWithPPolicyAttrs;
import io.zennenex.guardian.utils.search.SPSearchFilter;
import io.zennenex.guardian.utils.search.SPSearchResult;
import io.zennenex.guardian.utils.search.SearchResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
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
import org.apache.directory.server.kerberos.shared.keytab.Keytab;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("userManagerV2")
public class UserManager {
  /**
   * When true, getUser, both getUsers overloads and getKrb5Principals skip the readUser permission
   * check; read once from the Environment at construction.
   */
  private boolean allowReadEverything;
  private static final Pattern NAME_PARSER = Pattern.compile("([^/@]*)(/([^/@]*))?@([^/@]*)");
  private IUserDao userDao;
  private ILabelDao labelDao;
  private PermChangeKeeper permChangeKeeper;
  /**
   * Only names whose realm part is empty or equal to this value are accepted by getRealUserName.
   */
  private String realm;

  public UserManager(Environment env, IUserDao userDao, ILabelDao labelDao, PermChangeKeeper permChangeKeeperV2) {
    this.userDao = userDao;
    this.labelDao = labelDao;
    permChangeKeeper = permChangeKeeperV2;
    realm = env.getProperty(GuardianVars.GUARDIAN_KERBEROS_REALM.varname,
        GuardianVars.GUARDIAN_KERBEROS_REALM.defaultVal);
    allowReadEverything = env.getProperty(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
        boolean.class, Boolean.valueOf(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal));
  }

  /**
   * Non-system users always end up with the "public" role, appended to the caller's own list when
   * missing, so that list is modified in place. Permission checks all run before the DAO insert,
   * and cache entries are recorded only after the insert returns, so a rejected or failed insert
   * records nothing.
   */
  @RequireAdminPriv("addUser")
  @SelfDefinedAuth
  public UserVo addUser(SessionVo sessionVo, UserVo userVo, List<User.Krb5Key> krb5Keys, boolean hashPwd) throws GuardianException {
    List<String> roles = userVo.getRoles();
    List<String> groups = userVo.getGroups();
    boolean updateGroupCache = false;

    if (!userVo.isSystem()) {
      if (roles == null) {
        roles = Collections.singletonList("public");
      } else if (!roles.contains("public")) {
        roles.add("public");
      }
    }
    // Non-system users may carry only "public" without assignRole; system users need it for any
    // role. Example: a regular user given ["dev"] becomes ["dev","public"], size 2 exceeds 1, so
    // assignRole is checked.
    if (roles != null && roles.size() > (userVo.isSystem() ? 0 : 1)) {
      // Roles beyond the default public role need assign role permission
      AuthUtil.assertAuthorized(sessionVo, "assignRole");
    }
    userVo.setRoles(roles);

    if (groups != null && !groups.isEmpty()) {
      AuthUtil.assertAuthorized(sessionVo, "assignGroup");
      updateGroupCache = true;
    }

    if (userVo.getAdminRoles() != null && !userVo.getAdminRoles().isEmpty()) {
      AuthUtil.assertAuthorized(sessionVo, "assignAdminRole");
    }

    // The last argument tells the DAO whether the call came without a session.
    UserVo result = userDao.addUser(userVo, krb5Keys, hashPwd, sessionVo == null);

    String username = userVo.getUsername();
    if (roles != null) {
      roles.forEach(role -> permChangeKeeper.put(new UserRoleVo(username, role), true));
    }
    if (updateGroupCache) {
      groups.forEach(group -> permChangeKeeper.put(PrincGroupVo.userGroup(username, new GroupVo(group)), true));
    }
    return result;
  }

  /**
   * Same as the four-argument form with password hashing on.
   */
  @RequireAdminPriv("addUser")
  @SelfDefinedAuth
  public UserVo addUser(SessionVo sessionVo, UserVo userVo, List<User.Krb5Key> krb5Keys) throws GuardianException {
    return addUser(sessionVo, userVo, krb5Keys, true);
  }

  /**
   * No Kerberos keys are passed, and the password is hashed.
   */
  @RequireAdminPriv("addUser")
  @SelfDefinedAuth
  public UserVo addUser(SessionVo sessionVo, UserVo userVo) throws GuardianException {
    return addUser(sessionVo, userVo, null, true);
  }


  /**
   * Access is granted by the read-everything switch, the readUser permission, or reading one's own
   * record; the session's user id is read only when the first two fail. regularOnly picks the
   * regular-user query, otherwise withLabel picks the labelled or plain lookup; a missing user
   * raises 1005.
   */
  @SelfDefinedAuth
  public UserVo getUser(SessionVo sessionVo, String username, boolean regularOnly, boolean withLabel) throws GuardianException {
    if (!(allowReadEverything || AuthUtil.checkAuthorized(sessionVo, "readUser") || sessionVo.getUserId().equals(username))) {
      throw new GuardianException(403,
          new String[]{"readUser"});
    }

    UserVo userVo = regularOnly
        ? userDao.getRegularUser(username, withLabel)
        : (withLabel
            ? userDao.getUserWithLabel(username)
            : userDao.getUser(username));
    if (userVo == null) {
      throw new GuardianException(1005, new String[]{username});
    }

    return userVo;
  }

  /**
   * Reserved usernames are refused with 51021 before anything is touched; the user row is removed
   * first, then the user's labels, then the permission cache entries.
   */
  @RequireAdminPriv("deleteUser")
  public void deleteUser(SessionVo sessionVo, String username) throws GuardianException {
    if (GuardianConstants.RESERVED_USERS.contains(username)) {
      throw new GuardianException(51021, new String[]{ username });
    }
    userDao.deleteUser(username);

    labelDao.clearPrincipalLabels(PrincipalVo.user(username));
    permChangeKeeper.deleteUser(username);
  }

  /**
   * Searches regular users only, with readUser enforced unless read-everything is on.
   */
  @SelfDefinedAuth
  public SearchResult<UserVo> getUsers(SessionVo sessionVo, PrincFilterParams filterParams) throws GuardianException {
    if (!allowReadEverything) {
      AuthUtil.assertAuthorized(sessionVo, "readUser");
    }

    return userDao.searchRegularUsers(filterParams);
  }

  /**
   * Paged variant of the regular-user search, under the same readUser rule.
   */
  @SelfDefinedAuth
  public SPSearchResult<UserVo> getUsers(SessionVo sessionVo,
                                         SPSearchFilter<PrincFilterParams> searchFilter) throws GuardianException {
    if (!allowReadEverything) {
      AuthUtil.assertAuthorized(sessionVo, "readUser");
    }

    return userDao.searchRegularUsersSP(searchFilter);
  }

  /**
   * Lists the user principals matching the given prefix, under the same readUser rule.
   */
  @SelfDefinedAuth
  public List<String> getKrb5Principals(SessionVo sessionVo, String prefix) throws GuardianException {
    if (!allowReadEverything) {
      AuthUtil.assertAuthorized(sessionVo, "readUser");
    }

    return userDao.getUserPrincipalsByPrefix(prefix);
  }

  /**
   * Callers may update themselves or need updateUser; the stored user is reloaded after the
   * update, so the result reflects what the DAO saved, not the input object.
   */
  @SelfDefinedAuth
  public UserVo updateUser(SessionVo sessionVo, UserVo userVo) throws GuardianException {
    if (!(AuthUtil.checkAuthorized(sessionVo, "updateUser") || sessionVo.getUserId().equals(userVo.getUsername()))) {
      throw new GuardianException(403,
          new String[]{"updateUser"});
    }
    userDao.updateUser(userVo);
    return userDao.getUser(userVo.getUsername());
  }

  /**
   * With no session any user's password may be changed, given the old password; with a session
   * only the caller's own. A locked user is rejected with 401 before the old password is checked,
   * and a verification result of 0 means the old password matched.
   */
  @SelfDefinedAuth
  public void updateUserPwd(SessionVo sessionVo, String username, String oldPwd, String newPwd) throws GuardianException {
    if (sessionVo != null && !sessionVo.getUserId().equals(username)) {
      throw new GuardianException(403,
          new String[]{"Password update failed"});
    }

    if (userDao.getUserLockState(username)) {
      throw new GuardianException(401,
          new String[]{"User is locked"});
    }

    int result = userDao.verifyUserPwd(username, oldPwd);
    if (result == 0) {
      userDao.updateUserPwd(username, newPwd, false);
    } else {
      throw new GuardianException(401,
          new String[]{"Password verification failed"});
    }
  }

  /**
   * Sets a new password without checking the old one, using the two-argument DAO call.
   */
  @RequireAdminPriv("resetPassword")
  public void resetUserPwd(SessionVo sessionVo, String username, String newPwd) throws GuardianException {
    userDao.updateUserPwd(username, newPwd);
  }

  /**
   * The UserVo carries only the username and the lock flag that updateLockState applies.
   */
  @RequireAdminPriv("updateLockState")
  public void lockUser(SessionVo sessionVo, String username) throws GuardianException {
    UserVo userVo = new UserVo(username);
    userVo.setUserLocked(true);
    userDao.updateLockState(userVo);
  }

  @RequireAdminPriv("updateLockState")
  public void unlockUser(SessionVo sessionVo, String username) throws GuardianException {
    UserVo userVo = new UserVo(username);
    userVo.setUserLocked(false);
    userDao.updateLockState(userVo);
  }

  /**
   * verifyUser returns the seconds left before the password expires; only a positive value is
   * copied into the session, so the session's default is kept otherwise.
   */
  public SessionVo login(String username, String password) throws GuardianException {
    // verify user password
    int beforeExpireSeconds = userDao.verifyUser(username, password);
    UserVo userVo = userDao.getUser(username);
    SessionVo sessionVo = new SessionVo(userVo);
    sessionVo.setAuthenticated(true);
    if (beforeExpireSeconds > 0) {
      sessionVo.setBeforeExpireSeconds(beforeExpireSeconds);
    }
    return sessionVo;
  }

  /**
   * The session is built from the username alone, with the system flag taken from the stored
   * category and the expiry countdown copied only when positive.
   */
  public SessionVo loginSpnego(String username) throws GuardianException {
    // verify user and load its password policy attributes
    UserWithPPolicyAttrs user = userDao.verifyUser(username);

    SessionVo sessionVo = new SessionVo(new UserVo(username));
    sessionVo.getUserVo().setSystem(user.getCategory()== User.Category.SYSTEM);
    if (user.getBeforeExpireSeconds() > 0) {
      sessionVo.setBeforeExpireSeconds(user.getBeforeExpireSeconds());
    }
    return sessionVo;
  }


  /**
   * The name is used as given, without realm parsing or creation of a missing user, unlike the
   * list form.
   */
  @SelfDefinedAuth
  public String getKeytab(SessionVo sessionVo, String username) throws GuardianException {
    if (!(AuthUtil.checkAuthorized(sessionVo, "generateKeytab")
        || sessionVo.getUserId().equals(username))) {
      throw new GuardianException(403,
          new String[]{String.format("User [%s] cannot generate keytab for user [%s]", sessionVo.getUserId(), username)});
    }
    return generateKeytabFile(Collections.singletonList(username),
            "kt-" + username + "-generate-" + UUID.randomUUID());
  }

  /**
   * An empty or null list fails with 52007. The order matters: names are normalized first so the
   * permission check sees bare principals, missing users are created only after authorization
   * passes, and the keytab is built last.
   */
  @SelfDefinedAuth
  public String getKeytab(SessionVo sessionVo, List<String> userList) throws GuardianException {
    if (userList == null || userList.size() == 0) {
      throw new GuardianException(52007, new String[0]);
    }
    List<String> users = new ArrayList<>();
    for (String user: userList) {
      users.add(getRealUserName(user));
    }
    checkGenerateKeytabs(sessionVo, users);

    checkUsers(sessionVo, users);
    // Without a session the file name omits the caller id.
    String keytabName = sessionVo == null ? "kt-generate-" + UUID.randomUUID()
        : "kt-" + sessionVo.getUserId() + "-generate-" + UUID.randomUUID();
    return generateKeytabFile(users, keytabName);
  }

  public boolean userExists(String user) throws GuardianException {
    return userDao.getUser(user) != null;
  }

  /**
   * Examples: "alice" does not match and has no '@', so it returns "alice"; "HTTP/web1@R" with
   * realm R returns "HTTP/web1"; "alice@" has an empty realm, so the check is skipped and "alice"
   * returns; "a@b@c" fails the pattern and contains '@', giving 52008; "alice@OTHER" gives 52009.
   */
  private String getRealUserName(String reqName) throws GuardianException {
    String serviceName, hostName, realmInName;
    if (reqName == null || reqName.isEmpty()) {
      throw new GuardianException(52008, new String[]{"Empty Kerberos Name"});
    }
    Matcher match = NAME_PARSER.matcher(reqName);
    if (!match.matches()) {
      if (reqName.contains("@")) {
        throw new GuardianException(52008, new String[]{reqName});
      }
      serviceName = reqName;
      hostName = null;
      realmInName = null;
    } else {
      serviceName = match.group(1);
      hostName = match.group(3);
      realmInName = match.group(4);
    }
    if (realmInName != null && !realmInName.isEmpty() && !realmInName.equals(realm)) {
      throw new GuardianException(52009, new String[]{reqName});
    }
    return hostName == null ? serviceName : serviceName + "/" + hostName;
  }

  /**
   * A null session or the generateKeytab permission allows any names; otherwise each name's part
   * before the first '/' must be the caller or HTTP or host. Example: caller "bob" may request
   * ["bob/web1","HTTP/web1"] but not ["carol"].
   */
  private void checkGenerateKeytabs(SessionVo sessionVo, List<String> users) throws GuardianException {
    if (sessionVo == null) {
      return;
    }

    if (AuthUtil.checkAuthorized(sessionVo, "generateKeytab")) {
      return;
    }
    String currentUser = sessionVo.getUserId();
    Set<String> commonPrincs = new HashSet<>(Arrays.asList("HTTP", "host"));

    boolean allow = true;
    for (String user : users) {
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
            new String[]{"User [" + sessionVo.getUserId() +"] has no the permission to generate keytab for " + StringUtils.asString(users)});

  }

  /**
   * Names containing '/' are created as system users with no roles, others as regular users with
   * "public"; each gets a random 20-character alphanumeric password. Any GuardianException from
   * lookup or creation is rewrapped as 52005 with the original as cause.
   */
  private void checkUsers(SessionVo session, List<String> users) throws GuardianException {
    try {
      for (String user : users) {
        if (userDao.getUser(user) == null) {
          boolean isSystem = user.contains("/");
          UserVo userVo = new UserVo();
          userVo.setUsername(user);
          userVo.setUserPassword(RandomStringUtils.randomAlphanumeric(20));
          userVo.setSystem(isSystem);
          userVo.setRoles(isSystem ? null : Collections.singletonList("public"));
          addUser(session, userVo);
        }
      }
    } catch (GuardianException e) {
      throw new GuardianException(52005, e, new String[0]);
    }
  }

  /**
   * Permissions are reduced to owner read/write before the keytab is written, so the key material
   * is only written into an owner-only file; the file is removed when the JVM exits, and an
   * IOException becomes 52006.
   */
  private String generateKeytabFile(List<String> users, String keytabFile) throws GuardianException {
    Keytab keytab = this.userDao.generateKeytab(users);

    try {
      File ktFile = File.createTempFile(keytabFile, ".keytab");
      Set<PosixFilePermission> permissions = new HashSet<>();
      permissions.add(PosixFilePermission.OWNER_READ);
      permissions.add(PosixFilePermission.OWNER_WRITE);
      Files.setPosixFilePermissions(ktFile.toPath(), permissions);
      ktFile.deleteOnExit();
      keytab.write(ktFile);
      return ktFile.getAbsolutePath();
    } catch (IOException e) {
      throw new GuardianException(52006, e, new String[0]);
    }
  }
}
