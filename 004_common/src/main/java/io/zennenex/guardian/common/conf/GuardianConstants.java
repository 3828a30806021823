/*
 * Shared constants for Guardian: reserved user, role, group and admin-role names, preset JSON file
 * names, response and HTTP token field names, permission and policy vocabulary, Hadoop security
 * settings and timestamp sentinels. The class has no methods or state beyond these static final
 * fields, so every value is fixed once the class loads. The four reserved-name sets are built from
 * the string constants declared just above them, so renaming one of those strings also changes
 * what the matching set holds.
 */
package io.zennenex.guardian.common.conf;

import io.zennenex.guardian.common.model.v2.PermActionVo;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Define some constants in Guardian.
 */
public class GuardianConstants {

  public static final String GUARDIAN_PERMISSION_DELIMITER = ":";
  public static final String ADMIN_USER = "admin";
  public static final String GUARDIAN_USER = "guardian";
  public static final String OPERATE_USER = "guardian_op";
  public static final String PUBLIC_ROLE = "public";
  public static final String DEFAULT_GROUP = "default";

  public static final String RETURN_CODE = "returnCode";
  public static final String ERROR_MESSAGE = "errorMessage";
  public static final String DETAIL_MESSAGE = "detailMessage";

  // Preset JSON definition files
  public static final String PREDEFINED_ADMIN_ROLES = "predefinedAdminRoles.json";
  public static final String PREDEFINED_ROLES = "predefinedRoles.json";
  public static final String PREDEFINED_USERS = "predefinedUsers.json";
  public static final String PREDEFINED_GROUPS = "predefinedGroups.json";

  // Preset admin roles names
  public static final String TENANT_OWNER_ROLE = "tenant-owners";
  public static final String SUPER_ADMIN_ROLE = "super-admin";
  public static final String USER_VIEWER_ROLE = "user-viewer";
  public static final String USER_ADMIN_ROLE = "user-admin";
  public static final String GROUP_VIEWER_ROLE = "group-viewer";
  public static final String GROUP_ADMIN_ROLE = "group-admin";
  public static final String ROLE_VIEWER_ROLE = "role-viewer";
  public static final String ROLE_ADMIN_ROLE = "role-admin";
  public static final String PERM_VIEWER_ROLE = "perm-viewer";
  public static final String PERM_ADMIN_ROLE = "perm-admin";
  public static final String SERVICE_ADMIN_ROLE = "service-admin";

  // Some predefined attribute names
  public static final String SERVICE_STARTUP_USER = "service.startup.user";
  public static final String SERVICE_REGISTER_HOST = "service.register.host";
  public static final String SERVICE_REGISTRANT = "service.registrant";

