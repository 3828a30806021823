/*
 * Converts between Guardian's value objects (users, groups, org units, roles, admin roles,
 * permissions, quotas, services, password policies) and Apache Fortress model objects, and hands
 * out Fortress manager instances. Conversions toward the value objects turn LDAP DNs into plain
 * ids through dnToUid, parse LDAP timestamps through parseTime, and turn parent and child sets
 * into case-insensitive sorted sets. Class loading reads the allowReadEverything flag and creates
 * a shared group manager and review manager; toUserVo uses those two managers and recreates them
 * if loading left them null. The manager factory wrappers turn any creation failure into
 * GuardianException 60002, and a null session picks the factory call that takes no session.
 */
package io.zennenex.guardian.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.conf.LdapType;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.OrgUnitType;
import io.zennenex.guardian.common.model.OrgUnitVo;
import io.zennenex.guardian.common.model.PermObjVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PwPolicyVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.internal.AdminRoleVo;
import io.zennenex.guardian.core.entity.Principal;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.fortress.core.AccessMgr;
import org.apache.directory.fortress.core.AccessMgrFactory;
import org.apache.directory.fortress.core.AdminMgr;
import org.apache.directory.fortress.core.AdminMgrFactory;
import org.apache.directory.fortress.core.ConfigMgr;
import org.apache.directory.fortress.core.ConfigMgrFactory;
import org.apache.directory.fortress.core.DelAdminMgr;
import org.apache.directory.fortress.core.DelAdminMgrFactory;
import org.apache.directory.fortress.core.DelReviewMgr;
import org.apache.directory.fortress.core.DelReviewMgrFactory;
import org.apache.directory.fortress.core.GroupMgr;
import org.apache.directory.fortress.core.GroupMgrFactory;
import org.apache.directory.fortress.core.PwPolicyMgr;
import org.apache.directory.fortress.core.PwPolicyMgrFactory;
import org.apache.directory.fortress.core.ReviewMgr;
import org.apache.directory.fortress.core.ReviewMgrFactory;
import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.OrgUnit;
import org.apache.directory.fortress.core.model.PermObj;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.PwPolicy;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.Service;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserRole;
import org.apache.directory.fortress.core.model.quota.Quota;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for Fortress. This class has explicit dependencies on Fortress.
 */
@Deprecated
public class FortressUtil {

  private static final Logger LOG = LoggerFactory.getLogger(FortressUtil.class);

  /**
   * Default user org unit: fromUserVo uses it when the department is null or empty, and checkOU
   * uses it when the given ou is empty and the type is USER.
   */
  public static final String DEFAULT_OS_U = "People";

  /**
   * Default permission org unit, used by checkOU when the given ou is empty and the type is
   * anything other than USER.
   */
  public static final String DEFAULT_OS_P = "Permissions";

  public static final String OS_P_ALL = "All";

  /**
   * Property key under which fromUserVo stores the full name on the Fortress User, and from which
   * toUserVo reads it back.
   */
  public static final String FULLNAME = "fullName";

  public static final String GIDNUMBER = "gidNumber";

  /**
   * Property key that lockUser sets to "true" and unlockUser sets to "false".
   */
  public static final String USERLOCKED = "userLocked";

  /**
   * Property key holding the lock time; lockUser writes a local "yyyy/MM/dd HH:mm:ss" string,
   * unlockUser writes an empty string, and toUserVo copies the value unparsed into the UserVo.
   */
  public static final String LOCKEDTIME = "lockedTime";

  /**
   * Every Group built by fromGroupVo gets this fixed protocol value, whatever the GroupVo holds.
   */
  public static final String GROUP_PROTOCOL = "configProtocol";

  public static final String GROUP_PLACEHOLDER = "";

  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the pattern expects
   * 14 date-time digits, a dot, three millisecond digits and a literal Z, which is the shape
   * parseTime reads from Fortress create and modify times.
   */
  public static final ThreadLocal<DateFormat> dateFormat = new ThreadLocal<DateFormat>() {
    @Override
    protected DateFormat initialValue() {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'");
      // The trailing Z is matched as a literal, so the zone must be set here; without it the time
      // would be read in the JVM's default zone and shifted.
      simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      return simpleDateFormat;
    }
  };

  /**
   * Created once during class loading; toUserVo recreates it if class loading left it null after a
   * failure.
   */
  private static GroupMgr groupMgr;

  /**
   * Same lifecycle as groupMgr: set during class loading, recreated lazily by toUserVo when null.
   */
  private static ReviewMgr reviewMgr;

  /**
   * When true, createReviewMgr and createGroupMgr called with readOnly true ignore the session and
   * build a session-less manager.
   */
  private static boolean allowReadEverything;

  static {
    // The flag is read before the managers are created, so it still takes effect when manager
    // creation fails; a Fortress SecurityException is only logged, which leaves both managers null
    // and lets the class load anyway.
    try {
      GuardianConfiguration conf = new GuardianConfiguration();
      allowReadEverything = conf.getBoolean(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
          GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);
      groupMgr = GroupMgrFactory.createInstance();
      reviewMgr = ReviewMgrFactory.createInstance();
    } catch (org.apache.directory.fortress.core.SecurityException se) {
      LOG.error("Cannot initiate fortress mangers due to: ", se);
      LOG.error("Caused by: ", se.getCause());
    }
  }


