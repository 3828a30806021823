/*
 * Lists the names of Inceptor resources so a caller can choose among them, filtered by what the
 * user has typed. The resource kinds are pools, database links, databases, tables, columns, PL/SQL
 * functions, apps, graphs, labels and attributes. Most kinds are read with SHOW or DESCRIBE
 * statements over a Hive JDBC connection that is cached per user. The constructor fixes how those
 * connections are built: LDAP proxy-user logins, Kerberos connections opened as a user's
 * UserGroupInformation carrying a Hive delegation token, or plain connections. Pools come from
 * QuotaManager quota records, combined with a scheduler report fetched over HTTP and cached per
 * service. Every JDBC lookup holds its connection's lock, and a failed lookup evicts that user's
 * cached connection so the next call reconnects.
 */
package io.zennenex.guardian.resource.inceptor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.AccessTokenStatus;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.util.KeyStoreUtil;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.entity.CasSession;
import io.zennenex.guardian.core.entity.OAuth2Session;
import io.zennenex.guardian.core.manager.AccessTokenManager;
import io.zennenex.guardian.core.manager.QuotaManager;
import io.zennenex.guardian.plugins.common.inceptor.properties.SchedulerType;
import io.zennenex.guardian.plugins.common.utils.TreeNode;
import io.zennenex.guardian.resource.KerberosUtils;
import io.zennenex.guardian.resource.QuotaTreeUtils;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.directory.fortress.core.impl.params.QuotaFilterParams;
import org.apache.directory.fortress.core.model.Session;
import org.apache.hadoop.hdfs.security.token.delegation.DelegationTokenIdentifier;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hive.jdbc.HiveConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Instance state is fixed by the constructor, apart from the caches. The connection and ugi caches
 * and the static token and scheduler cache are shared by all threads that call the lookup methods.
 */
public class InceptorResourceMgr {
  private static final Logger LOG = LoggerFactory.getLogger(InceptorResourceMgr.class);
  /**
   * Used to parse the raw graph description JSON into Graph, Label and Attribute. Unknown JSON
   * properties are ignored, so only the fields declared on those classes are read.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  /**
   * These are the resource kind keys, all lower case. getInceptorResources lower-cases the
   * requested name before switching on them. DATABASE, TABLE, GRAPH and LABEL also key the parent
   * name lists in the context's resource map.
   */
  private static final String POOL = "pool";
  private static final String DATABASE = "database";
  private static final String TABLE = "table";
  private static final String DBLINK = "dblink";
  private static final String FUNCTION = "function";
  private static final String APP = "app";
  private static final String COLUMN = "column";
  private static final String UDF = "udf";
  private static final String GRAPH = "graph";
  private static final String LABEL = "label";
  private static final String ATTRIBUTE = "attribute";
  /**
   * These are built-in attribute names. putMatchedAttributes adds both to every label it finds,
   * whether or not the graph schema lists them or they match the search.
   */
  private static final String ATTRIBUTE_UID = "__uid";
  private static final String ATTRIBUTE_TAGS = "__tags";

  /**
   * Each connection cache holds at most 30 keys and drops a connection after 10 minutes without
   * access. The removal listener then closes it.
   */
  private static final long CON_CACHE_SIZE = 30;
  private static final long CON_CACHE_TIMEOUT = 10;

  /**
   * These are keys read from the service config map. The mode is LDAP when
   * hive.server2.authentication is ldap or custom. Otherwise it is KERBEROS when
   * hadoop.security.authentication is kerberos, and SIMPLE in every other case.
   */
  private static final String HIVE_SERVER2_AUTHENTICATION = "hive.server2.authentication";
  private static final String HADOOP_SECURITY_AUTHENTICATION = "hadoop.security.authentication";
  private static final String THRIFT_PORT = "hive.server2.thrift.port";
  private static final String PRINCIPAL = "hive.server2.authentication.kerberos.principal";
  private static final String UI_PORT = "inceptor.ui.port";
  /**
   * The constructor loads this class so that DriverManager can resolve the jdbc:hive2 URLs built
   * in getConnection and getUgi.
   */
  private static final String INCEPTOR_DRIVER = "org.apache.hive.jdbc.HiveDriver";
  private static final String LDAP = "LDAP";
  private static final String KERBEROS = "KERBEROS";
  private static final String SIMPLE = "SIMPLE";

  private final String serviceName;
  /**
   * After construction exactly one of ldapConCache and conCache is non-null, chosen by authType.
   * ugiCache exists only under KERBEROS.
   */
  private Cache<String, Connection> ldapConCache;
  private Cache<String, Connection> conCache;

  /**
   * UGI entries expire six hours after being written, so cached delegation-token UGIs are rebuilt
   * at least that often.
   */
  private Cache<String, UserGroupInformation> ugiCache;
  private GuardianConfiguration guardianConf;
  private Map<String, String> configs;

  /**
   * Defaults to 4040 unless inceptor.ui.port is configured. Used as the port for the /api/pools
   * scheduler request.
   */
  private int uiPort = 4040;
  private String hiveServer;
  private String hiveServerPort;
  private String hiveServerPrinc;
  /**
   * Always one of the LDAP, KERBEROS or SIMPLE constants after construction. getConnection,
   * clearCache and performInceptorLookupAction branch on it with equals().
   */
  private String authType;

  /**
   * The guardian server principal and its password. In LDAP mode they authenticate every
   * proxy-user connection. Under Kerberos the principal names the guardian's own cached connection
   * and ugi.
   */
  private String guardianUser;
  private String guardianUserPw;

  /**
   * Shared by every instance and filled lazily by prepareGuardianUserToken. It is volatile so that
   * the double-checked lock there publishes the value to other threads.
   */
  private static volatile String guardianUserToken;
  /**
   * Holds one scheduler report per service name. A report is refetched after 30 seconds without
   * access or 60 seconds after loading. Optional wraps the value because Guava caches reject null
   * values.
   */
  private static final Cache<String, Optional<String>> SCHEDULER_INFO_CACHE =
      CacheBuilder.newBuilder().expireAfterAccess(30, TimeUnit.SECONDS).expireAfterWrite(60, TimeUnit.SECONDS).build();


