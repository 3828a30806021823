package io.zennenex.guardian.common.exception;

/**
 * Shared integer result and error codes. Interface fields are implicitly public static final, and
 * these int constants are compile-time constants copied into every class that reads them, so a
 * changed value only reaches callers once they are recompiled. Apart from OK and TRUE, every value
 * in this interface is distinct; keep new codes distinct too, or a receiver could not tell the two
 * names apart.
 */
public interface ErrorCodes {

  /**
   * OK and TRUE share 0 while FALSE is 1, so a plain zero check accepts either success or true,
   * and the number alone cannot show which was meant.
   */
  int OK = 0; // successful
  int TRUE = 0;
  int FALSE = 1;

  // ----------------------------------------------------------------
  // http status codes
  // ----------------------------------------------------------------
  int AUTHENTICATION_FAILURE = 401;  // user identity can't be verified
  int AUTHORIZED_FAILURE = 403;  // user identity is valid, but tries to access unauthorized data
  int REDIRECTION_TO_CAS = 302; // redirection to CAS server
  /**
   * Codes from here on are five-digit application values rather than HTTP statuses. Their leading
   * digits mark the area, for example 501xx for connection and setup.
   */
  int KADMIN_NAME_NOT_FOUND = 50101;
  int KADMIN_PWD_NOT_FOUND = 50102;
  int CONNECTION_USER_NOT_FOUND = 50103;
  int CONNECTION_PWD_NOT_FOUND = 50104;
  int GUARDIAN_SERVER_NOT_FOUND = 50105;
  int GUARDIAN_COMPONENT_NOT_FOUND = 50107;
  int UNSUPPORTED_LDAP_SERVER_TYPE = 50109;
  int UNSUPPORTED_GUARDIAN_CLIENT_TYPE = 50110;
  int SPNEGO_AUTH_FAILURE = 50111;
  int SSL_INIT_FAILURE = 50112;

  // ----------------------------------------------------------------
  // id: ldap tool errors
  // ----------------------------------------------------------------
  int USER_ALREADY_EXIST = 51015;
  int GROUP_ALREADY_EXIST = 51016;
  int ROLE_ALREADY_EXIST = 51017;

  int INVALID_GIDNUMBER = 51018;
  int INVALID_PRINC_TYPE = 51019;
  int GROUP_ASSIGN_ROLE_ERROR = 51020; // group can not be assigned a role
  int CANNOT_DELETE_RESERVED_USER = 51021;
  int CANNOT_DELETE_RESERVED_GROUP = 51022;
  int CANNOT_DELETE_RESERVED_ROLE = 51023;
  int CANNOT_DELETE_RESERVED_ADMIN_ROLE = 51024;

  int SLASH_IN_USERNAME = 51025;

  // ----------------------------------------------------------------
  // id: kerberos principal errors
  // ----------------------------------------------------------------
  int KERBEROS_OP_ERROR = 52000;
  int KERBEROS_DELPRINC_ERROR = 52001;
  int KERBEROS_CPW_ERROR = 52002;
  int KERBEROS_PWD_IN_DIC = 52003;
  int CANNOT_CPW_FOR_OTHER = 52004;

  int GENERATE_KEYTAB_ERROR = 52005;
  int SAVE_KEYTAB_FILE_ERROR = 52006;
  int EMPTY_USER_LIST_FOR_KEYTAB = 52007;
  int MALFORMED_KERBEROS_NAME = 52008;
  int INCORRECT_KERBEROS_REALM = 52009;

  // ----------------------------------------------------------------
  // id: guardian errors
  // ----------------------------------------------------------------
  int CANNOT_ADD_ADMIN_PERM_ERROR = 53016;
  int CANNOT_REMOVE_ADMIN_PERM_ERROR = 53017;
  int GRANT_REVOKE_ADMIN_PERM_GROUP_ERROR = 53018; // grant or revoke role context admin permission to group
  int DELETE_EMPTY_PERMISSION = 53027;
  int EMPTY_DATASOURCE_OR_ACTION = 53030; // data source or action can not be empty