  /**
   * Returns null both for null input and for text the pattern cannot parse; parse failures are
   * logged as warnings and never thrown, so callers get a null time instead of an error.
   */
  public static Timestamp parseTime(String utcTime) {
    if (utcTime == null) return null;
    try {
      // Uses the calling thread's own formatter from the ThreadLocal, so concurrent conversions do
      // not share parser state.
      Date date = dateFormat.get().parse(utcTime);
      return new Timestamp(date.getTime());
    } catch (ParseException e) {
      LOG.warn("Error occurs when parsing time {}", utcTime, e);
    }
    return null;
  }

  /**
   * Builds a Fortress User from a UserVo; a null UserVo gives null, and optional contact fields
   * are copied only when non-empty so blank strings never reach the directory.
   */
  public static User fromUserVo(UserVo userVo, LdapType ldapType) {

    if (userVo == null) {
      return null;
    }
    // The Guardian user name becomes the Fortress userId, which the reverse conversion reads back
    // as the user name.
    User fortressUser = new User(userVo.getUserName());
    // A null full name leaves the property unset.
    if (userVo.getFullName() != null) {
      fortressUser.addProperty(FULLNAME, userVo.getFullName());
    }
    if (StringUtils.isNotEmpty(userVo.getUserEmail())) {
      fortressUser.setEmail(userVo.getUserEmail());
    }

    if (StringUtils.isNotEmpty(userVo.getPhone())) {
      fortressUser.setPhone(userVo.getPhone());
    }

    if (StringUtils.isNotEmpty(userVo.getMobile())) {
      fortressUser.setMobile(userVo.getMobile());
    }

    // Unlike the contact fields, the description is copied even when null or empty.
    fortressUser.setDescription(userVo.getUserDescription());

    // A null or empty department falls back to DEFAULT_OS_U, so every converted user has an org
    // unit.
    if (!StringUtils.isEmpty(userVo.getUserDept())) {
      fortressUser.setOu(userVo.getUserDept());
    } else {
      fortressUser.setOu(DEFAULT_OS_U);
    }
    if (!StringUtils.isEmpty(userVo.getGidNumber())) {
      fortressUser.setGidNumber(userVo.getGidNumber());
    }

    // For OpenLDAP the supplied password is ignored entirely; user "alice" gets the password
    // "{SASL}alice". For other LDAP types a null password leaves it unset, while an empty string
    // sets an empty password.
    if (ldapType == LdapType.OPENLDAP) {
      //For OpenLDAP, the password is delegated via SASL.
      String password = "{SASL}" + userVo.getUserName();
      fortressUser.setPassword(password.toCharArray());
    } else {
      if (userVo.getUserPassword() != null) {
        fortressUser.setPassword(userVo.getUserPassword().toCharArray());
      }
    }
    return fortressUser;
  }

  /**
   * Shortcut that always looks up the user's groups and roles.
   */
  public static UserVo toUserVo(User user, LdapType ldapType) {
    return toUserVo(user, ldapType, true);
  }