  /**
   * Loads the JDBC driver, builds the caches for the detected authentication mode and reads the
   * guardian credentials. configs must be non-null. A missing driver class is only logged, so the
   * failure shows up later when a connection is opened.
   */
  public InceptorResourceMgr(String serviceName, Map<String, String> configs) throws GuardianException {
    try {
      Class.forName(INCEPTOR_DRIVER);
    } catch (ClassNotFoundException e) {
      LOG.error("Cannot load Inceptor jdbc driver.", e);
    }

    this.serviceName = serviceName;
    this.configs = configs;

    // Closes connections that leave a cache for any reason: expiry, size eviction, clearCache or
    // destroy. A close failure is logged and the entry is dropped anyway.
    RemovalListener<String, Connection> removalListener = new RemovalListener<String,
        Connection>() {
      @Override
      public void onRemoval(RemovalNotification<String, Connection> notification) {
        try {
          Connection connection = notification.getValue();
          if (connection != null) {
            connection.close();
          }
        } catch (SQLException e) {
          LOG.warn("Cannot close Inceptor connection for user {}", notification.getKey());
          LOG.debug(e.getMessage(), e);
        }
      }
    };

    // Integer.parseInt throws NumberFormatException for a non-numeric port, and that exception
    // escapes the constructor.
    if (StringUtils.isNotEmpty(this.configs.get(UI_PORT))) {
      uiPort = Integer.parseInt(this.configs.get(UI_PORT));
    }

    hiveServer = configs.get("hive.server2.hostname");
    hiveServerPort = configs.get(THRIFT_PORT);
    hiveServerPrinc = configs.get(PRINCIPAL);
    // This local shadows the field. The field gets one of the three normalised constants below
    // instead of the raw config text.
    String authType = this.configs.get(HIVE_SERVER2_AUTHENTICATION);
    String hadoopAuthType = this.configs.get(HADOOP_SECURITY_AUTHENTICATION);

    // The custom value is handled like ldap: both log in with the guardian name and password and
    // proxy to the requesting user.
    if (authType != null && (authType.equalsIgnoreCase("ldap") || authType.equalsIgnoreCase("custom"))) {
      this.authType = LDAP;
      //only use cache with user
      this.ugiCache = null;
      this.conCache = null;

      // In LDAP mode connections are keyed by the requesting user, so getConnection rejects an
      // empty user name.
      ldapConCache = CacheBuilder.newBuilder()
          .maximumSize(CON_CACHE_SIZE)
          .expireAfterAccess(CON_CACHE_TIMEOUT, TimeUnit.MINUTES)
          .removalListener(removalListener)
          .build();
    } else if (hadoopAuthType != null && hadoopAuthType.equalsIgnoreCase(KERBEROS)) {
      this.authType = KERBEROS;
      this.ldapConCache = null;
      // Under Kerberos, connections are keyed by the user name, or by the guardian principal when
      // no user is given.
      this.conCache = CacheBuilder.newBuilder()
          .maximumSize(CON_CACHE_SIZE)
          .expireAfterAccess(CON_CACHE_TIMEOUT, TimeUnit.MINUTES)
          .removalListener(removalListener)
          .build();
      this.ugiCache = CacheBuilder.newBuilder()
          .expireAfterWrite(6, TimeUnit.HOURS)
          .build();
    } else {
      this.authType = SIMPLE;
      this.ldapConCache = null;
      // In SIMPLE mode an empty user shares a single connection stored under the literal key
      // SIMPLE.
      this.conCache = CacheBuilder.newBuilder()
          .maximumSize(CON_CACHE_SIZE)
          .expireAfterAccess(CON_CACHE_TIMEOUT, TimeUnit.MINUTES)
          .removalListener(removalListener)
          .build();
      this.ugiCache = null;
    }

    this.guardianConf = new GuardianConfiguration();
    this.guardianUser = guardianConf.get(GuardianVars.GUARDIAN_SERVER_PRINCIPAL.varname,
            GuardianVars.GUARDIAN_SERVER_PRINCIPAL.defaultVal);
    // A configured key store takes precedence. The password is read from it under the store's own
    // variable name; otherwise the plain password setting or its default is used.
    String guardianUserPwStore = guardianConf.get(GuardianVars.GUARDIAN_SERVER_PASSWORD_STORE.varname);
    if (StringUtils.isEmpty(guardianUserPwStore)) {
      this.guardianUserPw = guardianConf.get(GuardianVars.GUARDIAN_SERVER_PASSWORD.varname,
              GuardianVars.GUARDIAN_SERVER_PASSWORD.defaultVal);
    } else {
      this.guardianUserPw = KeyStoreUtil.read(guardianUserPwStore, GuardianVars.GUARDIAN_SERVER_PASSWORD_STORE
              .varname);
    }
  }

  /**
   * Returns a SCHEDULER_TYPE entry whose name and full name are both the schedulerType field of
   * the cached /api/pools report. An empty response, a null parse or a missing type all produce an
   * entry with empty strings, never null.
   */
  public ResourceEntry getSchedulerType(final Session session) throws GuardianException {
    String jsonStringResponse = requestSchedulerInfo(session, hiveServer, uiPort);

    if (StringUtils.isNotEmpty(jsonStringResponse)) {
      Gson gson = (new GsonBuilder()).setPrettyPrinting().create();
      InceptorSchedulerResponse inceptorSResponse =
          gson.fromJson(jsonStringResponse, InceptorSchedulerResponse.class);
      String result = inceptorSResponse == null ? null : inceptorSResponse.getSchedulerType();

      result = result == null ? "" : result;

      return new ResourceEntry(result, result, ResourceEntry.Type.SCHEDULER_TYPE);
    }

    return new ResourceEntry("", "", ResourceEntry.Type.SCHEDULER_TYPE);
  }

  /**
   * Returns the pools from the quota tree that the scheduler does not report as active. If the
   * scheduler is not FURION, every pool counts as inactive. Otherwise each active leaf and all its
   * named ancestors form the active set, which ResourceEntry.difference then takes away from the
   * full list. Example: with tree nodes root, a under root, b under a, c under root, and active
   * leaf b, the walk collects b, a and root (if named), leaving c.
   */
  public List<ResourceEntry> getInactivePools(final Session session) throws GuardianException {
    TreeNode<QuotaVo> quotaTree = this.getFurionSchedulerQuotaTree(session);
    List<ResourceEntry> pools;
    // An empty prefix keeps every pool in the tree.
    pools = this.getPoolList(quotaTree, "");

    // This normally hits SCHEDULER_INFO_CACHE, so getActiveLeafPools below parses the same
    // response within the cache window.
    ResourceEntry schedulerType = this.getSchedulerType(session);

    if (!schedulerType.getName().equalsIgnoreCase("FURION")) {
      return pools;
    } else {
      List<ResourceEntry> activeLeafPools = this.getActiveLeafPools(session);
      List<ResourceEntry> activePools = new ArrayList<>();

      for (ResourceEntry pool : activeLeafPools) {
        // Climbs from the node named by the active pool to the root through getParent. If findNode
        // returns null, the pool is not in the quota tree and nothing is added.
        for (TreeNode<QuotaVo> t = QuotaTreeUtils.findNode(quotaTree, pool.getName()); t != null; t = t.getParent()) {
          // Nodes with neither a DN nor an RDN are skipped. The contains check keeps an ancestor
          // shared by several active leaves from being added twice.
          if (StringUtils.isNotEmpty(t.getNodeDn()) || StringUtils.isNotEmpty(t.getNodeRdn())) {
            ResourceEntry activePool = new ResourceEntry(t.getNodeDn().toLowerCase(), t.getNodeRdn().toLowerCase(),
                ResourceEntry.Type.POOL);
            if (!activePools.contains(activePool)) {
              activePools.add(activePool);
            }
          }
        }
      }
      return ResourceEntry.difference(pools, activePools);
    }
  }