  // Reserved names from the preset definitions
  public static final Set<String> RESERVED_USERS =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
          ADMIN_USER, GUARDIAN_USER, OPERATE_USER)));
  /**
   * Like RESERVED_USERS above, this set and the two below are unmodifiable, so add or remove
   * throws UnsupportedOperationException. Lookups use String.equals, so "Public" is not treated as
   * the reserved "public".
   */
  public static final Set<String> RESERVED_ROLES =
      Collections.unmodifiableSet(Collections.singleton(PUBLIC_ROLE));
  public static final Set<String> RESERVED_GROUPS =
      Collections.unmodifiableSet(Collections.singleton(DEFAULT_GROUP));
  /**
   * Holds all eleven admin role names declared above, from tenant-owners to service-admin. A new
   * preset admin role stays out of this set unless it is also added to this list.
   */
  public static final Set<String> RESERVED_ADMIN_ROLES =
      Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
          TENANT_OWNER_ROLE, SUPER_ADMIN_ROLE, USER_VIEWER_ROLE,
          USER_ADMIN_ROLE, GROUP_VIEWER_ROLE, GROUP_ADMIN_ROLE,
          ROLE_VIEWER_ROLE, ROLE_ADMIN_ROLE, PERM_VIEWER_ROLE,
          PERM_ADMIN_ROLE, SERVICE_ADMIN_ROLE)));

  // Permission type
  public static final String GLOBAL = "GLOBAL";
  // admin permission
  public static final String ADMIN_PERM = "ADMIN";
  public static final String ACCESS_PERM = "ACCESS";
  /**
   * Each of these two PermActionVo instances is built once, when the class loads, from the
   * matching string above. Every reader of the field gets that same object.
   */
  public static final PermActionVo ADMIN_PERM_ACTION = new PermActionVo(ADMIN_PERM);
  public static final PermActionVo ACCESS_PERM_ACTION = new PermActionVo(ACCESS_PERM);

  // HTTP Header or Params name
  public static final String ACCESS_TOKEN_HEADER = "Guardian-Access-Token";
  /**
   * The access token can arrive under two names: this header name or this lower-case query
   * parameter name.
   */
  public static final String ACCESS_TOKEN_PARAM = "guardian_access_token";
  /**
   * "ticket" is the query parameter name the CAS protocol uses to return a service ticket.
   */
  public static final String CAS_TICKET = "ticket";

  /**
   *  Placeholder standing in for a null value of timestamp fields.
   */
  public static final Timestamp TIMESTAMP_NULL_PLACEHOLDER =
      Timestamp.valueOf("0001-01-01 00:00:00");
  // earliest timestamp
  public static final Timestamp TIMESTAMP_EARLIEST =
      Timestamp.valueOf("1970-01-01 00:00:00");

  // constants in hadoop
  public static final String HADOOP_SECURITY_AUTHENTICATION = "hadoop.security.authentication";
  public static final String HADOOP_SECURITY_AUTH_TO_LOCAL = "hadoop.security.auth_to_local";
  public static final String HADOOP_ALLOW_ALL_PRINCS_RULES =
      "RULE:[1:$1@$0](^.*@.*$)s/@.*$//g " +
      "RULE:[2:$1@$0](^.*@.*$)s/@.*$//g " +
      "DEFAULT";

  // Path separator
  public static final String PATH_SEP = " ";

  //Effect Information for Policy Statement
  public static final String ALLOW = "ALLOW";
  /**
   * ALLOW and DENY are the two effect strings for a policy statement.
   */
  public static final String DENY = "DENY";
  //Operators supported in Policy
  public static final String CONTAIN_ANY_VALUE = "Contain_Any_Value";
  /**
   * The two names differ only in their second word: Contain_Any_Value against Contain_All_Values.
   */
  public static final String CONTAIN_ALL_VALUES = "Contain_All_Values";

  // The following are the supported condition key in Guardian Conditional Policy
  public static final String CK_SOURCEIP = "SourceIp";
  /**
   * Condition keys are matched as written, in PascalCase, for example "SourceIp" and not
   * "sourceIp".
   */
  public static final String CK_USERNAME = "UserName";
  public static final String CK_GROUPNAME = "GroupName";
  public static final String CK_ROLENAME = "RoleName";
  public static final String CK_CURRENTTIME = "CurrentTime";
  // key for resource
  public static final String CK_RESOURCE = "Resource";

  // The following are supported condition operator in Guardian Conditional Policy
  public static final String OP_IPADDRESS = "IpAddress";
  /**
   * Most operators come in a positive and a negated pair, such as IpAddress and NotIpAddress or
   * StringLike and StringNotLike. Each constant's value is exactly its operator name as written in
   * a policy.
   */
  public static final String OP_NOTIPADDRESS = "NotIpAddress";
  public static final String OP_DATEEQUALS = "DateEquals";
  public static final String OP_DATENOTEQUALS = "DateNotEquals";
  public static final String OP_DATELESSTHAN = "DateLessThan";
  public static final String OP_DATELESSTHANEQUALS = "DateLessThanEquals";
  public static final String OP_DATAGREATERTHAN = "DataGreaterThan";
  public static final String OP_DATAGREATERTHANEQUALS = "DataGreaterThanEquals";
  public static final String OP_STRINGEQUALS = "StringEquals";
  public static final String OP_STRINGNOTEQUALS = "StringNotEquals";
  public static final String OP_STRINGEQUALSIGNORECASE = "StringEqualsIgnoreCase";
  public static final String OP_STRINGNOTEQUALSIGNORECASE = "StringNotEqualsIgnoreCase";
  public static final String OP_STRINGLIKE = "StringLike";
  public static final String OP_STRINGNOTLIKE = "StringNotLike";

  /**
   * Unlike the other names, this service name is wrapped in double underscores.
   */
  public static final String GLOBAL_SERVICE = "__GLOBAL_SERVICE__";

}