  /**
   * Builds a UserVo from a Fortress User, returning null for null input; with withGroupRole false
   * no directory lookups are made, and groups and roles are left unset.
   */
  public static UserVo toUserVo(User user, LdapType ldapType, boolean withGroupRole) {
    if (user == null) {
      return null;
    }
    UserVo userVo = new UserVo();

    userVo.setUserName(user.getUserId());
    userVo.setFullName(user.getProperty(FULLNAME));
    userVo.setUserDept(user.getOu());
    // Fortress keeps lists of emails, phones and mobiles, but only the first entry of each
    // survives the conversion; a null or empty list leaves the field unset.
    if (user.getEmails() != null && user.getEmails().size() != 0) {
      userVo.setUserEmail(user.getEmails().get(0));
    }

    if (user.getPhones() != null && user.getPhones().size() != 0) {
      userVo.setPhone(user.getPhones().get(0));
    }

    if (user.getMobiles() != null && user.getMobiles().size() != 0) {
      userVo.setMobile(user.getMobiles().get(0));
    }

    userVo.setUserDescription(user.getDescription());
    // This first value comes from Fortress; the OpenLDAP branch below can only raise it to true
    // from the KDC, never clear it.
    userVo.setUserLocked(user.isLocked());
    userVo.setGidNumber(user.getGidNumber());
    userVo.setUidNumber(user.getUidNumber());

    // Both times go through parseTime, so a missing or malformed timestamp yields null rather than
    // an exception.
    userVo.setCreateTime(FortressUtil.parseTime(user.getCreateTime()));
    userVo.setModifyTime(FortressUtil.parseTime(user.getModifyTime()));

    if (ldapType == LdapType.OPENLDAP) {
      //For OpenLDAP, we check whether the principal is locked in the KDC.
      try {
        // If the KDC cannot be queried, the IOException is logged and the lock state read from
        // Fortress is kept.
        if (KerberosUtil.isLocked(new Principal(user.getUserId()))) {
          userVo.setUserLocked(true);
        }
      } catch (IOException e) {
        LOG.warn("Cannot check whether the user is locked in KDC.", e);
      }
    } else {
      userVo.setUserLocked(user.isLocked());
    }
    userVo.setLockedTime(user.getProperty(LOCKEDTIME));
    if (withGroupRole) {

      /**
       * Query all related groups and then set to userVo
       */
      try {
        // Recreates the shared manager when class loading failed to build it; a SecurityException
        // here is caught below like a lookup failure.
        if (groupMgr == null) {
          groupMgr = GroupMgrFactory.createInstance();
        }
        // Only group names are kept; on a SecurityException the groups field stays unset rather
        // than becoming an empty list.
        List<Group> groups = groupMgr.find(user);
        List<String> groupVos = new ArrayList<String>();
        if (groups != null) {
          for (Group group : groups) {
            groupVos.add(group.getName());
          }
        }
        userVo.setGroups(groupVos);
      } catch (org.apache.directory.fortress.core.SecurityException se) {
        LOG.error("Error happens during find groups due to: ", se);
        LOG.error("Caused by: ", se.getCause());
      }

      /**
       *Query all related roles and then set to userVo;
       */
      try {
        // Same lazy recreation as for groupMgr above.
        if (reviewMgr == null) {
          reviewMgr = ReviewMgrFactory.createInstance();
        }
        // Only role names are kept; a null result gives an empty list, while a SecurityException
        // leaves the roles field unset.
        List<UserRole> userRoleList = reviewMgr.assignedRoles(user);
        List<String> roles = new ArrayList<String>();
        if (userRoleList != null) {
          for (UserRole userRole : userRoleList) {
            roles.add(userRole.getName());
          }
        }
        userVo.setRoles(roles);
      } catch (org.apache.directory.fortress.core.SecurityException se) {
        LOG.error("Error happens during find roles due to: ", se);
        LOG.error("Caused by: ", se.getCause());
      }
    }

    return userVo;
  }

  /**
   * Only the name and description are carried over, plus the fixed GROUP_PROTOCOL; members,
   * owners, roles and hierarchy in the GroupVo are not set on the Group.
   */
  public static Group fromGroupVo(GroupVo groupVo) {
    if (groupVo == null) {
      return null;
    }

    Group group = new Group(groupVo.getGroupName());
    group.setProtocol(GROUP_PROTOCOL);
    group.setDescription(groupVo.getGroupDescription());
    return group;
  }

  /**
   * Builds a GroupVo from a Fortress Group; parents and children become case-insensitive sorted
   * sets, and member and owner DNs are reduced to uids.
   */
  public static GroupVo toGroupVo(Group group) {
    if (group == null) {
      return null;
    }
    GroupVo groupVo = new GroupVo();

    groupVo.setGroupName(group.getName());
    groupVo.setGroupDescription(group.getDescription());
    groupVo.setGidNumber(group.getGidNumber());
    groupVo.setParents(FortressUtil.set2NonSenstiveTreeSet(group.getParents()));
    groupVo.setChildren(FortressUtil.set2NonSenstiveTreeSet(group.getChildren()));
    groupVo.setCreateTime(FortressUtil.parseTime(group.getCreateTime()));
    groupVo.setModifyTime(FortressUtil.parseTime(group.getModifyTime()));

    // Each non-empty member DN is reduced with the "uid" prefix, so "uid=bob,ou=People" becomes
    // "bob"; null or empty entries are skipped.
    List<String> dns = group.getMembers();
    List<String> users = new ArrayList<String>();
    if (dns != null) {
      for (String dn : dns) {
        if (StringUtils.isNotEmpty(dn)) {
          users.add(FortressUtil.dnToUid(dn));
        }

      }
    }
    groupVo.setUsers(users);

    // Role names are copied unchanged in the iteration order of the set Fortress returns.
    Set<String> roleNames = group.getRoles();
    List<String> roles = new ArrayList<String>();
    if (roleNames != null) {
      for (String roleName : roleNames) {
        roles.add(roleName);
      }
    }
    groupVo.setRoles(roles);

    // Owners go through the same DN-to-uid reduction and empty-entry skip as members.
    dns = group.getOwners();
    users = new ArrayList<String>();
    if (dns != null) {
      for (String dn : dns) {
        if (StringUtils.isNotEmpty(dn)) {
          users.add(FortressUtil.dnToUid(dn));
        }

      }
    }
    groupVo.setOwners(users);

    return groupVo;
  }

  /**
   * The org unit type is mapped by enum constant name, so a type with no same-named OrgUnit.Type
   * constant throws IllegalArgumentException, and a null type throws NullPointerException.
   */
  public static OrgUnit fromOrgUnitVo(OrgUnitVo orgUnitVo) {
    if (orgUnitVo == null) {
      return null;
    }

    OrgUnit orgUnit = new OrgUnit();
    orgUnit.setType(Enum.valueOf(OrgUnit.Type.class, orgUnitVo.getOrgUnitType().toString()));
    orgUnit.setName(orgUnitVo.getName());
    orgUnit.setDescription(orgUnitVo.getDescription());
    return orgUnit;
  }