  /**
   * Dispatches on the lower-cased resource kind. A null or empty kind, or an unknown one, yields
   * an empty list. Parent name lists come from the context's resource map and stay null when the
   * map is null or empty, which makes the table, column, function, label and attribute helpers
   * return empty lists.
   */
  public List<ResourceEntry> getInceptorResources(ResourceLookupContext context) throws GuardianException {
    String userInput = context.getUserInput();
    String resource = context.getResourceName();
    String user = context.getUser();
    Map<String, List<String>> resourceMap = context.getResources();
    Session session = context.getSession();

    if (StringUtils.isNotEmpty(resource)) {
      List<String> databaseList = null;
      List<String> tableList = null;
      List<String> graphList = null;
      List<String> labelList = null;

      //parse the parameter map according to different resource type
      if (resourceMap != null && !resourceMap.isEmpty()) {
        databaseList = resourceMap.get(DATABASE);
        tableList = resourceMap.get(TABLE);
        graphList = resourceMap.get(GRAPH);
        labelList = resourceMap.get(LABEL);
      }

      switch (resource.toLowerCase()) {
        case POOL:
          // Pools come from quota records rather than JDBC, so this branch opens no connection and
          // takes no lock.
          TreeNode<QuotaVo> quotaTree = this.getFurionSchedulerQuotaTree(session);
          return this.getPoolList(quotaTree, userInput);
        case DBLINK:
          return getRequiredDbLinks(user, userInput);
        case DATABASE:
          return getRequiredDatabases(user, userInput);
        case TABLE:
          return getRequiredTables(user, databaseList, userInput);
        case COLUMN:
          return getRequiredColumns(user, tableList);
        case FUNCTION:
          return getRequiredFunctions(user, databaseList);
        case APP:
          return getRequiredApps(user, userInput);
        case GRAPH:
          return getRequiredGraphs(user, userInput);
        case LABEL:
          return getRequiredLabels(user, graphList, userInput);
        case ATTRIBUTE:
          return getRequiredAttributes(user, labelList, userInput);
        default:
          return Collections.emptyList();
      }
    }
    return Collections.emptyList();
  }

  /**
   * Builds a SHOW DATABASES LIKE pattern that always ends in a star. Empty input gives "*",
   * "sales" gives "sales*", and "sa*" is left unchanged. The lookup runs inside the lock of the
   * user's cached connection because concurrent requests for the same user share one Connection
   * object.
   */
  private List<ResourceEntry> getRequiredDatabases(final String user, String userInput)
      throws GuardianException {
    final String databaseName = StringUtils.isEmpty(userInput) ? "*"
        : (userInput.endsWith("*") ? userInput : userInput + "*");
    final Connection conD = getConnection(user);
    synchronized (conD) {
      return performInceptorLookupAction(new PrivilegedExceptionAction<List<ResourceEntry>>() {
        @Override
        public List<ResourceEntry> run() throws Exception {
          return getDatabaseList(conD, databaseName);
        }
      }, user);
    }
  }

  /**
   * Uses the same trailing-star pattern as databases, applied to table names within each listed
   * database. The lock matters here because getTableList changes the connection's current database
   * with USE for each entry.
   */
  private List<ResourceEntry> getRequiredTables(final String user, final List<String> databaseList, String userInput)
      throws GuardianException {
    final String tableName = StringUtils.isEmpty(userInput) ? "*"
        : (userInput.endsWith("*") ? userInput : userInput + "*");
    final Connection conT = getConnection(user);
    synchronized (conT) {
      return performInceptorLookupAction(new PrivilegedExceptionAction<List<ResourceEntry>>() {
        @Override
        public List<ResourceEntry> run() throws Exception {
          return getTableList(conT, databaseList, tableName);
        }
      }, user);
    }
  }

  /**
   * There is no name filter for columns. Every column of each listed table is returned, and a null
   * or empty table list yields an empty list after the connection has been fetched.
   */
  private List<ResourceEntry> getRequiredColumns(final String user, final List<String> tableList)
      throws GuardianException {
    final Connection conC = getConnection(user);
    synchronized (conC) {
      return performInceptorLookupAction(new PrivilegedExceptionAction<List<ResourceEntry>>() {
        @Override
        public List<ResourceEntry> run() throws Exception {
          return getColumnList(conC, tableList);
        }
      }, user);
    }
  }

  /**
   * There is no name filter for functions. Every function of each listed database whose qualified
   * name carries that database prefix is returned.
   */
  private List<ResourceEntry> getRequiredFunctions(final String user, final List<String> databaseList)
      throws GuardianException {
    final Connection conF = getConnection(user);
    synchronized (conF) {
      return performInceptorLookupAction(new PrivilegedExceptionAction<List<ResourceEntry>>() {
        @Override
        public List<ResourceEntry> run() throws Exception {
          return getFunctionList(conF, databaseList);
        }
      }, user);
    }
  }

  /**
   * App names are filtered in Java with a regex rather than by the server. Example: input "etl*"
   * becomes "etl.*", and empty input becomes ".*", which matches any name.
   */
  private List<ResourceEntry> getRequiredApps(final String user, String userInput)
      throws GuardianException {
    /*
     * If the user input name is empty, use an empty string, else if it
     * already contains wildcards, remove them: this avoids strings such as
     * ".*.*" in the final pattern passed to getAppList.
     */
    String appName = StringUtils.isEmpty(userInput) ? ""
        : (userInput.contains("*") ? userInput.replace("*", "") : userInput);

    /*
     * Append the regex ".*" (any characters except line terminators) so that names are prefix-matched
     */
    final String finalAppName = appName + ".*";
    final Connection conA = getConnection(user);
    synchronized (conA) {
      return performInceptorLookupAction(new PrivilegedExceptionAction<List<ResourceEntry>>() {
        @Override
        public List<ResourceEntry> run() throws Exception {
          return getAppList(conA, finalAppName);
        }
      }, user);
    }
  }

  /**
   * Database links use the same regex pattern as apps. Example: "dl" and "dl*" both become "dl.*".
   */
  private List<ResourceEntry> getRequiredDbLinks(final String user, String userInput)
      throws GuardianException {
    /*
     * If the user input name is empty, use an empty string, else if it
     * already contains wildcards, remove them: this avoids strings such as
     * ".*.*" in the final pattern passed to getDbLinkList.
     */
    String dbLinkName = StringUtils.isEmpty(userInput) ? ""
        : (userInput.contains("*") ? userInput.replace("*", "") : userInput);

    /*
     * Append the regex ".*" (any characters except line terminators) so that names are prefix-matched
     */
    final String finalDbLinkName = dbLinkName + ".*";
    final Connection conn = getConnection(user);
    synchronized (conn) {
      return performInceptorLookupAction(new PrivilegedExceptionAction<List<ResourceEntry>>() {
        @Override
        public List<ResourceEntry> run() throws Exception {
          return getDbLinkList(conn, finalDbLinkName);
        }
      }, user);
    }
  }

  /**
   * Graph names are filtered with the same regex construction. Example: input "*soc*" loses both
   * stars and becomes "soc.*", which matches only names starting with "soc".
   */
  private List<ResourceEntry> getRequiredGraphs(final String user, String userInput)
      throws GuardianException {
    /*
     * If the user input name is empty, use an empty string, else if it
     * already contains wildcards, remove them: this avoids strings such as
     * ".*.*" in the final pattern passed to getGraphList.
     */
    String graphName = StringUtils.isEmpty(userInput) ? ""
        : (userInput.contains("*") ? userInput.replace("*", "") : userInput);

    /*
     * Append the regex ".*" (any characters except line terminators) so that names are prefix-matched
     */
    final String finalGraphName = graphName + ".*";
    final Connection conn = getConnection(user);
    synchronized (conn) {
      return performInceptorLookupAction(new PrivilegedExceptionAction<List<ResourceEntry>>() {
        @Override
        public List<ResourceEntry> run() throws Exception {
          return getGraphList(conn, finalGraphName);
        }
      }, user);
    }
  }