  // ----------------------------------------------------------------
  // id: auth errors
  // ----------------------------------------------------------------
  int PASSWORD_ERROR = 54011;
  int AUTH_FAILED_USER_NOT_FOUND = 54012;
  int INVALID_TOKEN = 54013;
  int PWD_POLICY_VIOLATION = 54014;

  // ----------------------------------------------------------------
  // id: parameter validation errors
  // ----------------------------------------------------------------
  int PARAMETERS_ERROR = 55001;
  int GUARDIAN_ADMIN_DELETE_ERROR = 55003;
  int UNEXPECTED_NULL_FIELDS = 55005;
  int UNEXPECTED_EMPTY_FIELDS = 55006;
  int JSON_PARSE_ERROR = 55007;
  int ILLEGAL_FIELD = 55008;

  // ----------------------------------------------------------------
  // id: runtime errors
  // ----------------------------------------------------------------
  int SERVICE_NOT_REGISTERED = 56001;
  int CANNOT_OBTAIN_SERVICE_ID = 56002;
  int GUARDIAN_PRINCIPAL_NOT_DEF = 56003;
  int GUARDIAN_KEYTAB_NOT_DEF = 56004;
  int LOGIN_KERBEROS_USER_ERROR = 56005;
  int FILESYSTEM_FETCH_ERROR = 56006;
  /**
   * Failure and timeout get separate codes, so callers can handle a timed-out task apart from one
   * that failed for another reason.
   */
  int TIMED_CALLABLE_TASK_FAIL = 56007;
  int TIMED_CALLABLE_TASK_TIMEOUT = 56008;
  int HBASEADMIN_CREATE_ERROR = 56009;
  int HBASE_TABLE_FETCH_ERROR = 56010;
  int HBASE_COLUMNFAMILY_FETCH_ERROR = 56011;
  int HBASE_NAMESPACE_FETCH_ERROR = 56012; // fail to fetch HBase namespace
  int INCEPTOR_DATABASE_FETCH_ERROR = 56013; // fail to fetch Inceptor database
  int INCEPTOR_TABLE_FETCH_ERROR = 56014; // fail to fetch Inceptor table
  int INCEPTOR_CONNECTION_ERROR = 56015; // fail to connect to Inceptor
  int CANNOT_OBTAIN_UGI = 56016; // cannot get UserGroupInformation
  int INCEPTOR_FUNCTION_FETCH_ERROR = 56017; // fail to fetch Inceptor function
  int CANNOT_INIT_YARN_QUEUE = 56018; // fail to init yarn queue
  int CANNOT_OBTAIN_YARN_RM_WEBAPP_ADDRESS = 56019; // fail to get yarn RM webapp address
  int CANNOT_OBTAIN_YARN_QUEUE_INFO = 56020; // fail to obtain yarn queue information from RM
  int REFRESH_YARN_QUEUE_FAILED = 56021; // fail to refresh yarn queue
  int REGISTERED_SERVICE_DB_ERROR = 56022; // registered service entities is unknown
  int CANNOT_OBTAIN_SCHEDULER_INFO = 56023;
  int SERVICE_REGISTRANT_AND_SUPERUSER_NOT_THE_SAME = 56024;
  int INCEPTOR_APP_FETCH_ERROR = 56025; // fail to fetch Inceptor application
  int SERVICE_ALREADY_REGISTERED = 56026;
  int EMPTY_SERVICE_NAME = 56027;

  int GENERATE_YARN_SCHEDULER_XML_CONF_FAILED = 56028; // fail to generate yarn scheduler xml conf

  // ----------------------------------------------------------------
  // id: yarn quota errors
  // ----------------------------------------------------------------
  int QUOTA_ALREADY_EXIST = 57000;
  int DELETE_EMPTY_QUOTA = 57001;

  // ----------------------------------------------------------------
  // id: internal server related errors
  // ----------------------------------------------------------------
  int INTERNAL_SERVER_ERROR = 60000;
  int IO_EXCEPTION = 60001;
  int FORTRESS_INIT_ERROR = 60002;
  int KEY_STORE_ERROR = 60003;