  public static OrgUnitVo toOrgUnitVo(OrgUnit orgUnit) {
    if (orgUnit == null) {
      return null;
    }
    OrgUnitVo orgUnitVo = new OrgUnitVo();
    // Reverse name-based enum mapping; a Fortress type with no same-named OrgUnitType constant
    // throws IllegalArgumentException.
    orgUnitVo.setOrgUnitType(Enum.valueOf(OrgUnitType.class, orgUnit.getType().toString()));
    orgUnitVo.setName(orgUnit.getName());
    orgUnitVo.setDescription(orgUnit.getDescription());
    // Parents and children are passed straight through, without the case-insensitive TreeSet used
    // for groups and roles.
    orgUnitVo.setParents(orgUnit.getParents());
    orgUnitVo.setChildren(orgUnit.getChildren());
    return orgUnitVo;
  }

  /**
   * Only the role name and description are carried over to the Fortress Role.
   */
  public static Role fromRoleVo(RoleVo roleVo) {
    if (roleVo == null) {
      return null;
    }

    Role role = new Role(roleVo.getRoleName());
    role.setDescription(roleVo.getRoleDescription());
    return role;
  }

  public static RoleVo toRoleVo(Role role) {
    if (role == null) {
      return null;
    }

    RoleVo roleVo = new RoleVo();
    roleVo.setRoleName(role.getName());
    roleVo.setRoleDescription(role.getDescription());

    // Occupant DNs are reduced with the "uid" prefix; unlike group members, empty entries are not
    // skipped, and an empty DN maps to an empty string.
    List<String> dns = role.getOccupants();
    List<String> userList = new ArrayList<String>();
    if (dns != null) {
      for (String dn : dns) {
        userList.add(FortressUtil.dnToUid(dn));
      }
    }
    roleVo.setUsers(userList);

    // Group DNs use the "cn" prefix, so "cn=dev,ou=Groups" becomes "dev"; a DN without a cn part
    // yields an empty string.
    List<String> groupDns = role.getGroups();
    List<String> groups = new ArrayList<String>();
    if (groupDns != null) {
      for (String dn : groupDns) {
        groups.add(FortressUtil.dnToUid(dn, "cn"));
      }
    }

    roleVo.setGroups(groups);

    roleVo.setCreateTime(FortressUtil.parseTime(role.getCreateTime()));
    roleVo.setModifyTime(FortressUtil.parseTime(role.getModifyTime()));

    // Parent and child role names become case-insensitive sorted sets, so names differing only in
    // case collapse into one entry.
    roleVo.setParents(FortressUtil.set2NonSenstiveTreeSet(role.getParents()));
    roleVo.setChildren(FortressUtil.set2NonSenstiveTreeSet(role.getChildren()));
    return roleVo;
  }

  /**
   * Copies the name, the description and the osU and osP sets; occupants are not carried into the
   * AdminRole.
   */
  public static AdminRole fromAdminRoleVo(AdminRoleVo adminRoleVo) {
    if (adminRoleVo == null) {
      return null;
    }
    AdminRole adminRole = new AdminRole(adminRoleVo.getRoleName());
    adminRole.setDescription(adminRoleVo.getRoleDescription());
    adminRole.setOsUSet(adminRoleVo.getOsUSet());
    adminRole.setOsPSet(adminRoleVo.getOsPSet());
    return adminRole;
  }

  public static AdminRoleVo toAdminRoleVo(AdminRole adminRole) {
    if (adminRole == null) {
      return null;
    }
    AdminRoleVo adminRoleVo = new AdminRoleVo(adminRole.getName());
    adminRoleVo.setRoleDescription(adminRole.getDescription());
    adminRoleVo.setOsUSet(adminRole.getOsUSet());
    adminRoleVo.setOsPSet(adminRole.getOsPSet());

    // Occupant DNs are reduced to uids the same way as for ordinary roles.
    List<String> dns = adminRole.getOccupants();
    List<String> userList = new ArrayList<String>();
    if (dns != null) {
      for (String dn : dns) {
        userList.add(FortressUtil.dnToUid(dn));
      }
    }
    adminRoleVo.setUsers(userList);
    return adminRoleVo;
  }

  /**
   * Passes the Vo's data source and then its component to the PermObj constructor; toPermObjVo
   * builds the Vo from the object's ou and then its name.
   */
  public static PermObj fromPermObjVo(PermObjVo permObjVo) {
    if (permObjVo == null) {
      return null;
    }
    return new PermObj(permObjVo.getDataSource(), permObjVo.getComponent());
  }

  public static PermObjVo toPermObjVo(PermObj permObj) {
    if (permObj == null) {
      return null;
    }
    return new PermObjVo(permObj.getOu(), permObj.getObjName());
  }


  /**
   * Builds a Permission that carries the given admin flag; grantable and heritable are not copied
   * in this overload, unlike the one-argument version.
   */
  public static Permission fromPermissionVo(PermissionVo permVo, boolean admin) {
    if (permVo == null) {
      return null;
    }
    Permission perm = new Permission(permVo.getDataSource(), permVo.getAction(), admin);
    perm.setOu(permVo.getComponent());
    return perm;
  }