  /**
   * Label names are matched against the same regex, for example "pers*" becomes "pers.*". Graph
   * names limit which graphs are described.
   */
  private List<ResourceEntry> getRequiredLabels(final String user, final List<String> graphList, String userInput)
      throws GuardianException {
    // Stars are stripped before ".*" is appended, as for apps, so the pattern never ends in a
    // doubled wildcard.
    String labelName = StringUtils.isEmpty(userInput) ? ""
        : (userInput.contains("*") ? userInput.replace("*", "") : userInput);

    /*
     * Append the regex ".*" (any characters except line terminators) so that names are prefix-matched
     */
    final String finalLabelName = labelName + ".*";
    final Connection conn = getConnection(user);
    synchronized (conn) {
      return performInceptorLookupAction(new PrivilegedExceptionAction<List<ResourceEntry>>() {
        @Override
        public List<ResourceEntry> run() throws Exception {
          return getLabelList(conn, graphList, finalLabelName);
        }
      }, user);
    }
  }

  /**
   * Attribute field names are matched with the same regex. Each entry of labelList names a label
   * as graph.label.
   */
  private List<ResourceEntry> getRequiredAttributes(final String user, final List<String> labelList, String userInput)
      throws GuardianException {
    String attributeName = StringUtils.isEmpty(userInput) ? ""
        : (userInput.contains("*") ? userInput.replace("*", "") : userInput);

    /*
     * Append the regex ".*" (any characters except line terminators) so that names are prefix-matched
     */
    final String finalAttributeName = attributeName + ".*";
    final Connection conn = getConnection(user);
    synchronized (conn) {
      return performInceptorLookupAction(new PrivilegedExceptionAction<List<ResourceEntry>>() {
        @Override
        public List<ResourceEntry> run() throws Exception {
          return getAttributeList(conn, labelList, finalAttributeName);
        }
      }, user);
    }
  }

  /**
   * Serves the /api/pools response from SCHEDULER_INFO_CACHE keyed by service name. The session,
   * host and port of the call that loads an entry decide the cached response for later calls until
   * it expires. A null response is cached as Optional.absent, so a failed fetch is not repeated
   * within the expiry window. Any exception is logged and yields null.
   */
  private String requestSchedulerInfo(final Session session, final String host, final int port) {
    try {
      return SCHEDULER_INFO_CACHE.get(serviceName, new Callable<Optional<String>>() {
        @Override
        public Optional<String> call() throws Exception {
          return Optional.fromNullable(requestSchedulerInfoInternal(session, host, port));
        }
      }).orNull();
    } catch (Exception e) {
      LOG.warn("Exception encountered when requesting scheduler info: ", e);
      return null;
    }
  }

  /**
   * GETs /api/pools from host:port over plain HTTP. It authenticates with the session's CAS proxy
   * ticket or OAuth2 bearer token, or with the guardian access token for any other session type.
   * Try-with-resources closes the client, and any failure is logged and leaves the result null.
   */
  private String requestSchedulerInfoInternal(final Session session, final String host, final int port) {
    String protocol = "http";
    String jsonStrResponse = null;

    try (DefaultHttpClient client = new DefaultHttpClient()) {
      HttpHost httpHost = new HttpHost(host, port, protocol);
      // The default host lets the relative request path "/api/pools" be sent to httpHost.
      client.getParams().setParameter("http.default-host", httpHost);

      HttpGet securedResource = new HttpGet("/api/pools");
      // Records whether the guardian token has already been sent, so the fallback below runs at
      // most once.
      boolean guardianTokenUsed = false;
      if (session instanceof CasSession) {
        addCASCredential((CasSession) session, httpHost, securedResource);
      } else if (session instanceof OAuth2Session) {
        addOAuth2Credential((OAuth2Session) session, securedResource);
      } else {
        addGuardianTokenCredential(securedResource);
        guardianTokenUsed = true;
      }

      HttpResponse httpResponse = client.execute(securedResource);
      HttpEntity responseEntity = httpResponse.getEntity();
      jsonStrResponse = EntityUtils.toString(responseEntity);
      // consume releases the underlying connection so the same client can send the retry.
      EntityUtils.consume(responseEntity);

      // If the CAS or OAuth2 credential did not yield a JSON response, retry with the Guardian token
      if (!guardianTokenUsed
          && !httpResponse.getFirstHeader("Content-Type").getValue()
          .startsWith(ContentType.APPLICATION_JSON.getMimeType())) {
        LOG.info("CAS/OAuth2 not available for service [{}] when requesting scheduler info. Try to use Guardian token", serviceName);
        // A fresh request is built because the CAS branch may have rewritten the URI with a ticket
        // and the OAuth2 branch may have set an Authorization header.
        securedResource = new HttpGet("/api/pools");
        addGuardianTokenCredential(securedResource);

        httpResponse = client.execute(securedResource);
        responseEntity = httpResponse.getEntity();
        jsonStrResponse = EntityUtils.toString(responseEntity);
        EntityUtils.consume(responseEntity);
      }
    } catch (Exception e) {
      LOG.warn("Exception encountered when requesting scheduler info: ", e);
    }

    return jsonStrResponse;
  }

  /**
   * Loads quotas for the component named by the hive.service.id config, restricted to the furion
   * scheduler data source, and builds them into a tree with QuotaTreeUtils.fetchTree. Without that
   * config key it logs and throws GuardianException 56002.
   */
  private TreeNode<QuotaVo> getFurionSchedulerQuotaTree(final Session session) throws GuardianException {
    if (configs != null && configs.containsKey("hive.service.id")) {
      String component = configs.get("hive.service.id");
      QuotaManager quotaManager = QuotaManager.getInstance();
      QuotaFilterParams filter = new QuotaFilterParams.Builder().component(component)
          .dataSource(Collections.singletonList(SchedulerType.furion.getSchedulerName()))
          .build();
      List<QuotaVo> quotas = quotaManager.findQuota(session, filter);
      return QuotaTreeUtils.fetchTree(quotas);
    } else {
      LOG.error("Cannot determine inceptor service id");
      throw new GuardianException(56002);
    }
  }

  /**
   * Parses the cached scheduler report and returns its pool list. An empty response or a null
   * parse yields an empty list, so getInactivePools then treats every pool as inactive.
   */
  private List<ResourceEntry> getActiveLeafPools(final Session session) {
    List<ResourceEntry> poolList = new ArrayList<>();
    String jsonStringResponse = requestSchedulerInfo(session, hiveServer, uiPort);

    if (StringUtils.isNotEmpty(jsonStringResponse)) {
      Gson gson = (new GsonBuilder()).setPrettyPrinting().create();
      InceptorSchedulerResponse inceptorSResponse =
          gson.fromJson(jsonStringResponse, InceptorSchedulerResponse.class);

      if (inceptorSResponse != null) {
        poolList = inceptorSResponse.getInceptorPools();
      }
    }

    return poolList;
  }

  /**
   * Flattens the quota tree into POOL entries and drops the entry with an empty name and full
   * name. With a prefix, it keeps only entries whose full name starts with the lower-cased prefix.
   * Example: prefix "Dev" becomes "dev", keeping "dev1" and "dev2" and dropping "prod".
   */
  private List<ResourceEntry> getPoolList(TreeNode<QuotaVo> quotaTree, String poolNameMatching) {
    List<ResourceEntry> pools = new ArrayList<>();
    QuotaTreeUtils.getAllQuotas(quotaTree, pools, ResourceEntry.Type.POOL);
    // List.remove(Object) removes only the first entry equal under ResourceEntry.equals.
    pools.remove(new ResourceEntry("", "", ResourceEntry.Type.POOL));

    if (StringUtils.isNotEmpty(poolNameMatching)) {
      Iterator<ResourceEntry> iterator = pools.iterator();
      while (iterator.hasNext()) {
        ResourceEntry pool = iterator.next();
        if (!pool.getFullName().startsWith(poolNameMatching.toLowerCase())) {
          iterator.remove();
        }
      }
    }
    return pools;
  }

