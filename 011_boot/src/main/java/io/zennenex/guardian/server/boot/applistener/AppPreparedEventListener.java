/*
 * Seeds the directory once the application context is prepared. It loads predefined admin roles,
 * users, groups and roles from classpath JSON through Fortress managers, then creates or repairs
 * the server's system principal and writes its password keystore and keytab. Each step treats an
 * "already exists" or "already assigned" error as success, so running on every startup converges
 * instead of failing. The steps share the static env taken from the event and run in a fixed
 * order, because group and role seeding assign members by user name.
 */
package io.zennenex.guardian.server.boot.applistener;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.Resources;

import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.conf.LdapType;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.util.KeyStoreUtil;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.metrics.MBeans;
import io.zennenex.guardian.core.metrics.connectioncheck.ApacheDsConnectionStatus;
import io.zennenex.guardian.core.metrics.connectioncheck.DatabaseConnectionStatus;
import io.zennenex.guardian.core.util.FortressUtil;
import io.zennenex.guardian.core.util.KadminUtil;
import io.zennenex.guardian.utils.Kadmin;
import io.zennenex.guardian.utils.KeytabUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.directory.fortress.core.AdminMgr;
import org.apache.directory.fortress.core.CreateException;
import org.apache.directory.fortress.core.DelAdminMgr;
import org.apache.directory.fortress.core.GroupMgr;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.UpdateException;
import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.UserAdminRole;
import org.apache.directory.fortress.core.model.UserRole;
import org.apache.directory.server.kerberos.shared.keytab.Keytab;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.Environment;

public class AppPreparedEventListener implements ApplicationListener<ApplicationPreparedEvent> {
  private static final Logger LOG = LoggerFactory.getLogger(AppPreparedEventListener.class);
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private static final SecureRandom SECURE_RANDOM = new SecureRandom();
  /**
   * Set in onApplicationEvent and read only by addSystemUser, so it must be assigned before that
   * call; because it is static, a later event overwrites it.
   */
  private static Environment env;
  
  @Override
  public void onApplicationEvent(ApplicationPreparedEvent event) {
    LOG.info("Begin initialization");
    
    env = event.getApplicationContext().getEnvironment();
    // This runs outside the try below, so an exception here is not downgraded to a warning and
    // leaves the listener before any seeding.
    registerMBean();
    
    try {
      // Users are seeded before groups and roles because those steps assign members by user name;
      // the system user comes last, after initPredefinedAdminRoles has run.
      initPredefinedAdminRoles();
      initPredefinedUsers();
      initPredefinedGroups();
      initPredefinedRoles();
      
      addSystemUser();
    } catch (Exception e) {
      // The first exception from any step, such as a missing JSON resource or one Jackson cannot
      // parse, skips every later step; startup itself continues.
      LOG.warn("Failed to run initialization during startup", e);
    }
    
    LOG.info("Initialization done");
  }
  