  /**
   * The component is stored as the Permission's ou, and the grantable and heritable flags come
   * from the Vo; no admin flag is passed.
   */
  public static Permission fromPermissionVo(PermissionVo permVo) {
    if (permVo == null) {
      return null;
    }
    Permission permission = new Permission(permVo.getDataSource(), permVo.getAction());
    permission.setOu(permVo.getComponent());
    permission.setGrantable(permVo.isGrantable());
    permission.setHeritable(permVo.isHeritable());
    return permission;
  }

  /**
   * Copies the object-level heritable, grantable and admin flags; the object name stays a list.
   */
  public static PermissionVo toPermissionVo(Permission perm) {
    if (perm == null) {
      return null;
    }
    List<String> permObjName = perm.getObjName();
    String ou = perm.getOu();
    String action = perm.getOpName();
    return new PermissionVo(ou, permObjName, action, perm.isHeritable(), perm.isGrantable(),
        perm.isAdmin());
  }

  /**
   * Builds a PermissionVo as seen by one principal: heritable is true only for GROUP principals
   * whose upper-cased name is in the heritable groups, and grantable is looked up, using the name
   * as given, in the grantable set for the principal's type. For example, group "dev" is heritable
   * if the set holds "DEV", but is grantable only if it holds "dev". A null principalType throws
   * NullPointerException at the switch.
   */
  public static PermissionVo toPermissionVo(Permission perm, String principal,
                                            PrincipalType principalType) {
    if (perm == null) {
      return null;
    }
    List<String> permObjName = perm.getObjName();
    String ou = perm.getOu();
    String action = perm.getOpName();
    boolean heritable = (principalType == PrincipalType.GROUP) && perm.getHeritableGroups().contains(principal.toUpperCase());

    boolean grantable = false;
    switch (principalType) {
      case USER:
        if (perm.getGrantableUsers().contains(principal)) grantable = true;
        break;
      case ROLE:
        if (perm.getGrantableRoles().contains(principal)) grantable = true;
        break;
      case GROUP:
        if (perm.getGrantableGroups().contains(principal)) grantable = true;
        break;
      // Any principal type without a case above is never grantable.
      default:
        break;
    }
    return new PermissionVo(ou, permObjName, action, heritable, grantable,
        perm.isAdmin());
  }

  //Quota format conversion function.
  public static Quota fromQuotaVo(QuotaVo quotaVo) throws GuardianException {
    // The properties map is written as one JSON string with Jackson; a serialization failure
    // becomes GuardianException 61001, and null properties leave the quota without properties.
    Quota quota = new Quota(quotaVo.getDataSource(), quotaVo.getComponent());
    if (quotaVo.getProperties() != null) {
      try {
        quota.setProperties((new ObjectMapper()).writeValueAsString(quotaVo.getProperties()));
      } catch (JsonProcessingException e) {
        throw new GuardianException(61001, e);
      }
    }
    return quota;
  }

  /**
   * Reverses fromQuotaVo: the JSON properties string is read into a Map of String to Object, so
   * nested JSON objects become maps; unreadable JSON becomes GuardianException 55007.
   */
  public static QuotaVo toQuotaVo(Quota quota) throws GuardianException {
    QuotaVo quotaVo = new QuotaVo(quota.getComponent(), quota.getDataSource());
    if (quota.getProperties() != null) {
      try {
        Map<String, Object> propMap = (new ObjectMapper()).readValue(quota.getProperties(),
            new TypeReference<Map<String, Object>>() {
            });
        quotaVo.setProperties(propMap);
      } catch (IOException e) {
        throw new GuardianException(55007, e);
      }
    }
    return quotaVo;
  }

  /**
   * Builds a ServiceVo from a Fortress Service; the config is stored as a JSON object string and
   * is expanded into a String-to-String map only when non-empty.
   */
  public static ServiceVo toServiceVo(Service service) {
    if (service == null) {
      return null;
    }

    ServiceVo serviceVo = new ServiceVo();
    serviceVo.setServiceName(service.getServiceName());
    serviceVo.setServiceType(service.getServiceType());
    serviceVo.setServiceHosts(service.getServiceHosts());
    serviceVo.setTimestamp(service.getTimestamp());
    serviceVo.setDescription(service.getDescription());

    if (StringUtils.isNotEmpty(service.getServiceConfig())) {
      Map<String, String> configs = new HashMap<String, String>();
      JSONObject json = JSONObject.fromObject(service.getServiceConfig());
      Iterator<String> it = json.keys();
      while (it.hasNext()) {
        String key = it.next();
        // Each config value is cast to String, so a config JSON holding a number, boolean or
        // nested object under any key throws ClassCastException.
        String value = (String) json.get(key);
        configs.put(key, value);
      }
      serviceVo.setConfigs(configs);
    }
    return serviceVo;
  }