  /**
   * Lists every link with SHOW DATABASE LINKS and filters the names in Java. String.matches must
   * match the whole name, which is why the callers add the ".*" suffix.
   */
  private List<ResourceEntry> getDbLinkList(Connection connection, String dbLinkNameMatching) throws SQLException {
    List<ResourceEntry> dbLinkList = new ArrayList<>();
    String sql = "show database links";
    try (Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery(sql)) {
      while (rs.next()) {
        /*
         * Each row returned in the result set only has one String that is the dblink name
         * so rs.getString(1) will retrieve that name
         */
        String dbLinkName = rs.getString(1);

        /*
         * Names that do not match the pattern (dbLinkNameMatching) which is passed in are discarded
         */
        if (dbLinkName.matches(dbLinkNameMatching)) {
          ResourceEntry newEntry = new ResourceEntry(dbLinkName, dbLinkName, ResourceEntry.Type.DBLINK);
          dbLinkList.add(newEntry);
        }
      }
      return dbLinkList;
    }
  }

  /**
   * Filtering happens on the server through LIKE. The pattern is passed through encodeVar and
   * placed inside double quotes, for example: show databases like "sales*".
   */
  private List<ResourceEntry> getDatabaseList(Connection connection, String databaseNameMatching) throws SQLException {
    List<ResourceEntry> databaseList = new ArrayList<>();
    StringBuilder sql = new StringBuilder("show databases");

    if (databaseNameMatching != null && !databaseNameMatching.isEmpty()) {
      sql.append(" like \"").append(encodeVar(databaseNameMatching)).append("\"");
    }

    try (Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery(sql.toString())) {
      while (rs.next()) {
        String dbName = rs.getString(1);
        ResourceEntry newEntry = new ResourceEntry(dbName, dbName, ResourceEntry.Type.DATABASE);
        databaseList.add(newEntry);
      }
      return databaseList;
    }
  }

  /**
   * For each database, sets the connection's current database with USE and then lists its tables.
   * Full names are db.table and short names are the bare table; for example, database "sales" with
   * table "orders" gives "sales.orders" and "orders". The current database is left at the last one
   * listed.
   */
  private List<ResourceEntry> getTableList(Connection connection, List<String> databaseList, String tableNameMatching)
      throws SQLException {
    List<ResourceEntry> tableList = new ArrayList<>();

    if (databaseList == null || databaseList.isEmpty()) {
      return tableList;
    }

    for (String db : databaseList) {
      StringBuilder builder = new StringBuilder("use ").append(encodeVar(db));
      try (Statement useStatement = connection.createStatement()) {
        useStatement.execute(builder.toString());
      }

      builder = new StringBuilder("show tables");
      if (tableNameMatching != null && !tableNameMatching.isEmpty()) {
        builder.append(" like \"").append(encodeVar(tableNameMatching)).append("\"");
      }

      try (Statement showStatement = connection.createStatement();
           ResultSet rs = showStatement.executeQuery(builder.toString())) {
        while (rs.next()) {
          String tableName = rs.getString(1);
          String fullTableName = db + "." + tableName;
          ResourceEntry newEntry = new ResourceEntry(fullTableName, tableName, ResourceEntry.Type.TABLE);
          tableList.add(newEntry);
        }
      }
    }

    return tableList;
  }

  /**
   * Passes each table name as given to SHOW COLUMNS FROM. The full name appends the column, so
   * "sales.orders" with column "id" gives "sales.orders.id".
   */
  private List<ResourceEntry> getColumnList(Connection connection, List<String> tableList) throws SQLException {
    List<ResourceEntry> columnList = new ArrayList<ResourceEntry>();
    if(tableList == null || tableList.isEmpty()) {
      return columnList;
    }

    for (String table : tableList) {
      String sql = "show columns from " + encodeVar(table);
      try (Statement statement = connection.createStatement();
           ResultSet rs = statement.executeQuery(sql)) {
        while (rs.next()) {
          String columnName = rs.getString(1);
          String fullName = table + "." + columnName;
          ResourceEntry newEntry = new ResourceEntry(fullName, columnName, ResourceEntry.Type.COLUMN);
          columnList.add(newEntry);
        }
      }
    }
    return columnList;
  }

  /**
   * Graph statements need the session's query language set to cypher, and it is reset to sql
   * afterwards so later SQL lookups on the same cached connection work. If a statement throws, the
   * reset is skipped, but performInceptorLookupAction then evicts the connection and the removal
   * listener closes it.
   */
  private List<ResourceEntry> getGraphList(Connection connection, String searchValue) throws SQLException {
    // set "query.lang" in to cypher
    List<ResourceEntry> graphList = new ArrayList<ResourceEntry>();

    String useSQL = "set query.lang=cypher";
    String showSQL = "show stellargraphs";
    try (Statement useStatement = connection.createStatement()){
      useStatement.execute(useSQL);
    }

    try (Statement showStatement = connection.createStatement();
         ResultSet rs = showStatement.executeQuery(showSQL)) {
      while (rs.next()) {
        String graphName = rs.getString(1);
        if(graphName.matches(searchValue)){
          ResourceEntry newEntry = new ResourceEntry(graphName, graphName, ResourceEntry.Type.GRAPH);
          graphList.add(newEntry);
        }
      }
    }

    // set "query.lang" back to sql
    useSQL = "set query.lang=sql";
    try (Statement sqlStatement = connection.createStatement()){
      sqlStatement.execute(useSQL);
    }
    return graphList;
  }

  /**
   * SHOW PLSQL FUNCTIONS returns qualified names. Only names that begin with the database name and
   * a dot are kept, and that prefix is cut off. Example: "sales.calc" in database "sales" gives
   * the name "calc"; the check is case-sensitive.
   */
  private List<ResourceEntry> getFunctionList(Connection connection, List<String> databaseList) throws SQLException {
    List<ResourceEntry> functionList = new ArrayList<>();
    if (databaseList == null || databaseList.isEmpty()) {
      return functionList;
    }

    for (String db : databaseList) {
      String sql = "show plsql functions " + encodeVar(db);
      try (Statement statement = connection.createStatement();
           ResultSet rs = statement.executeQuery(sql)) {
        while (rs.next()) {
          String fullFunctionName = rs.getString(1);
          if (fullFunctionName.startsWith(db + ".")) {
            String functionName = fullFunctionName.substring(db.length() + 1);
            ResourceEntry newEntry = new ResourceEntry(fullFunctionName, functionName, ResourceEntry.Type.FUNCTION);
            functionList.add(newEntry);
          }
        }
      }
    }
    return functionList;
  }