  /**
   * Resolves the system principal's password and makes the principal exist in the directory with
   * that password. It then grants the principal three admin roles, writes the same password to a
   * keystore and writes the principal's keys to a keytab, so the files on disk match the directory
   * entry.
   */
  private static void addSystemUser() throws Exception {
    String sysUser = env.getProperty(GuardianVars.GUARDIAN_SERVER_PRINCIPAL.varname,
        GuardianVars.GUARDIAN_SERVER_PRINCIPAL.defaultVal);
    String jksPath = env.getProperty(GuardianVars.GUARDIAN_SERVER_PASSWORD_STORE.varname);
    // Example: no keystore path and no password are configured, but a keystore exists at the
    // default path from an earlier run, so its stored password is reused instead of drawing a new
    // random one.
    if (StringUtils.isEmpty(jksPath)
        && StringUtils.isEmpty(env.getProperty(GuardianVars.GUARDIAN_SERVER_PASSWORD.varname))
        && new File(GuardianVars.GUARDIAN_SERVER_PASSWORD_STORE.defaultVal).exists()) {
      // Nothing configured: reuse the keystore written to the default location by an earlier run.
      jksPath = GuardianVars.GUARDIAN_SERVER_PASSWORD_STORE.defaultVal;
    }
    String keytabPath = env.getProperty(GuardianVars.GUARDIAN_SERVER_KEYTAB.varname,
        GuardianVars.GUARDIAN_SERVER_KEYTAB.defaultVal);
    
    // Fallback value of 20 characters drawn from SecureRandom; with start and end both 0 and both
    // flags set, only ASCII letters and digits are produced.
    String password = RandomStringUtils.random(20, 0, 0, true, true, null, SECURE_RANDOM);
    
    try {
      if (StringUtils.isEmpty(jksPath)) {
        // Without a keystore, the configured password wins; if none is configured, the random
        // value stays.
        password = env.getProperty(GuardianVars.GUARDIAN_SERVER_PASSWORD.varname, password);
      } else {
        // The keystore entry alias is the store property's variable name, the same alias the
        // keystore is written with further down.
        password = KeyStoreUtil.read(jksPath, GuardianVars.GUARDIAN_SERVER_PASSWORD_STORE.varname);
      }
    } catch (GuardianException e) {
      // If the read fails, password still holds the random value, so the principal gets that new
      // password and the keystore at jksPath is rewritten with it.
      LOG.error(String.format(
          "Error reading password from jks file, assign a random password for %s", sysUser), e);
    }
    
    // Add sys user
    boolean sysUserAlreadyExisted = false;
    // This client is reused below for the password reset and for keytab generation.
    Kadmin kadmin = KadminUtil.createKadminLocal();
    try {
      kadmin.addPrincipal(sysUser, password);
    } catch (Exception e) {
      // Only an existing entry is tolerated; any other error is rethrown and skips role
      // assignment, the keystore and the keytab.
      if (e instanceof LdapEntryAlreadyExistsException) {
        sysUserAlreadyExisted = true;
      } else {
        throw e;
      }
    }

    // Check whether the existing sys user still authenticates with the password
    if (sysUserAlreadyExisted) {
      // A second client logs in as the system user with the resolved password. listPrincipals
      // serves only as a login probe, and an authentication failure means the directory holds a
      // different password.
      Kadmin kadminGuardian = KadminUtil.createKadminLocal();
      kadminGuardian.setUser(sysUser);
      kadminGuardian.setIsSystem(true);
      kadminGuardian.setPassword(password);
      try {
        kadminGuardian.listPrincipals();
        // password has not been changed
        LOG.info("System user {} already exists and password has not been changed.", sysUser);
      } catch (LdapAuthenticationException lae) {
        // Authentication failed, so reset the password
        LOG.info("System user {} already exists and password has been changed, update password for it",
            sysUser);
        // The reset goes through the first client, not the one that just failed to authenticate.
        kadmin.changePassword(sysUser, password);
      }
    }
    
    // Add admin roles for sys user
    String[] roleList = {"perm-admin", "role-admin", "group-admin"};
    DelAdminMgr delAdminMgr = FortressUtil.createPrivilegedDelAdminMgr();
    // Each role is tried on its own: error id 9021 counts as already assigned, and any other
    // failure is logged so the next role is still tried.
    for (String role : roleList) {
      try {
        delAdminMgr.assignUser(new UserAdminRole(sysUser, role), true);
      } catch (SecurityException e) {        
        if (e.getErrorId() == 9021) {
          LOG.info("admin role {} already assigned to user {}", role, sysUser);
        } else {
          // Ignore, such as user not found exception or entry not found exception
          LOG.error("Failed when assigning {} to user {}", role, sysUser, e);
        }        
      }
    }
    
    // Generate jks file. Make sure the password is the exactly same as the one added to LdapServer
    if (StringUtils.isEmpty(jksPath)) {
      // With no configured path, the keystore goes to the default location, which the check at the
      // top of this method picks up on the next startup.
      jksPath = GuardianVars.GUARDIAN_SERVER_PASSWORD_STORE.defaultVal;
    }
    try {
      // Stores the password under the same alias that is read above; a failure is only logged, and
      // the keytab is still generated.
      io.zennenex.guardian.utils.KeyStoreUtil.main(new String[] {"-a",
          GuardianVars.GUARDIAN_SERVER_PASSWORD_STORE.varname, "-f", jksPath, "-p", password});
    } catch (Exception e) {
      LOG.error("Exception occurred when generating jks file for {}", sysUser, e);
    }
    
    // Generate keytab. Make sure the password is the exactly same as the one added to LdapServer
    try {
      // Builds the keytab from the principal's keys now held in the directory and writes it to the
      // configured or default keytab path.
      Keytab keytab = kadmin.generateKeytab(sysUser);
      KeytabUtil ktUtil = new KeytabUtil();
      ktUtil.setKeytabEntries(keytab.getEntries());
      ktUtil.write(new File(keytabPath));
    } catch (Exception e) {
      LOG.error("Exception occurred when generating keytab file for {}", sysUser, e);
    }
  }
  