  /**
   * Builds a Fortress Service from a ServiceVo; configs are serialized to a JSON object string
   * only when the map is non-empty.
   */
  public static Service fromServiceVo(ServiceVo serviceVo) {
    if (serviceVo == null) {
      return null;
    }

    Service service = new Service();
    service.setServiceName(serviceVo.getServiceName());
    service.setServiceType(serviceVo.getServiceType());
    service.setTimestamp(serviceVo.getTimestamp());
    service.setDescription(serviceVo.getDescription());
    List<String> hosts = serviceVo.getServiceHosts();

    // The last host in the list is also recorded as the last host: hosts [h1, h2, h3] give "h3". A
    // null or empty list leaves both fields unset.
    if (hosts != null && !hosts.isEmpty()) {
      service.setServiceHosts(hosts);
      service.setServiceLastHost(hosts.get(hosts.size() - 1));
    }
    if (serviceVo.getConfigs() != null && !serviceVo.getConfigs().isEmpty()) {
      service.setServiceConfig(JSONObject.fromObject(serviceVo.getConfigs()).toString());
    }
    return service;
  }


  /**
   * Only changes properties on the given User object; the time is written in the JVM's default
   * zone with a pattern other than the UTC format that parseTime reads.
   */
  public static void lockUser(User user) {
    user.addProperty(USERLOCKED, String.valueOf(true));
    String now = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")).format(new Date(System.currentTimeMillis()));
    user.addProperty(LOCKEDTIME, now);
  }

  /**
   * Clears the lock time to an empty string rather than removing the property.
   */
  public static void unlockUser(User user) {
    user.addProperty(USERLOCKED, String.valueOf(false));
    user.addProperty(LOCKEDTIME, "");
  }

  /**
   * Makes sure an org unit of the given type exists, adding it when the search does not return it;
   * the name falls back to a default when ou is empty. It returns true whether or not an add
   * happened, and false after logging if anything fails, Errors included.
   */
  public static boolean checkOU(String ou, OrgUnit.Type type) {
    try {
      DelReviewMgr delReviewMgr = DelReviewMgrFactory.createInstance();
      DelAdminMgr delAdminMgr = DelAdminMgrFactory.createInstance();

      OrgUnit orgUnit;
      if (!StringUtils.isEmpty(ou)) {
        orgUnit = new OrgUnit(ou, type);
      } else {
        String defaultOu = (type == OrgUnit.Type.USER) ? DEFAULT_OS_U : DEFAULT_OS_P;
        orgUnit = new OrgUnit(defaultOu, type);
      }

      // Any result list that does not contain the built OrgUnit, the empty list included, leads to
      // an add.
      List<OrgUnit> ouList = delReviewMgr.search(type, ou);
      if (ouList.size() == 0 || !ouList.contains(orgUnit)) {
        delAdminMgr.add(orgUnit);
        return true;
      } else {
        return true;
      }

    } catch (Throwable e) {
      LOG.error("Cannot read or add a new OU.", e);
      LOG.error("Caused by: ", e.getCause());
      return false;
    }
  }