  /**
   * The first column of each SHOW APPS row is an app name. It is kept only if the whole name
   * matches appNameMatching.
   */
  private List<ResourceEntry> getAppList(Connection connection, String appNameMatching)
      throws SQLException {
    List<ResourceEntry> appList = new ArrayList<>();
    String sql = "show apps";
    try (Statement statement = connection.createStatement();
         ResultSet rs = statement.executeQuery(sql)) {
      while (rs.next()) {
        /*
         * Each row returned in the result set only has one String that is the app name
         * so rs.getString(1) will retrieve that name
         */
        String dbName = rs.getString(1);

        /*
         * Names that do not match the pattern (appNameMatching) which is passed in are discarded
         */
        if (dbName.matches(appNameMatching)) {
          ResourceEntry newEntry = new ResourceEntry(dbName, dbName, ResourceEntry.Type.APP);
          appList.add(newEntry);
        }
      }
      return appList;
    }
  }

  /**
   * Reads each listed graph's raw JSON description with DESCRIBE GRAPH ... RAW and collects edge
   * labels, then vertex labels, that match the regex. Each result is named graph.label, for
   * example "g" and "person" give "g.person". Like getGraphList, it switches to cypher first and
   * back to sql at the end.
   */
  private List<ResourceEntry> getLabelList(Connection connection, List<String> graphList, String searchValue)
      throws IOException, SQLException {
    List<ResourceEntry> labelList = new ArrayList<>();
    if (graphList == null || graphList.isEmpty()) {
      return labelList;
    }

    String useSQL = "set query.lang=cypher";
    try (Statement useStatement = connection.createStatement()){
      useStatement.execute(useSQL);
    }

    for (String graphName : graphList) {
      String descSQL = String.format("describe graph %s raw", encodeVar(graphName));
      try (Statement descStatement = connection.createStatement();
           ResultSet rs = descStatement.executeQuery(descSQL)) {
        while (rs.next()) {
          String graphJson = rs.getString(1);
          // A JSON parse failure throws IOException, which performInceptorLookupAction treats like
          // any other lookup failure.
          Graph graph = OBJECT_MAPPER.readValue(graphJson, Graph.class);
          putMatchedLabels(graphName, graph.edgeTables, searchValue, labelList);
          putMatchedLabels(graphName, graph.vertexTables, searchValue, labelList);
        }
      }
    }

    useSQL = "set query.lang=sql";
    try (Statement sqlStatement = connection.createStatement()){
      sqlStatement.execute(useSQL);
    }
    return labelList;
  }

  /**
   * Each label must be written as graph.label with exactly one dot, or Assert.isTrue throws
   * IllegalArgumentException. For example "g.person" splits into graph "g" and label "person",
   * while "person" or "g.a.b" fail. The graph's raw description is read once per listed label.
   */
  private List<ResourceEntry> getAttributeList(Connection connection, List<String> labelList, String searchValue)
      throws IOException, SQLException {
    List<ResourceEntry> attributeList = new ArrayList<>();
    if (labelList == null || labelList.isEmpty()) {
      return attributeList;
    }

    String useSQL = "set query.lang=cypher";
    try (Statement useStatement = connection.createStatement()){
      useStatement.execute(useSQL);
    }

    for (String fullLabelName : labelList) {
      String[] parts = fullLabelName.split("\\.");
      Assert.isTrue(parts.length == 2, "Label name needs to specified as graphName.labelName");
      String descSQL = String.format("describe graph %s raw", encodeVar(parts[0]));
      try (Statement descStatement = connection.createStatement();
           ResultSet rs = descStatement.executeQuery(descSQL)) {
        while (rs.next()) {
          String graphJson = rs.getString(1);
          Graph graph = OBJECT_MAPPER.readValue(graphJson, Graph.class);
          // Vertex tables are searched only when no edge table has that label name, so a name
          // present in both contributes attributes from the edge table only.
          if (!putMatchedAttributes(fullLabelName, parts[1], graph.edgeTables, searchValue, attributeList)) {
            putMatchedAttributes(fullLabelName, parts[1], graph.vertexTables, searchValue, attributeList);
          }
        }
      }
    }
    useSQL = "set query.lang=sql";
    try (Statement sqlStatement = connection.createStatement()){
      sqlStatement.execute(useSQL);
    }
    return attributeList;
  }

  /**
   * Appends a LABEL entry for every label whose whole name matches the regex. A null result, a
   * null label list or an empty label list adds nothing.
   */
  private void putMatchedLabels(String graphName, List<Label> labels, String searchValue, List<ResourceEntry> result) {
    if (result == null || labels == null || labels.isEmpty()) {
      return;
    }

    for (Label label : labels) {
      if (label.labelValue.matches(searchValue)) {
        String fullname = graphName + "." + label.labelValue;
        result.add(new ResourceEntry(fullname, label.labelValue, ResourceEntry.Type.LABEL));
      }
    }
  }

  /**
   * Finds the first label with the exact name, adds its fields that match the regex, and then adds
   * __uid and __tags unless the loop already added them. Returns whether the label was found and
   * leaves result untouched if not. Example: fields name and age with search "a.*" add
   * g.person.age, g.person.__uid and g.person.__tags.
   */
  private boolean putMatchedAttributes(String fullLabelName, String labelName, List<Label> labels, String searchValue,
      List<ResourceEntry> result) {
    if (result == null || labels == null || labels.isEmpty()) {
      return false;
    }

    boolean hasUidAttr = false;
    boolean hasTagsAttr = false;
    boolean matched = false;

    for (Label label : labels) {
      if (Objects.equals(label.labelValue, labelName)) {
        List<Attribute> attributes = label.attributes;
        if (attributes != null && !attributes.isEmpty()) {
          for (Attribute attribute : attributes) {
            if (attribute.fieldName.matches(searchValue)) {
              if (ATTRIBUTE_UID.equals(attribute.fieldName)) {
                hasUidAttr = true;
              } else if (ATTRIBUTE_TAGS.equals(attribute.fieldName)) {
                hasTagsAttr = true;
              }
              String fullName = fullLabelName + "." + attribute.fieldName;
              result.add(new ResourceEntry(fullName, attribute.fieldName, ResourceEntry.Type.ATTRIBUTE));
            }
          }
        }
        // Set even when the label has no attributes, so the two built-in attributes are still
        // added and vertex tables are not searched.
        matched = true;
        break;
      }
    }

    if (matched) {
      if (!hasUidAttr) {
        result.add(new ResourceEntry(fullLabelName + "." + ATTRIBUTE_UID, ATTRIBUTE_UID, ResourceEntry.Type.ATTRIBUTE));
      }

      if (!hasTagsAttr) {
        result.add(new ResourceEntry(fullLabelName + "." + ATTRIBUTE_TAGS, ATTRIBUTE_TAGS, ResourceEntry.Type.ATTRIBUTE));
      }
    }
    return matched;
  }