  private static void registerMBean() {
    // Both MBeans go under the same ConnectionStatus group, one for each backing store checked.
    MBeans.register("ConnectionStatus", "ApacheDsConnectionStatus",
      new ApacheDsConnectionStatus());
    MBeans.register("ConnectionStatus", "DatabaseConnectionStatus",
      new DatabaseConnectionStatus());
  }

  /**
   * Target type for Jackson when reading predefinedAdminRoles.json: each array element fills role
   * and permissions through the setters, and initPredefinedAdminRoles reads the fields directly.
   */
  private static final class PredefinedAdminRole {
    private AdminRole role;
    List<Permission> permissions;

    public void setRole(AdminRole role) {
      this.role = role;
    }

    public void setPermissions(List<Permission> permissions) {
      this.permissions = permissions;
    }
  }

  /**
   * Jackson target for predefinedGroups.json: a group plus the users to place in it.
   */
  private static final class PredefinedGroup {
    private GroupVo group;
    private List<UserVo> users;

    public void setGroup(GroupVo group) {
      this.group = group;
    }

    public void setUsers(List<UserVo> users) {
      this.users = users;
    }
  }

  /**
   * Jackson target for predefinedRoles.json: a role plus the users to assign it to.
   */
  private static final class PredefinedRole {
    private RoleVo role;
    private List<UserVo> users;

    public void setRole(RoleVo role) {
      this.role = role;
    }

    public void setUsers(List<UserVo> users) {
      this.users = users;
    }
  }

  /**
   * Jackson target for predefinedUsers.json, one user per array element.
   */
  private static final class PredefinedUser {
    private UserVo user;

    public void setUser(UserVo user) {
      this.user = user;
    }
  }

  /**
   * Adds each predefined admin role, then grants its permissions. Error 9029 on a CreateException
   * means the role exists, and granting still proceeds, so permissions newly listed in the JSON
   * are added on a later run; any other add failure skips that role's permissions.
   */
  private static void initPredefinedAdminRoles() throws IOException, GuardianException {
    // Guava's getResource throws IllegalArgumentException when the resource is absent, which ends
    // all seeding in onApplicationEvent.
    URL url = Resources.getResource("predefinedAdminRoles.json");
    String roleContent = Resources.toString(url, Charsets.UTF_8);
    List<PredefinedAdminRole> preRoles = OBJECT_MAPPER.<List<PredefinedAdminRole>>readValue(
        roleContent, new TypeReference<List<PredefinedAdminRole>>() {});

    DelAdminMgr delAdminMgr = FortressUtil.createPrivilegedDelAdminMgr();
    for (PredefinedAdminRole preRole : preRoles) {
      try {
        delAdminMgr.addRole(preRole.role);
      } catch (SecurityException se) {
        if (se instanceof CreateException && se.getErrorId() == 9029) {
          LOG.info("Role {} already exists", preRole.role.getName());
        } else {
          LOG.error("Failed to add role {}", preRole.role.getName(), se);
          continue;
        }
      }

      for (Permission perm : preRole.permissions) {
        try {
          delAdminMgr.grantPermission(perm, preRole.role);
        } catch (SecurityException se) {
          // Error 3015 on an UpdateException counts as the permission already being granted; other
          // grant failures are logged and the next permission is tried.
          if (se instanceof UpdateException && se.getErrorId() == 3015) {
            LOG.info("Permission {}:{} already granted to role {}", perm.getObjName(),
                perm.getOpName(), preRole.role.getName());
          } else {
            LOG.error("Failed to assign permission {}:{} to role {}", perm.getObjName(), perm.getOpName(),
                preRole.role.getName(), se);
          }
        }
      }
    }
  }