  /**
   * Copies into user each property of another whose key the user has no value for, so existing
   * values win: if user has fullName=A and another has fullName=B and gidNumber=7, the user keeps
   * A and gains gidNumber=7. The user's properties must be non-null whenever another has any.
   */
  public static void addOriginalProps(User user, User another) {
    Properties props = another.getProperties();
    Properties userProps = user.getProperties();
    if (props != null && props.size() > 0) {
      Enumeration<?> e = props.propertyNames();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        if (userProps.getProperty(key) == null) {
          user.addProperty(key, props.getProperty(key));
        }
      }
    }
  }

  /**
   * Same non-overwriting property merge as the User overload, applied to groups.
   */
  public static void addOriginalProps(Group group, Group another) {
    Properties props = another.getProperties();
    Properties groupProps = group.getProperties();
    if (props != null && props.size() > 0) {
      Enumeration<?> e = props.propertyNames();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        if (groupProps.getProperty(key) == null) {
          group.addProperty(key, props.getProperty(key));
        }
      }
    }
  }

  /**
   * Same non-overwriting property merge, applied to roles.
   */
  public static void addOriginalProps(Role role, Role another) {
    Properties props = another.getProperties();
    Properties groupProps = role.getProperties();
    if (props != null && props.size() > 0) {
      Enumeration<?> e = props.propertyNames();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        if (groupProps.getProperty(key) == null) {
          role.addProperty(key, props.getProperty(key));
        }
      }
    }
  }

  /**
   * Uses the "uid" attribute, as for user DNs.
   */
  public static String dnToUid(String dn) {
    return dnToUid(dn, "uid");
  }

  /**
   * A value with neither '=' nor ',' is taken to be a plain id and returned unchanged; otherwise
   * the first "prefix=value" part found anywhere in the DN gives the value, so "uid=bob,ou=People"
   * gives "bob", and a DN without that prefix gives an empty string. The prefix is placed into the
   * regex as written, and a null dn throws NullPointerException.
   */
  public static String dnToUid(String dn, String prefix) {
    if (!dn.contains("=") && !dn.contains(",")) {
      return dn;
    }
    Pattern pattern = Pattern.compile(prefix + "=([^,]+)(,.+)*");
    Matcher matcher = pattern.matcher(dn);
    if (matcher.find()) {
      return matcher.group(1);
    }
    return "";
  }


  /**
   * Each member DN is reduced with the "uid" prefix and compared case-sensitively with uid; the
   * group's member list must be non-null.
   */
  public static boolean isMember(String uid, Group group) {
    List<String> members = group.getMembers();
    boolean isMember = false;
    for (String member : members) {
      if (dnToUid(member).equals(uid)) {
        isMember = true;
        break;
      }

    }
    return isMember;

  }

  /**
   * Create an AdminMgr instance for the given session, or a privileged one
   * if the session is null.
   */
  public static AdminMgr createAdminMgr(Session session) throws GuardianException {
    // Any failure, Errors included, is logged and rethrown as GuardianException 60002.
    try {
      AdminMgr adminMgr;
      if (session == null) {
        adminMgr = AdminMgrFactory.createInstance();
      } else {
        adminMgr = AdminMgrFactory.createInstance(session);
      }
      return adminMgr;
    } catch (Throwable e) {
      LOG.error("Cannot create a management instance for fortress", e);
      throw new GuardianException(60002, e);
    }
  }

  /**
   * Defaults to readOnly true, so when allowReadEverything is on, the session is ignored.
   */
  public static ReviewMgr createReviewMgr(Session session) throws GuardianException {
    return createReviewMgr(session, true);
  }

  public static ReviewMgr createReviewMgr(Session session, boolean readOnly) throws GuardianException {
    try {
      ReviewMgr reviewMgr;
      // With readOnly true and allowReadEverything on, or with no session, the manager is created
      // without a session; otherwise it is bound to the session. For example, readOnly false with
      // a session always gives a session-bound manager.
      if ((readOnly && FortressUtil.allowReadEverything) || session == null) {
        reviewMgr = ReviewMgrFactory.createInstance();
      } else {
        reviewMgr = ReviewMgrFactory.createInstance(session);
      }
      return reviewMgr;
    } catch (Throwable e) {
      LOG.error("Cannot create a management instance for fortress", e);
      throw new GuardianException(60002, e);
    }
  }

  /**
   * Defaults to readOnly false, so a non-null session always yields a session-bound manager,
   * whatever allowReadEverything says.
   */
  public static GroupMgr createGroupMgr(Session session) throws GuardianException {
    return createGroupMgr(session, false);
  }

  public static GroupMgr createGroupMgr(Session session, boolean readOnly) throws GuardianException {
    try {
      GroupMgr groupMgrMgr;
      // Same selection as createReviewMgr: session-less when readOnly meets allowReadEverything or
      // when the session is null.
      if ((readOnly && FortressUtil.allowReadEverything) || session == null) {
        groupMgrMgr = GroupMgrFactory.createInstance();
      } else {
        groupMgrMgr = GroupMgrFactory.createInstance(session);
      }
      return groupMgrMgr;
    } catch (Throwable e) {
      LOG.error("Cannot create a management instance for fortress", e);
      throw new GuardianException(60002, e);
    }
  }

  /**
   * Always created without a session.
   */
  public static AccessMgr createAccessMgr() throws GuardianException {
    try {
      return AccessMgrFactory.createInstance();
    } catch (Throwable e) {
      LOG.error("Cannot create a management instance for fortress", e);
      throw new GuardianException(60002, e);
    }
  }

  public static DelAdminMgr createDelAdminMgr(Session session) throws GuardianException {
    try {
      // The session is passed through as given; unlike createAdminMgr, there is no null-session
      // branch here.
      return DelAdminMgrFactory.createInstance(session);
    } catch (Throwable e) {
      LOG.error("Cannot create a management instance for fortress", e);
      throw new GuardianException(60002, e);
    }
  }

  public static DelReviewMgr createDelReviewMgr(Session session) throws GuardianException {
    try {
      // The session is passed through as given; createPrivilegedDelReviewMgr is the session-less
      // variant.
      return DelReviewMgrFactory.createInstance(session);
    } catch (Throwable e) {
      LOG.error("Cannot create a management instance for fortress", e);
      throw new GuardianException(60002, e);
    }
  }


  public static DelReviewMgr createPrivilegedDelReviewMgr() throws GuardianException {
    try {
      // Session-less counterpart of createDelReviewMgr.
      return DelReviewMgrFactory.createInstance();
    } catch (Throwable e) {
      LOG.error("Cannot create a management instance for fortress", e);
      throw new GuardianException(60002, e);
    }
  }

  public static ConfigMgr createConfigMgr() throws GuardianException {
    try {
      // The config manager is always created without a session.
      return ConfigMgrFactory.createInstance();
    } catch (Throwable e) {
      LOG.error("Cannot create a management instance for fortress", e);
      throw new GuardianException(60002, e);
    }
  }

  /**
   * These following methods do not rely on any sessions.
   * We should use them with caution because they are very powerful.
   */
  public static ReviewMgr createPrivilegedReviewMgr() throws GuardianException {
    // A null session always takes the session-less branch, whatever the readOnly flag and
    // allowReadEverything say.
    return createReviewMgr(null);
  }

  public static GroupMgr createPrivilegedGroupMgr() throws GuardianException {
    // Null session, so createGroupMgr takes the session-less branch.
    return createGroupMgr(null);
  }

  public static AdminMgr createPrivilegedAdminMgr() throws GuardianException {
    // Null session, so createAdminMgr uses the factory call without a session.
    return createAdminMgr(null);
  }

  public static DelAdminMgr createPrivilegedDelAdminMgr() throws GuardianException {
    try {
      // Session-less counterpart of createDelAdminMgr, with the same 60002 error mapping.
      return DelAdminMgrFactory.createInstance();
    } catch (Throwable e) {
      LOG.error("Cannot create a management instance for fortress", e);
      throw new GuardianException(60002, e);
    }
  }

  /**
   * Elements differing only in case keep one entry, whichever the source set yields first:
   * {"Admin", "admin"} gives a one-element set. A null input gives an empty set, never null.
   */
  private static Set<String> set2NonSenstiveTreeSet(Set<String> set) {
    TreeSet<String> treeSet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    if (set != null) {
      for (String element : set) {
        treeSet.add(element);
      }
    }
    return treeSet;
  }

  /**
   * Field-by-field copy into the Vo; a null policy throws NullPointerException, since there is no
   * null check here.
   */
  public static PwPolicyVo toPwPolicyVo(PwPolicy pwPolicy) {
    PwPolicyVo pwPolicyVo = new PwPolicyVo();
    pwPolicyVo.setPwdMinAge(pwPolicy.getMinAge());
    pwPolicyVo.setPwdMaxAge(pwPolicy.getMaxAge());
    pwPolicyVo.setPwdInHistory(pwPolicy.getInHistory());
    pwPolicyVo.setPwdInHistoryDuration(pwPolicy.getPwdInHistoryDuration());
    pwPolicyVo.setPwdCheckQuality(pwPolicy.getCheckQuality());
    pwPolicyVo.setPwdMinLength(pwPolicy.getMinLength());
    pwPolicyVo.setPwdExpireWarning(pwPolicy.getExpireWarning());
    pwPolicyVo.setPwdGraceLoginLimit(pwPolicy.getGraceLoginLimit());
    pwPolicyVo.setPwdLockout(pwPolicy.getLockout());
    pwPolicyVo.setPwdLockoutDuration(pwPolicy.getLockoutDuration());
    pwPolicyVo.setPwdMaxFailure(pwPolicy.getMaxFailure());
    pwPolicyVo.setPwdFailureCountInterval(pwPolicy.getFailureCountInterval());
    pwPolicyVo.setPwdMustChange(pwPolicy.getMustChange());
    pwPolicyVo.setPwdAllowUserChange(pwPolicy.getAllowUserChange());
    pwPolicyVo.setPwdMSafeModify(pwPolicy.getSafeModify());
    pwPolicyVo.setPwdMinClasses(pwPolicy.getMinClasses());
    return pwPolicyVo;
  }

  public static PwPolicy fromPwPolicyVo(PwPolicyVo pwPolicyVo) {
    // The policy is always named "default", so a name held in the PwPolicyVo is not carried over.
    PwPolicy pwPolicy = new PwPolicy("default");
    pwPolicy.setMinAge(pwPolicyVo.getPwdMinAge());
    pwPolicy.setMaxAge(pwPolicyVo.getPwdMaxAge());
    pwPolicy.setInHistory(pwPolicyVo.getPwdInHistory());
    pwPolicy.setPwdInHistoryDuration(pwPolicyVo.getPwdInHistoryDuration());
    pwPolicy.setCheckQuality(pwPolicyVo.getPwdCheckQuality());
    pwPolicy.setMinLength(pwPolicyVo.getPwdMinLength());
    pwPolicy.setExpireWarning(pwPolicyVo.getPwdExpireWarning());
    pwPolicy.setGraceLoginLimit(pwPolicyVo.getPwdGraceLoginLimit());
    pwPolicy.setLockout(pwPolicyVo.getPwdLockout());
    pwPolicy.setLockoutDuration(pwPolicyVo.getPwdLockoutDuration());
    pwPolicy.setMaxFailure(pwPolicyVo.getPwdMaxFailure());
    pwPolicy.setFailureCountInterval(pwPolicyVo.getPwdFailureCountInterval());
    pwPolicy.setMustChange(pwPolicyVo.getPwdMustChange());
    pwPolicy.setAllowUserChange(pwPolicyVo.getPwdAllowUserChange());
    pwPolicy.setSafeModify(pwPolicyVo.getPwdSafeModify());
    pwPolicy.setMinClasses(pwPolicyVo.getPwdMinClasses());
    return pwPolicy;
  }


  /**
   * Uses the session-bound factory call when a session is given and the session-less one
   * otherwise; failures become GuardianException 60002.
   */
  public static PwPolicyMgr createPwPolicyMgr(Session session) throws GuardianException {
    try {
      PwPolicyMgr pwPolicyMgr;
      if (session != null) {
        pwPolicyMgr = PwPolicyMgrFactory.createInstance(session);
      } else {
        pwPolicyMgr = PwPolicyMgrFactory.createInstance();
      }
      return pwPolicyMgr;
    } catch (Throwable e) {
      LOG.error("Cannot create a management instance for fortress", e);
      throw new GuardianException(60002, e);
    }
  }
}