  /**
   * Returns the cached connection for the user, opening one on a miss. The check and the creation
   * are not one atomic step, so two threads may both connect. putIfAbsent keeps whichever
   * connection was stored first, and the other one is closed.
   */
  private Connection getConnection(String user) throws GuardianException {
    Connection con;

    if (authType.equals(LDAP)) {
      /*
       * Connect as the guardian user and proxy to the requesting user
       */
      if (StringUtils.isEmpty(user)) {
        LOG.error("username cannot be empty when authType is ldap");
        throw new GuardianException(56015, "username cannot be empty when authType is ldap");
      }
      con = ldapConCache.getIfPresent(user);
      if (con == null) {
        LOG.info("Cache miss: create a new connection for {}, authType: {}", user, authType);
        String url = String.format("jdbc:hive2://%s:%s/default;hive.server2.proxy.user=%s", hiveServer,
            hiveServerPort, user);
        try {
          con = DriverManager.getConnection(url, this.guardianUser, this.guardianUserPw);
          Connection cached = ldapConCache.asMap().putIfAbsent(user, con);
          if (cached != null) {
            con.close();
            con = cached;
          }
        } catch (SQLException e) {
          LOG.error("Error getting inceptor connection for user {}", user, e);
          throw new GuardianException(56015, e, user);
        }
      }
    } else if (authType.equals(KERBEROS)) {
      // The principal has to contain a realm (…@<DOMAIN>), thus we simply perform a regex on it.
      if (!hiveServerPrinc.matches(".*@.*")) {
        throw new GuardianException(55008, hiveServerPrinc, PRINCIPAL);
      }

      String hivePrinc;
      try {
        // SecurityUtil.getServerPrincipal replaces a _HOST placeholder in the configured principal
        // with the host name given.
        hivePrinc = SecurityUtil.getServerPrincipal(hiveServerPrinc, hiveServer);
      } catch (IOException ioe) {
        throw new GuardianException(56015,
            "Error forming server principal when getting connection to hive: {}", ioe.getMessage());
      }

      /*
       * Connections are cached by the ugi name.
       */
      String ugiName = StringUtils.isEmpty(user) ? this.guardianUser : user;
      con = conCache.getIfPresent(ugiName);
      if (con == null) {
        LOG.info("Cache miss: create a new Connection for {}, authType: {}", ugiName, authType);

        /*
         * For a named user the ugi carries a Hive delegation token obtained through the guardian user's
         * connection, so the delegation token url is used; otherwise the guardian login ugi connects
         * with the server principal.
         */
        UserGroupInformation ugi = getUgi(user);

        String principalUrl = String.format("jdbc:hive2://%s:%s/default;principal=%s", hiveServer,
            hiveServerPort, hivePrinc);
        String delegationUrl = String.format("jdbc:hive2://%s:%s/default;auth=delegationToken", hiveServer,
            hiveServerPort);
        // An empty user connects as the guardian login ugi with the server principal. A named user
        // connects through the delegation token that getUgi placed in that user's ugi.
        final String url = StringUtils.isEmpty(user) ? principalUrl : delegationUrl;
        try {
          // The connect runs as the ugi so the driver uses that ugi's Kerberos credentials or
          // tokens.
          con = ugi.doAs(new PrivilegedExceptionAction<Connection>() {
            @Override
            public Connection run() throws Exception {
              return DriverManager.getConnection(url);
            }
          });

          Connection cached = conCache.asMap().putIfAbsent(ugiName, con);
          if (cached != null) {
            con.close();
            con = cached;
          }
        } catch (IOException | InterruptedException | SQLException e) {
          LOG.info("Cannot connect to inceptor using url {}", url);
          throw new GuardianException(56015, e, user);
        } catch (UndeclaredThrowableException e) {
          throw new GuardianException(56015, e.getCause());
        }
      }
    } else {
      String finalUsername = StringUtils.isEmpty(user) ? SIMPLE : user;
      con = conCache.getIfPresent(finalUsername);

      if (con == null) {
        String url = String.format("jdbc:hive2://%s:%s/default", hiveServer, hiveServerPort);
        try {
          con = DriverManager.getConnection(url);
          Connection cached = conCache.asMap().putIfAbsent(finalUsername, con);
          if (cached != null) {
            con.close();
            con = cached;
          }
        } catch (SQLException e) {
          LOG.info("Cannot connect to inceptor using url {}", url);
          throw new GuardianException(56015, e, user);
        }
      }
    }
    return con;
  }

  /**
   * Returns the cached ugi for the user, or for the guardian principal when the user is empty. On
   * a miss it logs in as the guardian through KerberosUtils.login. For an empty user that login
   * ugi is cached and returned. For a named user, the guardian's JDBC connection obtains a Hive
   * delegation token for the user, which goes into a new remote ugi that is cached and returned.
   */
  private UserGroupInformation getUgi(String user) throws GuardianException {
    String guardianServerPrincipal = this.guardianConf.get(GuardianVars.GUARDIAN_SERVER_PRINCIPAL.varname,
            GuardianVars.GUARDIAN_SERVER_PRINCIPAL.defaultVal);
    // Following the convention we have for con cache as inside getConnection() call
    String ugiName = StringUtils.isEmpty(user) ? guardianServerPrincipal : user;
    UserGroupInformation ugi = this.ugiCache.getIfPresent(ugiName);

    if (ugi == null) {
      LOG.info("Cache Miss: create a new ugi for {}", ugiName);

      /*
       * Log in as the guardian server. For a named user, the guardian connection is then used to fetch
       * a Hive delegation token, which is attached to a remote ugi for that user.
       */
      ugi = KerberosUtils.login("", this.configs, this.guardianConf);

      if (!StringUtils.isEmpty(user)) {
        // Uses the conCache key that getConnection uses for an empty user, so the guardian's
        // connection is shared between the two methods. It must exist before a token can be
        // requested.
        Connection con = this.conCache.getIfPresent(guardianServerPrincipal);
        if (con == null) {
          LOG.info("Cache miss: create a new Connection for {}, authType: {}", guardianServerPrincipal, authType);
          if (!hiveServerPrinc.matches(".*@.*")) {
            throw new GuardianException(55008, hiveServerPrinc, PRINCIPAL);
          }

          String hivePrinc = null;
          try {
            hivePrinc = SecurityUtil.getServerPrincipal(hiveServerPrinc, hiveServer);
          } catch (IOException ioe) {
            throw new GuardianException(56015,
                "Error forming server principal when getting connection to hive: {}", ioe.getMessage());
          }
          final String url = String.format("jdbc:hive2://%s:%s/default;principal=%s", hiveServer,
              hiveServerPort, hivePrinc);

          try {
            con = ugi.doAs(new PrivilegedExceptionAction<Connection>() {
              @Override
              public Connection run() throws Exception {
                return DriverManager.getConnection(url);
              }
            });
          } catch (IOException | InterruptedException e) {
            LOG.info("Cannot get UserGroupInformation for user {}", user);
            throw new GuardianException(56015, e, user);
          } catch (UndeclaredThrowableException e) {
            throw new GuardianException(56015, e.getCause());
          }

          Connection cached = this.conCache.asMap().putIfAbsent(guardianServerPrincipal, con);
          if (cached != null) {
            try {
              con.close();
            } catch (SQLException e) {
              LOG.warn("Cannot close connection for {}", guardianServerPrincipal, e);
            }
            con = cached;
          }
        }

        // decodeFromUrlString fills the token from the URL-safe string the server returns.
        Token<DelegationTokenIdentifier> hive2Token = new Token<>();
        try {
          String tokenStr = ((HiveConnection) con).getDelegationToken(user, guardianServerPrincipal);
          hive2Token.decodeFromUrlString(tokenStr);
        } catch (SQLException | IOException e) {
          LOG.info("Cannot get UserGroupInformation for user {}", user);
          throw new GuardianException(56016, e, user);
        }

        // A remote user has no credentials of its own, so the Hive token added below is what
        // authenticates getConnection's auth=delegationToken URL.
        UserGroupInformation remoteUgi = UserGroupInformation.createRemoteUser(user);
        remoteUgi.addToken(new Text("hive2Token"), hive2Token);

        this.ugiCache.put(ugiName, remoteUgi);

        return remoteUgi;
      }

      this.ugiCache.put(ugiName, ugi);
    }
    return ugi;
  }