  /**
   * Creates each predefined group, then adds its listed users one by one, tolerating groups and
   * memberships that already exist.
   */
  private static void initPredefinedGroups() throws IOException, GuardianException {
    URL url = Resources.getResource("predefinedGroups.json");
    String content = Resources.toString(url, Charsets.UTF_8);
    List<PredefinedGroup> preGroups = OBJECT_MAPPER.<List<PredefinedGroup>>readValue(content,
        new TypeReference<List<PredefinedGroup>>() {});

    GroupMgr groupMgr = FortressUtil.createPrivilegedGroupMgr();
    for (PredefinedGroup preGroup : preGroups) {
      try {
        // Group member attribute should not be a user.
        Group group = FortressUtil.fromGroupVo(preGroup.group);
        // The group is created with an empty member value flagged as a DN, so no user is stored as
        // a member at creation; users are linked afterwards through assign.
        group.setMemberDn(true);
        group.setMember("");
        groupMgr.add(group);
      } catch (SecurityException e) {
        // Existence is recognised here by the LDAP cause type, not by an error id; any other
        // failure skips that group's user assignments.
        if (e.getCause() != null && e.getCause() instanceof LdapEntryAlreadyExistsException) {
          LOG.info("Group {} already exists", preGroup.group.getGroupName());
        } else {
          LOG.error("Failed to add group {}", preGroup.group.getGroupName(), e);
          continue;
        }
      }

      for (UserVo userVo : preGroup.users) {
        try {
          // A fresh Group is built from the VO for each assignment instead of reusing the one with
          // the cleared member.
          groupMgr.assign(FortressUtil.fromGroupVo(preGroup.group), userVo.getUserName());
        } catch (SecurityException e) {
          // Error id 10317 counts as the user already being in the group.
          if (e.getErrorId() == 10317) {
            LOG.info("group {} already assigned to user {}", preGroup.group.getGroupName(), userVo.getUserName());
          } else {
            LOG.error("Failed to assign group {} to user {}", preGroup.group.getGroupName(),
                userVo.getUserName(), e);
          }
        }
      }
    }
  }

  /**
   * Creates each predefined role and assigns it to its listed users, following the same
   * exists-then-assign pattern as the groups.
   */
  private static void initPredefinedRoles() throws IOException, GuardianException {
    URL url = Resources.getResource("predefinedRoles.json");
    String content = Resources.toString(url, Charsets.UTF_8);
    List<PredefinedRole> preRoles = OBJECT_MAPPER.<List<PredefinedRole>>readValue(content,
        new TypeReference<List<PredefinedRole>>() {});

    AdminMgr adminMgr = FortressUtil.createPrivilegedAdminMgr();
    for (PredefinedRole preRole : preRoles) {
      try {
        adminMgr.addRole(FortressUtil.fromRoleVo(preRole.role));
      } catch (SecurityException e) {
        if (e.getCause() != null && e.getCause() instanceof LdapEntryAlreadyExistsException) {
          LOG.info("Role {} already exists", preRole.role.getRoleName());
        } else {
          LOG.error("Failed to add role {}", preRole.role.getRoleName(), e);
          continue;
        }
      }

      for (UserVo userVo : preRole.users) {
        try {
          adminMgr.assignUser(new UserRole(userVo.getUserName(), preRole.role.getRoleName()));
        } catch (SecurityException e) {
          // Error id 2008 counts as the role already being assigned.
          if (e.getErrorId() == 2008) {
            LOG.info("role {} already assigned to user {}", preRole.role.getRoleName(),
                userVo.getUserName());
          } else {
            LOG.error("Failed to assign role {} to user {}", preRole.role.getRoleName(),
                userVo.getUserName(), e);
          }
        }
      }
    }
  }

  /**
   * Adds each predefined user and gives every one the role named public.
   */
  private static void initPredefinedUsers() throws IOException, GuardianException {
    URL url = Resources.getResource("predefinedUsers.json");
    String content = Resources.toString(url, Charsets.UTF_8);
    List<PredefinedUser> preUsers = OBJECT_MAPPER.<List<PredefinedUser>>readValue(content,
        new TypeReference<List<PredefinedUser>>() {});

    AdminMgr adminMgr = FortressUtil.createPrivilegedAdminMgr();
    for (PredefinedUser preUser : preUsers) {
      // A missing or empty password is replaced with a random 20-character alphanumeric one before
      // the user is added.
      if (StringUtils.isEmpty(preUser.user.getUserPassword())) {
        // 默认密码长度20
        preUser.user.setUserPassword(RandomStringUtils.random(20, 0, 0, true, true, null, SECURE_RANDOM));
      }

      try {
        adminMgr.addUser(FortressUtil.fromUserVo(preUser.user, LdapType.APACHEDS));
      } catch (SecurityException e) {
        // Unlike groups and roles, a failed add does not skip the step below, so the public role
        // is still attempted for every listed user.
        if (e.getCause() != null && e.getCause() instanceof LdapEntryAlreadyExistsException) {
          LOG.info("User {} already exists", preUser.user.getUserName());
        } else {
          LOG.error("Failed to add user {}", preUser.user, e);
        }
      }

      try {
        adminMgr.assignUser(new UserRole(preUser.user.getUserName(), "public"));
      } catch (SecurityException e) {
        if (e.getErrorId() == 2008) {
          LOG.info("role {} already assigned to user {}", "public",
              preUser.user.getUserName());
        } else {
          LOG.error("Failed to assign role {} to user {}", "public",
              preUser.user.getUserName(), e);
        }
      }
    }
  }
}