  // ----------------------------------------------------------------
  // id: rest api errors
  // ----------------------------------------------------------------
  int REST_CLIENT_REQUEST_ERROR = 61000;
  int JSON_GENERATE_ERROR = 61001;
  int UNEXPECTED_RESPONSE = 61010;

  // ----------------------------------------------------------------
  // id: trust relations and domains
  // ----------------------------------------------------------------
  int CANNOT_ADD_TRUST_RELATION = 62000;
  int CANNOT_DELETE_TRUST_RELATION = 62001;
  int CANNOT_ADD_KRBTGT_PRINCIPAL = 62002;
  int CANNOT_DELETE_KRBTGT_PRINCIPAL = 62003;
  int CANNOT_ADD_DOMAIN = 62004;
  int CANNOT_DELETE_DOMAIN = 62005;
  int CANNOT_UPDATE_DOMAIN = 62006;

  // ----------------------------------------------------------------
  // id: Guardian Auditor
  // ----------------------------------------------------------------
  int AUDIT_SEARCH_FAILED = 63000;
  int AUDIT_SEARCH_NOT_SUPPORTED = 63001;

  // ----------------------------------------------------------------
  // id: Guardian AccessToken
  // ----------------------------------------------------------------
  int ACCESS_TOKEN_NOT_FOUND = 63100;
  int ACCESS_TOKEN_NOT_EXISTS = 63101;
  int ACCESS_TOKEN_INACTIVE = 63102;
  int ACCESS_TOKEN_EXPIRED = 63103;
  int ACCESS_TOKEN_SRC_ADDRESS_NOT_ALLOWED = 63104;
  int ACCESS_TOKEN_DST_ADDRESS_NOT_ALLOWED = 63105;
  int ACCESS_TOKEN_REMOTE_VERIFICATION_FAILED = 63106;

  // ----------------------------------------------------------------
  // id: GuardianClient ugi, subject
  // ----------------------------------------------------------------
  int LOGIN_UGI_FAILED = 63201;
  int FETCH_SUBJECT_IN_UGI_FAILED = 63202;
  int SUBJECT_SERIALIZATION_FAILED = 63203;
  int SUBJECT_DESERIALIZATION_FAILED = 63204;

  // ----------------------------------------------------------------
  // id: data source validation
  // ----------------------------------------------------------------
  int EMPTY_DATA_SOURCE_ERROR = 63300;

  // ----------------------------------------------------------------
  // id: Guardian Server Exception
  // ----------------------------------------------------------------
  int GUARDIAN_SERVER_PERSISTENCE_EXCEPTION = 70000;

  // ----------------------------------------------------------------
  // id: Heartbeat Processing Exception
  // ----------------------------------------------------------------
  int HEARTBEAT_PROCESS_ERROR = 80000;
  //-----------------------------------------------------------------
  //id: SQL statement decomposing errors
  // ----------------------------------------------------------------
  int NULL_NODE_PERSISTENCE_ERR = 70100;
  /**
   * The 701xx to 703xx codes share the 7xxxx range with GUARDIAN_SERVER_PERSISTENCE_EXCEPTION
   * (70000), while HEARTBEAT_PROCESS_ERROR (80000) sits above them in the file. Source order is
   * not numeric order, so search by value before picking a new code.
   */
  int SERVICE_TYPE_NOT_FOUND = 70101;
  int POLICY_NOT_FOUND = 70102;
  int JSONIZE_STATEMENT_ERR = 70200;
  int PARSE_STATEMENT_FROM_JSON_ERR = 70201;
  int LABEL_NOT_FOUND = 70300;
  int PRINCIPAL_TYPE_NOT_FOUND = 70301;
  int LABEL_PARAMETER_ERROR = 70302;
  // ----------------------------------------------------------------
  // id: principal lookup errors
  // ----------------------------------------------------------------
  int USER_NOT_FOUND = 1005;
  /**
   * These lookup codes lie outside the five-digit area ranges used above (USER_NOT_FOUND is 1005,
   * GROUP_NOT_FOUND 10307). A check on leading digits will not group them with the other errors.
   */
  int ROLE_NOT_FOUND = 5006;
  int ARLE_NOT_FOUND = 9006;
  int GROUP_NOT_FOUND = 10307;

}