  /**
   * Invalidates the user's entries using the same key rules as getConnection, and the removal
   * listener closes the dropped connection. Under Kerberos the ugi is dropped too, so the next
   * lookup obtains a new delegation token.
   */
  private void clearCache(String user) {
    if (authType.equals(LDAP)) {
      ldapConCache.invalidate(user);
    } else if (authType.equals(KERBEROS)) {
      String ugiName = StringUtils.isEmpty(user) ? this.guardianUser : user;
      this.ugiCache.invalidate(ugiName);
      this.conCache.invalidate(ugiName);
    } else {
      String finalUsername = StringUtils.isEmpty(user) ? SIMPLE : user;
      conCache.invalidate(finalUsername);
    }
  }

  /**
   * Invalidates every cached connection, and each one is closed through the removal listener.
   * ugiCache and the static guardian token are left in place.
   */
  void destroy() {
    if (ldapConCache != null) {
      ldapConCache.invalidateAll();
    }
    if (conCache != null) {
      conCache.invalidateAll();
    }
  }

  /**
   * Runs the lookup action directly for LDAP and SIMPLE authentication, or as the user's ugi
   * under Kerberos. On failure the cached connection of the user is cleared.
   */
  private List<ResourceEntry> performInceptorLookupAction(PrivilegedExceptionAction<List<ResourceEntry>> action,
      String user) throws GuardianException {
    // LDAP and SIMPLE connections are authenticated when they are opened, so the action runs
    // directly on the calling thread.
    if (authType.equals(LDAP) || authType.equals(SIMPLE)) {
      try {
        return action.run();
      } catch (Exception e) {
        LOG.info("Cannot lookup inceptor resources using cached connection, clear it");
        clearCache(user);
        throw new GuardianException(56032, e);
      }
    } else {
      // This normally returns the ugi that getConnection just cached for the same user.
      UserGroupInformation ugi = getUgi(user);

      try {
        return ugi.doAs(action);
      } catch (Exception e) {
        LOG.info("Cannot lookup inceptor resources using cached connection, clear it");
        clearCache(user);
        throw new GuardianException(56032,
            e instanceof UndeclaredThrowableException ? e.getCause() : e);
      }
    }
  }

  /**
   * Requests a CAS proxy ticket for the scheduler host and puts it in the ticket query parameter
   * of /api/pools. Without an AttributePrincipal or a ticket, the request goes out without a
   * credential, and a non-JSON reply then triggers the guardian-token retry.
   */
  private static void addCASCredential(CasSession casSession, HttpHost httpHost, HttpGet getRequest)
      throws URISyntaxException {
    if (casSession.getPrincipal() instanceof AttributePrincipal) {
      AttributePrincipal principal = (AttributePrincipal) casSession.getPrincipal();
      String proxyTicket = principal.getProxyTicketFor(httpHost.toURI());
      if (StringUtils.isNotEmpty(proxyTicket)) {
        LOG.info("Connecting to Inceptor REST API by CAS proxy ticket");
        getRequest.setURI(new URI("/api/pools?ticket=" + proxyTicket));
      } else {
        LOG.warn("Cannot request a CAS proxy ticket");
      }
    } else {
      LOG.warn("No CAS AttributePrincipal found in the CAS session");
    }
  }

  /**
   * Sends the session's access token as an Authorization Bearer header. An empty token is only
   * logged, and the request goes out without a credential.
   */
  private static void addOAuth2Credential(OAuth2Session session, HttpGet getRequest) {
    String accessToken = session.getAccessToken();
    if (StringUtils.isNotEmpty(accessToken)) {
      LOG.info("Connecting to Inceptor REST API by OAuth2 access token");
      getRequest.setHeader("Authorization", "Bearer " + accessToken);
    } else {
      LOG.warn("No access token found in OAuth2 session");
    }
  }

  /**
   * Makes sure the shared token exists, then sends it in the Guardian-Access-Token header.
   */
  private static void addGuardianTokenCredential(HttpGet getRequest) throws GuardianException {
    prepareGuardianUserToken();
    getRequest.setHeader("Guardian-Access-Token", guardianUserToken);
  }

  /**
   * Uses double-checked locking on the class so that only one thread looks up or creates the
   * token. Once set, the token is reused for the life of the JVM. It first reuses any
   * guardian-owned token that passes isAccessTokenAvailable, and otherwise creates a new hidden
   * one.
   */
  private static void prepareGuardianUserToken() throws GuardianException {
    if (guardianUserToken == null) {
      synchronized (InceptorResourceMgr.class) {
        if (guardianUserToken == null) {
          AccessTokenManager accessTokenManager = AccessTokenManager.getInstance();
          // reuse the AccessToken if already existing
          for (AccessTokenVo tokenVo : accessTokenManager.getAccessTokenByOwner(null, "guardian", true, true)) {
            if (isAccessTokenAvailable(tokenVo)) {
              guardianUserToken = tokenVo.getContent();
              return;
            }
          }

          // Create a new hidden AccessToken for Guardian User
          AccessTokenVo accessTokenVo = new AccessTokenVo("guardian-token-for-inceptor-resource-mgr");
          accessTokenVo.setOwner("guardian");
          accessTokenVo.setHidden(true);
          guardianUserToken = accessTokenManager.createAccessToken(null, accessTokenVo).getContent();
        }
      }
    }
  }

  /**
   * Reuses only a token that is hidden, active, has no expiry time and has no source or
   * destination pattern. Example: an active hidden token that has an expiry time is skipped.
   */
  private static boolean isAccessTokenAvailable(AccessTokenVo tokenVo) {
    return tokenVo != null && tokenVo.isHidden() != null && tokenVo.isHidden()
        && tokenVo.getStatus() == AccessTokenStatus.ACTIVE
        && tokenVo.getExpiredTime() == null
        && StringUtils.isEmpty(tokenVo.getSrcPattern())
        && StringUtils.isEmpty(tokenVo.getDstPattern());
  }

  private static class Label {
    @JsonProperty("label.value")
    private String labelValue;
    @JsonProperty("field.schemas")
    private List<Attribute> attributes;
  }

  /**
   * One schema field of a label. Only its name is read.
   */
  private static class Attribute {
    @JsonProperty("field.name")
    private String fieldName;
  }

  /**
   * The part of the DESCRIBE GRAPH RAW JSON that is used. A missing key leaves its list null, and
   * putMatchedLabels and putMatchedAttributes treat that as empty.
   */
  private static class Graph {
    @JsonProperty("edge.tables")
    private List<Label> edgeTables;
    @JsonProperty("vertex.tables")
    private List<Label> vertexTables;
  }

  /**
   * Puts a backslash before each ';', single quote, double quote and backslash and copies every
   * other character. Example: ab"c;d becomes ab\"c\;d. Null returns null, and the builder starts
   * with room for ten escapes beyond the input length.
   */
  private static String encodeVar(String origin) {
    if (origin == null) {
      return null;
    }

    StringBuilder escaped = new StringBuilder(origin.length() + 10);
    for (int i = 0; i < origin.length(); i++) {
      switch (origin.charAt(i)) {
        case ';':
          escaped.append("\\;");
          break;
        case '\'':
          escaped.append("\\'");
          break;
        case '"':
          escaped.append("\\\"");
          break;
        case '\\':
          escaped.append("\\\\");
          break;
        default:
          escaped.append(origin.charAt(i));
      }
    }

    return escaped.toString();
  }
}
