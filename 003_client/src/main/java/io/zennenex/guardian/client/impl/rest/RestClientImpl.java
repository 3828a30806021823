/*
 * Turns the client interface into HTTP calls on one shared RestClient for users, groups, roles,
 * permissions, quotas, labels, tokens, policies and admin roles. Most calls wrap the request in a
 * RestWork passed to runWithRelogin, send a path plus a QueryString, and map the JSON reply with a
 * Jackson TypeReference. Construction builds the RestClient from configuration and tries a login.
 * When configured, it then starts access and quota caches, refreshed by a periodic updater, and a
 * heartbeat reporter; both call back into this object. Subject replies become Hadoop
 * UserGroupInformation objects through a class-filtered deserializer.
 */
package io.zennenex.guardian.client.impl.rest;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.HeartbeatSender;
import io.zennenex.guardian.client.PageSearchResult;
import io.zennenex.guardian.client.PeriodHeartbeatReporter;
import io.zennenex.guardian.client.cache.CacheClient;
import io.zennenex.guardian.client.cache.CheckAccessCache;
import io.zennenex.guardian.client.cache.PeriodCacheUpdater;
import io.zennenex.guardian.client.cache.QuotaCache;
import io.zennenex.guardian.client.impl.auth.SpnegoAuthenticator;
import io.zennenex.guardian.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.com.fasterxml.jackson.databind.ObjectMapper;
import io.zennenex.guardian.com.google.common.annotations.VisibleForTesting;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.ErrorCodes;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.PrincipalsVo;
import io.zennenex.guardian.common.model.PwPolicyVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.SessionVo;
import io.zennenex.guardian.common.model.SubjectVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.internal.AdminRoleVo;
import io.zennenex.guardian.common.model.internal.ChangeListVo;
import io.zennenex.guardian.common.model.internal.WrapperSubject;
import io.zennenex.guardian.common.model.metrics.HealthStatus;
import io.zennenex.guardian.common.model.v2.PolicyVo;
import io.zennenex.guardian.common.model.v2.StatementVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.org.apache.commons.codec.binary.Base64;
import io.zennenex.guardian.org.apache.commons.io.IOUtils;
import io.zennenex.guardian.org.apache.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * RestClient based Guardian client.
 *
 */
public class RestClientImpl extends AbstractGuardianClient<GuardianClient>
        implements GuardianClient, CacheClient, HeartbeatSender {
    /**
     * The logger is keyed on the GuardianClient interface rather than this class, so logging
     * settings for that interface name control all output here.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GuardianClient.class);

    /**
     * A field initializer runs after the superclass constructor and before the constructor body.
     * So conf, baseUrls and authMode set by the superclass are already readable here, and
     * restClient exists before init() calls login().
     */
    private RestClient restClient = createRestClient();
    /**
     * Read once in init(). When it is false, checkAccessCache, quotaCache and periodCacheUpdater
     * stay null and every cache branch below is skipped, so a cache field must never be used
     * without this flag or a null check.
     */
    private boolean cacheEnabled;
    private CheckAccessCache checkAccessCache;
    private QuotaCache quotaCache;
    /**
     * Created only when caching is enabled. It receives this instance as its CacheClient and
     * refreshes the two caches registered with it.
     */
    private PeriodCacheUpdater periodCacheUpdater;
    /**
     * Created only when heartbeat reporting is enabled. It receives this instance as its
     * HeartbeatSender and so drives sendHeartbeat() on its own schedule.
     */
    private PeriodHeartbeatReporter periodHeartbeatReporter;

    /**
     * Relies on the implicit superclass constructor for configuration. By the time init() runs,
     * the field initializer has already built restClient from that configuration.
     */
    public RestClientImpl() throws GuardianClientException {
        init();
    }

    /**
     * super(conf) must run first so that the restClient initializer and init() both read the
     * supplied configuration instead of defaults.
     */
    public RestClientImpl(GuardianConfiguration conf) throws GuardianClientException {
        super(conf);
        init();
    }

    /**
     * Reads six settings, each falling back to its GuardianVars default when absent. It assigns
     * the new client to the field and also returns it, so the field initializer stores the same
     * object a second time.
     */
    private RestClient createRestClient() throws GuardianClientException {
        Integer connectionTimeout =
                conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_CONNECTION_TIMEOUT.varname,
                        GuardianVars.GUARDIAN_CLIENT_REST_CONNECTION_TIMEOUT.defaultIntVal);
        Integer socketTimeout =
                conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_SOCKET_TIMEOUT.varname,
                        GuardianVars.GUARDIAN_CLIENT_REST_SOCKET_TIMEOUT.defaultIntVal);
        long connManagerTimeout =
                conf.getLong(GuardianVars.GUARDIAN_CLIENT_CONN_MANAGER_TIMEOUT.varname,
                        GuardianVars.GUARDIAN_CLIENT_CONN_MANAGER_TIMEOUT.defaultLongVal);
        int maxPerRoute =
                conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_PER_ROUTE.varname,
                        GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_PER_ROUTE.defaultIntVal);
        int maxTotal =
                conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_TOTAL.varname,
                        GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_TOTAL.defaultIntVal);
        long spnegoWaitTimeout =
                conf.getLong(GuardianVars.GUARDIAN_CLIENT_SPNEGO_WAIT_TIMEOUT.varname,
                        GuardianVars.GUARDIAN_CLIENT_SPNEGO_WAIT_TIMEOUT.defaultLongVal);
        // Besides the base URLs from the superclass, the client gets the connect and socket
        // timeouts, the connection-manager wait, the per-route and total pool sizes, and the
        // SPNEGO wait.
        restClient = new RestClient(baseUrls, connectionTimeout, socketTimeout,
                connManagerTimeout, maxPerRoute, maxTotal, spnegoWaitTimeout);
        // The match is exact and case-sensitive, and putting the literal on the left means a null
        // authMode yields false rather than an exception. Any other mode leaves the client with no
        // SPNEGO authenticator. When one is attached, it gets the principal, keytab, HTTP
        // principal and the SPNEGO login path.
        if ("SPNEGO".equals(authMode)) {
            restClient.setSpnegoAuthenticator(new SpnegoAuthenticator(
                    this.principal, this.keytab, "/api/v1/login/spnego", this.httpPrincipal));
        }
        return restClient;
    }

    /**
     * Runs once per constructor call. It logs in, sets up caching, and then sets up heartbeat
     * reporting; the last two each depend only on their own configuration flag.
     */
    private void init() {
        try {
            LOG.info("Login guardian client using configuration in guardian-site.xml implicitly");
            // A failed login is logged as a warning and swallowed, so the constructor still
            // succeeds. Later calls then depend on whatever runWithRelogin does with an
            // unauthenticated client.
            login();
        } catch (Exception e) {
            LOG.warn("Implicit login for Guardian client failed");
            LOG.warn("Caused by ", e);
        }
        cacheEnabled = conf.getBoolean(GuardianVars.GUARDIAN_CLIENT_CACHE_ENABLED.varname,
                GuardianVars.GUARDIAN_CLIENT_CACHE_ENABLED.defaultBoolVal);
        LOG.info("Guardian client cache enabled: {}", cacheEnabled);
        // Both caches start their metrics reports and are registered before
        // periodCacheUpdater.start(), so the updater's first run already covers both.
        if (cacheEnabled) {
            checkAccessCache = new CheckAccessCache(conf);
            checkAccessCache.startMetricsReport();
            quotaCache = new QuotaCache(conf);
            quotaCache.startMetricsReport();
            periodCacheUpdater = new PeriodCacheUpdater(conf, this);
            periodCacheUpdater.register(checkAccessCache);
            periodCacheUpdater.register(quotaCache);
            periodCacheUpdater.start();
        }
        boolean heartbeatReportEnabled =
                conf.getBoolean(GuardianVars.GUARDIAN_CLIENT_HEARTBEAT_REPORT_ENABLED.varname,
                        GuardianVars.GUARDIAN_CLIENT_HEARTBEAT_REPORT_ENABLED.defaultBoolVal);
        LOG.info("Guardian client heartbeat report enabled: {}", heartbeatReportEnabled);
        if (heartbeatReportEnabled) {
            // Passing this as the sender means heartbeats go through sendHeartbeat() and its
            // relogin wrapper, using the same restClient as every other call.
            periodHeartbeatReporter = new PeriodHeartbeatReporter(conf, this);
            periodHeartbeatReporter.start();
        }
    }

    /**
     * Gives the superclass access to the single RestClient built for this instance.
     */
    @Override
    RestClient getRestClient() {
        return restClient;
    }

    /**
     * Packs the four arguments into a ServiceVo and posts it. The anonymous RestWork returns null
     * because the reply body is not used.
     */
    @Override
    public void register(String serviceType, String serviceName, String description,
                         Map<String, String> configs)
        throws GuardianClientException {
        final ServiceVo serviceVo = new ServiceVo();
        serviceVo.setServiceType(serviceType);
        serviceVo.setServiceName(serviceName);
        serviceVo.setDescription(description);
        serviceVo.setConfigs(configs);
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/resources/register", serviceVo);
                return null;
            }
        });
    }

    /**
     * Returns true only when authenticateInternal completes. A rejected login surfaces as a thrown
     * GuardianClientException, never as false.
     */
    @Override
    public boolean authenticate(String username, String password) throws GuardianClientException {
        authenticateInternal(username, password);
        return true;
    }

    /**
     * Tries two logins and returns the SessionVo from whichever succeeds. The first attempt is a
     * non-system user; only an AUTH_FAILED_USER_NOT_FOUND reply causes a retry as a system user.
     * Both values pass through escapeJson before being placed in the hand-built JSON.
     */
    public SessionVo authenticateInternal(String username, String password) throws GuardianClientException {
        String json = String.format("{\"username\":\"%s\", \"password\":\"%s\", \"isSystem\":false}",
                escapeJson(username), escapeJson(password));
        try {
            SessionVo sessionVo = restClient.post("/api/v1/authenticate", json,
                    new TypeReference<SessionVo>() {
                    });
            LOG.info("Login non-system user {} succeeded", username);
            return sessionVo;
        } catch (GuardianClientException e) {
            // Example: a first reply carrying AUTH_FAILED_USER_NOT_FOUND sends the same
            // credentials again with isSystem set to true. If that second post fails, its
            // exception propagates unchanged.
            if (e.getReturnCode() == ErrorCodes.AUTH_FAILED_USER_NOT_FOUND) {
                LOG.info("Login non-system user {} failed, try login system user {}", username, username);
                json = String.format("{\"username\":\"%s\", \"password\":\"%s\", \"isSystem\":true}",
                        escapeJson(username), escapeJson(password));
                SessionVo sessionVo = restClient.post("/api/v1/authenticate", json,
                        new TypeReference<SessionVo>() {
                        });
                LOG.info("Login system user {} succeed", username);
                return sessionVo;
            } else {
                // Any other error, such as a wrong password for an existing non-system user, is
                // rethrown without the system-user attempt.
                throw e;
            }
        }
    }

    // Escapes a value for use inside a JSON string literal; null stays null.
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Walks the value one char at a time. A quote becomes backslash-quote and a backslash is
        // doubled, so a"b turns into a\"b before it is embedded.
        for (char c : value.toCharArray()) {
            if (c == '"') {
                sb.append("\\\"");
            } else if (c == '\\') {
                sb.append("\\\\");
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public UserVo getUser(final String username) throws GuardianClientException {
        // The query string is appended to the path through string concatenation. It is final
        // because the anonymous RestWork below captures it; every read of a single user sends
        // revision=1.
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<UserVo>() {
            @Override
            public UserVo run() throws GuardianClientException {
                // The username is passed through encode before it becomes a path segment, so
                // characters such as a slash do not split the path.
                UserVo userVo =
                        restClient.get("/api/v1/users/" + encode(username) + qs, new TypeReference<UserVo>() {
                        });
                return userVo;
            }
        });
    }

    @Override
    public List<UserVo> getUsers() throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<List<UserVo>>() {
            @Override
            public List<UserVo> run() throws GuardianClientException {
                List<UserVo> userVos =
                        restClient.get("/api/v1/users" + qs, new TypeReference<List<UserVo>>() {
                        });
                return userVos;
            }
        });
    }

    @Override
    public List<UserVo> getUsers(String prefix) throws GuardianClientException {
        // A null or empty prefix falls back to the unfiltered list instead of sending an empty
        // searchVal.
        if (StringUtils.isEmpty(prefix)) {
            return getUsers();
        }

        final QueryString qs = new QueryString();
        qs.add("searchVal", prefix);
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<List<UserVo>>() {
            @Override
            public List<UserVo> run() throws GuardianClientException {
                List<UserVo> userVos =
                        restClient.get("/api/v1/users" + qs, new TypeReference<List<UserVo>>() {
                        });
                return userVos;
            }
        });
    }

    @Override
    public PageSearchResult<UserVo> getUsers(int pageSize, String pagingCookie, boolean sorting)
            throws GuardianClientException {
        final QueryString qs = new QueryString();
        // pageSize is sent as its decimal string. A null pagingCookie leaves that parameter off
        // entirely, while sorting and revision are always sent.
        qs.add("pageSize", Integer.toString(pageSize));
        if (pagingCookie != null) {
            qs.add("pagingCookie", pagingCookie);
        }
        qs.add("sorting", sorting);
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<PageSearchResult<UserVo>>() {
            @Override
            public PageSearchResult<UserVo> run() throws GuardianClientException {
                PageSearchResult<UserVo> result =
                        restClient.get("/api/v1/users" + qs, new TypeReference<PageSearchResult<UserVo>>(){
                        });
                return result;
            }
        });
    }

    /**
     * A null permission is treated as granted without any request. Otherwise the answer is true
     * exactly when the reply's return code is 0.
     */
    @Override
    public boolean checkAccess(String username, PermissionVo permission)
            throws GuardianClientException {
        if (permission == null) {
            return true;
        }
        RestClient.RestResult result;
        // With caching on, a stored answer returns immediately. On a miss, the server answer is
        // fetched and stored whether it grants or denies, so later checks for the same user and
        // permission skip the request until the cache entry goes away.
        if (cacheEnabled) {
            // in cache enabled mode, check access cache:
            // 1. if cache hit, return.
            // 2. if cache miss, check with guardian.
            Boolean cached = checkAccessCache.get(username, permission);
            if (cached != null) {
                LOG.debug("Check Access Cache hit");
                return cached.booleanValue();
            }
            LOG.debug("Check Access Cache miss, check with guardian");
            result = checkAccessInternal(username, permission);
            checkAccessCache.put(username, permission, result.getReturnCode() == 0);
        } else {
            result = checkAccessInternal(username, permission);
        }
        return result.getReturnCode() == 0;
    }

    /**
     * A null or empty list is granted without a request. With caching on, each permission is
     * checked separately through the single-permission method, and the loop stops at the first
     * denial, so all must pass. With caching off, the whole list goes in one request.
     */
    @Override
    public boolean checkAccess(String username, List<PermissionVo> permissions)
            throws GuardianClientException {
        if (permissions == null || permissions.size() == 0) {
            return true;
        }
        if (cacheEnabled) {
            // in cache enabled mode, check access each time with cache.
            for (PermissionVo perm : permissions) {
                boolean result = checkAccess(username, perm);
                if (!result) {
                    return false;
                }
            }
            return true;
        } else {
            RestClient.RestResult result = checkAccessInternal(username, permissions);
            return result.getReturnCode() == 0;
        }
    }

    /**
     * An any-of check. A null or empty list is granted. With caching on, it returns true at the
     * first permission that passes the cached single check; with caching off, one checkAny request
     * decides.
     */
    @Override
    public boolean checkAnyAccess(String username, List<PermissionVo> permissions)
            throws GuardianClientException {
        if (permissions == null || permissions.size() == 0) {
            return true;
        }
        if (cacheEnabled) {
            // in cache enabled mode, check access each time with cache.
            for (PermissionVo perm : permissions) {
                if (checkAccess(username, perm)) {
                    return true;
                }
            }
            return false;
        } else {
            RestClient.RestResult result = checkAnyAccessInternal(username, permissions);
            return result.returnCode == 0;
        }
    }

    /**
     * With inherited set, access to any ancestor data source also grants. Example: a check on [db,
     * t1, c1] tries [db, t1, c1], then [db, t1], then [db], and stops at the first one granted,
     * each through the cached single-permission path.
     */
    @Override
    public boolean checkAccess(String username, PermissionVo permission, boolean inherited)
            throws GuardianClientException {
        if (!inherited) {
            return checkAccess(username, permission);
        }
        List<PermissionVo> allPermVos = includeParentPerms(permission);
        if (allPermVos == null) {
            return true;
        }
        boolean access = false;
        for (PermissionVo permVo : allPermVos) {
            access = checkAccess(username, permVo);
            if (access) {
                break;
            }
        }
        return access;
    }

    /**
     * Every listed permission must pass, each being allowed to succeed through its own ancestors.
     * The loop stops at the first permission with no grant anywhere on its chain.
     */
    @Override
    public boolean checkAccess(String username, List<PermissionVo> permissions, boolean inherited)
            throws GuardianClientException {
        if (!inherited) {
            return checkAccess(username, permissions);
        }
        if (permissions == null) {
            return true;
        }
        boolean access = false;
        for (PermissionVo permVo : permissions) {
            access = checkAccess(username, permVo, true);
            if (!access) {
                break;
            }
        }
        return access;
    }

    /**
     * At least one listed permission must pass, each being allowed to succeed through its own
     * ancestors. The loop stops at the first permission that is granted.
     */
    @Override
    public boolean checkAnyAccess(String username, List<PermissionVo> permissions, boolean inherited)
            throws GuardianClientException {
        if (!inherited) {
            return checkAnyAccess(username, permissions);
        }
        if (permissions == null) {
            return true;
        }
        boolean access = false;
        for (PermissionVo permVo : permissions) {
            // check whether they has access at least one
            access = checkAccess(username, permVo, true);
            if (access) {
                break;
            }
        }
        return access;
    }

    /**
     * Serializes the permission with a fresh Jackson ObjectMapper and wraps it in a one-element
     * array. The body looks like {"username":"u", "permissions":[{...}]}. Only the username is
     * escaped by hand, because Jackson already produces valid JSON for the permission.
     */
    private RestClient.RestResult checkAccessInternal(String username, PermissionVo permission)
            throws GuardianClientException {
        try {
            String perm = new ObjectMapper().writeValueAsString(permission);
            final String json = String.format("{\"username\":\"%s\", \"permissions\":[%s]}",
                    escapeJson(username), perm);
            RestClient.RestResult result =
                    runWithRelogin(new RestWork<RestClient.RestResult>() {
                        @Override
                        public RestClient.RestResult run() throws GuardianClientException {
                            return restClient.put("/api/v1/perms/check", json,
                                    new TypeReference<RestClient.RestResult>() {
                                    });
                        }
                    });
            return result;
        } catch (IOException e) {
            throw new GuardianClientException(61001, e);
        }
    }

    /**
     * Same PUT as the single-permission form, but the list serializes to a JSON array by itself,
     * so the format string has no brackets of its own around it.
     */
    @Deprecated
    private RestClient.RestResult checkAccessInternal(String username, List<PermissionVo> permissions)
            throws GuardianClientException {
        try {
            String perm = new ObjectMapper().writeValueAsString(permissions);
            final String json = String.format("{\"username\":\"%s\", \"permissions\":%s}",
                    escapeJson(username), perm);
            RestClient.RestResult result =
                    runWithRelogin(new RestWork<RestClient.RestResult>() {
                        @Override
                        public RestClient.RestResult run() throws GuardianClientException {
                            return restClient.put("/api/v1/perms/check", json,
                                    new TypeReference<RestClient.RestResult>() {
                                    });
                        }
                    });
            return result;
        } catch (IOException e) {
            throw new GuardianClientException(61001, e);
        }
    }

    /**
     * Identical body to the list check but sent to checkAny, where the server decides on an any-of
     * basis.
     */
    @Deprecated
    private RestClient.RestResult checkAnyAccessInternal(String username, List<PermissionVo> permissions)
            throws GuardianClientException {
        try {
            String perm = new ObjectMapper().writeValueAsString(permissions);
            final String json = String.format("{\"username\":\"%s\", \"permissions\":%s}",
                    escapeJson(username), perm);
            RestClient.RestResult result =
                    runWithRelogin(new RestWork<RestClient.RestResult>() {
                        @Override
                        public RestClient.RestResult run() throws GuardianClientException {
                            return restClient.put("/api/v1/perms/checkAny", json,
                                    new TypeReference<RestClient.RestResult>() {
                                    });
                        }
                    });
            return result;
        } catch (IOException e) {
            throw new GuardianClientException(61001, e);
        }
    }

    /**
     * Returns the permission followed by one copy per shorter prefix of its data source, with the
     * same component and action. Example: [db, t1, c1] gives [db, t1, c1], [db, t1], [db]. The
     * loop stops at i > 0, so no empty-path permission is added. A null permission or empty data
     * source yields a one-element list.
     */
    private List<PermissionVo> includeParentPerms(PermissionVo permVo) {
        List<PermissionVo> allPerms = new ArrayList<>();
        allPerms.add(permVo);
        if (permVo != null && permVo.getDataSource() != null && permVo.getDataSource().size() > 0) {
            for (int i = permVo.getDataSource().size() - 1; i > 0; i--) {
                PermissionVo parent =
                        new PermissionVo(permVo.getComponent(),
                                permVo.getDataSource().subList(0, i),
                                permVo.getAction());
                allPerms.add(parent);
            }
        }
        return allPerms;
    }

    /**
     * Get all permissions of a principal.
     *
     * @param permUrl  Rest url path of permission, should be "/api/v1/perms/role" or
     *                 "/api/v1/perms/group" or "/api/v1/perms/user"
     * @param prinicpal Principal that has the permission, could be username, group name or role name
     * @param component Component name
     * @param dataSource Data source path
     * @param subtree Flag of subtree search
     * @param substring Optional substring filter
     * @return List of Permission.
     * @throws GuardianClientException
     */
    private List<PermissionVo> principalPermissions(String permUrl, String prinicpal,
                                                    String component, List<String> dataSource,
                                                    boolean subtree, String substring)
            throws GuardianClientException {
        // Each data-source segment becomes a repeated dataSource parameter, kept in path order,
        // and inheritance is always sent as true. substring is sent only when it is non-null,
        // while component and subtree are always passed to the QueryString.
        QueryString qs = new QueryString();
        qs.add("component", component);
        if (dataSource  != null) {
            for (String ds : dataSource) {
                qs.add("dataSource", ds);
            }
        }
        if (substring != null) {
            qs.add("substring", substring);
        }
        qs.add("subtree",subtree);
        qs.add("inheritance", "true");
        // The final URL is the permUrl prefix, a slash, the encoded principal name and the query
        // string, for example /api/v1/perms/user/<encoded name> plus the parameters.
        final String url = permUrl + "/" + encode(prinicpal) + qs;
        List<PermissionVo> perms = runWithRelogin(new RestWork<List<PermissionVo>>() {
            @Override
            public List<PermissionVo> run() throws GuardianClientException {
                return restClient.get(url, new TypeReference<List<PermissionVo>>() {
                });
            }
        });
        return perms;
    }

    /**
     * With no component or data source, the search covers the whole subtree under the user, with
     * no substring filter.
     */
    @Override
    public List<PermissionVo> userPermissions(String username) throws GuardianClientException {
        return principalPermissions("/api/v1/perms/user", username, null, null, true, null);
    }

    @Override
    public List<PermissionVo> userPermissions(String username, String component)
            throws GuardianClientException {
        return principalPermissions("/api/v1/perms/user", username, component, null, true, null);
    }

    /**
     * Giving a data source without a subtree flag searches only that exact node (subtree false).
     * Overloads without a data source search the subtree instead.
     */
    @Override
    public List<PermissionVo> userPermissions(
            String username, String component, List<String> dataSource) throws GuardianClientException {
        return principalPermissions("/api/v1/perms/user", username, component, dataSource, false, null);
    }

    @Override
    public List<PermissionVo> userPermissions(
            String username, String component, List<String> dataSource, boolean subtree)
            throws GuardianClientException {
        return principalPermissions("/api/v1/perms/user", username, component, dataSource, subtree, null);
    }

    @Override
    public List<PermissionVo> userPermissions(
        String username, String component, List<String> dataSource, boolean subtree, String substring)
        throws GuardianClientException {
      return principalPermissions("/api/v1/perms/user", username, component, dataSource, subtree, substring);
    }

    /**
     * Returns plain strings rather than PermissionVo objects. The action parameter is always sent
     * and inheritance is fixed to true; the query string is built the same way as in
     * principalPermissions.
     */
    @Override
    public List<String> userAuthorizedDataNodes(
      String username, String component, List<String> dataSource, String action, String substring)
      throws GuardianClientException {
      QueryString qs = new QueryString();
      qs.add("component", component);
      if (dataSource != null) {
        for (String ds : dataSource) {
          qs.add("dataSource", ds);
        }
      }
      if (substring != null) {
        qs.add("substring", substring);
      }
      qs.add("action", action);
      qs.add("inheritance", "true");
      final String url = "/api/v1/perms/dataNodes/user/" + encode(username) + qs;
      List<String> perms = runWithRelogin(new RestWork<List<String>>() {
        @Override
        public List<String> run() throws GuardianClientException {
          return restClient.get(url, new TypeReference<List<String>>() {
          });
        }
      });
      return perms;
    }

    /**
     * Same defaults as the user overloads, on the group permission path: subtree true when no data
     * source is given, false when one is given without a flag.
     */
    @Override
    public List<PermissionVo> groupPermissions(String groupname) throws GuardianClientException {
        return principalPermissions("/api/v1/perms/group", groupname, null, null, true, null);
    }

    @Override
    public List<PermissionVo> groupPermissions(String groupname, String component)
            throws GuardianClientException {
        return principalPermissions("/api/v1/perms/group", groupname, component, null, true, null);
    }

    @Override
    public List<PermissionVo> groupPermissions(String groupname, String component, List<String> dataSource)
            throws GuardianClientException {
        return principalPermissions("/api/v1/perms/group", groupname, component, dataSource, false, null);
    }

    @Override
    public List<PermissionVo> groupPermissions(String groupname, String component, List<String> dataSource, boolean subtree)
            throws GuardianClientException {
        return principalPermissions("/api/v1/perms/group", groupname, component, dataSource, subtree, null);
    }

    /**
     * Same defaults as the user and group overloads, on the role permission path.
     */
    @Override
    public List<PermissionVo> rolePermissions(String rolename) throws GuardianClientException {
        return principalPermissions("/api/v1/perms/role", rolename, null, null, true, null);
    }

    @Override
    public List<PermissionVo> rolePermissions(String rolename, String component) throws GuardianClientException {
        return principalPermissions("/api/v1/perms/role", rolename, component, null, true, null);
    }

    @Override
    public List<PermissionVo> rolePermissions(String rolename, String component, List<String> dataSource)
            throws GuardianClientException {
        return principalPermissions("/api/v1/perms/role", rolename, component, dataSource, false, null);
    }

    @Override
    public List<PermissionVo> rolePermissions(String rolename, String component, List<String> dataSource, boolean subtree)
            throws GuardianClientException {
        return principalPermissions("/api/v1/perms/role", rolename, component, dataSource, subtree, null);
    }

    /**
     * Each shorter overload fills in null for missing filters and true for subtree. Unlike the
     * principal lookups, no inheritance parameter is sent.
     */
    @Override
    public List<PermissionVo> listPermissions() throws GuardianClientException {
        return listPermissions(null, null, true);
    }

    @Override
    public List<PermissionVo> listPermissions(String component) throws GuardianClientException {
        return listPermissions(component, null, true);
    }

    @Override
    public List<PermissionVo> listPermissions(String component, List<String> dataSource)
            throws GuardianClientException {
        return listPermissions(component, dataSource, true);
    }

    @Override
    public List<PermissionVo> listPermissions(String component, List<String> dataSource, boolean subtree)
            throws GuardianClientException {
        QueryString qs = new QueryString();
        qs.add("component", component);
        if (dataSource  != null) {
            for (String ds : dataSource) {
                qs.add("dataSource", ds);
            }
        }
        qs.add("subtree", subtree);
        List<PermissionVo> permVos = runWithRelogin(new RestWork<List<PermissionVo>>() {
            @Override
            public List<PermissionVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/perms" + qs, new TypeReference<List<PermissionVo>>() {
                });
            }
        });
        return permVos;
    }

    /**
     * Defaults subtree to false, so only permissions on the exact data source are returned.
     */
    @Override
    public List<EntityPermissionVo> searchPermissions(String component, List<String> dataSource)
            throws GuardianClientException {
        return searchPermissions(component, dataSource, false);
    }

    @Override
    public List<EntityPermissionVo> searchPermissions(final String component, final List<String> dataSource,
                                                      final boolean subtree)
            throws GuardianClientException {
        // An empty or null component switches to the principal search with no principal type. That
        // search sends no user, group or role parameter, only dataSource, subtree and inheritance.
        if (StringUtils.isEmpty(component)) {
            return searchPermissions(null, null, null, dataSource, subtree);
        }
        List<EntityPermissionVo> epVos = runWithRelogin(new RestWork<List<EntityPermissionVo>>() {
            @Override
            public List<EntityPermissionVo> run() throws GuardianClientException {
                // The data source becomes path segments instead of query parameters. Example:
                // component c and [db, t1] give /api/v1/perms/component/c/dataSource/db/t1 plus
                // the subtree parameter, with each part passed through encodePathPart.
                StringBuilder dsPath = new StringBuilder();
                if (dataSource != null) {
                    for (String ds : dataSource) {
                        dsPath.append("/");
                        dsPath.append(encodePathPart(ds));
                    }
                }
                QueryString qs = new QueryString();
                qs.add("subtree", subtree);
                return restClient.get("/api/v1/perms/component/" + encodePathPart(component)
                                + "/dataSource" + dsPath.toString() + qs,
                        new TypeReference<List<EntityPermissionVo>>() {
                        });
            }
        });
        return epVos;
    }

    @Override
    public List<EntityPermissionVo> searchPermissions(String principalName,
                                                      PrincipalType principalType,
                                                      String component,
                                                      List<String> dataSource)
            throws GuardianClientException {
        return searchPermissions(principalName, principalType, component, dataSource, false);
    }

    /**
     * The principal type chooses which parameter name carries principalName: user, group or role.
     * A null type, or any value not listed, adds no principal parameter, so the search is then by
     * component and data source only.
     */
    @Override
    public List<EntityPermissionVo> searchPermissions(final String principalName,
                                                      final PrincipalType principalType,
                                                      final String component,
                                                      List<String> dataSource,
                                                      boolean subtree)
            throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("component", component);
        if (principalType != null) {
            switch (principalType) {
                case USER:
                    qs.add("user", principalName);
                    break;
                case GROUP:
                    qs.add("group", principalName);
                    break;
                case ROLE:
                    qs.add("role", principalName);
                    break;
                default:
            }
        }
        if (dataSource != null) {
            for (String ds : dataSource) {
                qs.add("dataSource", ds);
            }
        }
        qs.add("subtree", subtree);
        qs.add("inheritance", true);
        List<EntityPermissionVo> epVos = runWithRelogin(new RestWork<List<EntityPermissionVo>>() {
            @Override
            public List<EntityPermissionVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/perms/search" + qs,
                        new TypeReference<List<EntityPermissionVo>>() {
                        });
            }
        });
        return epVos;
    }

    /**
     * A prefix filter variant with the same query layout as the principal search, but with a
     * prefix parameter in place of a principal parameter. inheritance is always true.
     */
    public List<EntityPermissionVo> searchPermissions(final String component,
                                                      List<String> dataSource,
                                                      String prefix,
                                                      boolean subtree)
            throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("component", component);
        if (dataSource != null) {
            for (String ds : dataSource) {
                qs.add("dataSource", ds);
            }
        }
        qs.add("subtree", subtree);
        qs.add("prefix", prefix);
        qs.add("inheritance", true);
        List<EntityPermissionVo> epVos = runWithRelogin(new RestWork<List<EntityPermissionVo>>() {
            @Override
            public List<EntityPermissionVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/perms/search" + qs,
                        new TypeReference<List<EntityPermissionVo>>() {
                        });
            }
        });
        return epVos;
    }

    /**
     * Builds the component and data-source path from the permission itself, encoding each part
     * with encode, and asks for that exact node (subtree false) filtered by the permission's
     * action. permissionVo must be non-null, since its getters are called without a check.
     */
    @Override
    public List<EntityPermissionVo> searchPermissions(final PermissionVo permissionVo)
            throws GuardianClientException {
        List<EntityPermissionVo> epVos = runWithRelogin(new RestWork<List<EntityPermissionVo>>() {
            @Override
            public List<EntityPermissionVo> run() throws GuardianClientException {
                StringBuilder dsPath = new StringBuilder();
                if (permissionVo.getDataSource() != null) {
                    for (String ds : permissionVo.getDataSource()) {
                        dsPath.append("/");
                        dsPath.append(encode(ds));
                    }
                }
                QueryString qs = new QueryString();
                qs.add("action", permissionVo.getAction());
                qs.add("subtree", "false");
                return restClient.get("/api/v1/perms/component/" + encode(permissionVo.getComponent())
                                + "/dataSource" + dsPath.toString() + qs,
                        new TypeReference<List<EntityPermissionVo>>() {
                        });
            }
        });
        return epVos;
    }

    /**
     * Asks which principals hold the action on the given node. The caller chooses inheritance,
     * unlike most lookups here, which fix it to true.
     */
    @Override
    public PrincipalsVo searchAuthorizedPrincipals(final String component, final List<String> dataSource,
                                                   final String action, final boolean inheritance)
            throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("component", component);
        if (dataSource != null) {
            for (String ds : dataSource) {
                qs.add("dataSource", ds);
            }
        }
        qs.add("action", action);
        qs.add("inheritance", inheritance);
        PrincipalsVo principalsVo = runWithRelogin(new RestWork<PrincipalsVo>() {
            @Override
            public PrincipalsVo run() throws GuardianClientException {
                return restClient.get("/api/v1/perms/searchPrincipals" + qs.toString(),
                        new TypeReference<PrincipalsVo>(){});
            }
        });
        return principalsVo;
    }

    @Override
    public List<GroupVo> getGroups() throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<List<GroupVo>>() {
            @Override
            public List<GroupVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/groups" + qs, new TypeReference<List<GroupVo>>() {
                });
            }
        });
    }

    @Override
    public GroupVo getGroup(final String groupName) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<GroupVo>() {
            @Override
            public GroupVo run() throws GuardianClientException {
                return restClient.get("/api/v1/groups/" + encode(groupName) + qs, new TypeReference<GroupVo>() {
                });
            }
        });
    }

    /**
     * The inherited flag is passed through as the inheritance parameter; the user name is encoded
     * into the path.
     */
    @Override
    public List<GroupVo> findOwnedGroups(final String username, final boolean inherited)
            throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("inheritance", inherited);
        return runWithRelogin(new RestWork<List<GroupVo>>() {
            @Override
            public List<GroupVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/users/" + encode(username) + "/ownedGroups" + qs,
                        new TypeReference<List<GroupVo>>() {
                        });
            }
        });
    }

    /**
     * Mirror of findOwnedGroups: lists the owners of a group, with the caller choosing
     * inheritance.
     */
    @Override
    public List<UserVo> findOwners(final String groupName, final boolean inherited)
            throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("inheritance", inherited);
        return runWithRelogin(new RestWork<List<UserVo>>() {
            @Override
            public List<UserVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/groups/" + encode(groupName) + "/owners" + qs,
                        new TypeReference<List<UserVo>>() {
                        });
            }
        });
    }

    @Override
    public List<RoleVo> getRoles() throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<List<RoleVo>>() {
            @Override
            public List<RoleVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/roles" + qs, new TypeReference<List<RoleVo>>() {
                });
            }
        });
    }

    @Override
    public RoleVo getRole(final String roleName) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<RoleVo>() {
            @Override
            public RoleVo run() throws GuardianClientException {
                return restClient.get("/api/v1/roles/" + encode(roleName) + qs, new TypeReference<RoleVo>() {
                });
            }
        });
    }

    /**
     * With caching on, the order is: a stored quota returns at once; a stored not-existing marker
     * returns null without a request; otherwise the server is asked and the outcome is stored. A
     * found quota is stored with put, and a null reply is stored as not existing.
     */
    @Override
    public QuotaVo readQuota(final QuotaVo quotaVo) throws GuardianClientException {
        if (cacheEnabled) {
            // in cache enabled mode, check quota cache:
            // 1. if cache hit, return.
            // 2. if cache miss, check with guardian.
            QuotaVo result = quotaCache.get(quotaVo);
            if (result != null) {
                LOG.debug("Quota cache hit for {}", quotaVo);
                return result;
            }
            // The Boolean has three states: null means the cache knows nothing, false means the
            // quota is known to be absent, and true does not short-circuit here.
            Boolean existing = quotaCache.getWhetherExisting(quotaVo);
            if (existing != null && !existing) {
                LOG.debug("Not Existing Quota cache hit for {}", quotaVo);
                return null;
            }
            LOG.debug("Quota cache miss for {}", quotaVo);
            result = readQuotaInternal(quotaVo);
            if (result != null) {
                quotaCache.put(result);
            } else {
                quotaCache.putNotExisting(quotaVo);
            }
            return result;
        } else {
            return readQuotaInternal(quotaVo);
        }
    }

    /**
     * The data-source path is built outside the RestWork. That is possible because dsPath is never
     * reassigned, so the anonymous class can capture it.
     */
    private QuotaVo readQuotaInternal(final QuotaVo quotaVo) throws GuardianClientException {
        StringBuilder dsPath = new StringBuilder();
        if (quotaVo.getDataSource() != null) {
            for (String ds : quotaVo.getDataSource()) {
                dsPath.append("/");
                dsPath.append(encode(ds));
            }
        }
        return runWithRelogin(new RestWork<QuotaVo>() {
            @Override
            public QuotaVo run() throws GuardianClientException {
                return restClient.get("/api/v1/quotas/component/" + encode(quotaVo.getComponent())
                                + "/dataSource" + dsPath.toString(), new TypeReference<QuotaVo>() {
                });
            }
        });
    }

    /**
     * Unlike readQuota, this never touches the quota cache; data-source segments are sent as
     * repeated query parameters.
     */
    @Override
    public List<QuotaVo> listQuotas(String component, List<String> dataSource)
            throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("component", component);
        if (dataSource  != null) {
            for (String segment : dataSource) {
                qs.add("dataSource", segment);
            }
        }
        List<QuotaVo> quotaVos = runWithRelogin(new RestWork<List<QuotaVo>>() {
            @Override
            public List<QuotaVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/quotas" + qs, new TypeReference<List<QuotaVo>>() {
                });
            }
        });
        return quotaVos;
    }

    /**
     * Builds the changes query from the component, the start time and the requested version, both
     * numbers sent as decimal strings. Failures are logged and swallowed, so this method returns
     * null instead of throwing and callers must handle null.
     */
    @Override
    public ChangeListVo getChanges(final String component, final long startTime, final long version) {
        final QueryString qs = new QueryString();
        qs.add("component", component);
        qs.add("startTime", String.valueOf(startTime));
        qs.add("reqVersion", String.valueOf(version));
        try {
            ChangeListVo changes = runWithRelogin(new RestWork<ChangeListVo>() {
                @Override
                public ChangeListVo run() throws GuardianClientException {
                    return restClient.get("/api/v1/changes" + qs,
                            new TypeReference<ChangeListVo>() {
                            });
                }
            });
            return changes;
        } catch (GuardianClientException e) {
            LOG.warn(
                    "Cannot fetch permission changes of Guardian services for component {}, version {}",
                    component, version);
            LOG.debug("Caused by", e);
        }
        return null;
    }

    @Override
    public PwPolicyVo getPasswordPolicy() throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<PwPolicyVo>() {
            @Override
            public PwPolicyVo run() throws GuardianClientException {
                return restClient.get("/api/v1/admin/passwordPolicy" + qs,
                        new TypeReference<PwPolicyVo>() {
                        });
            }
        });
    }

    /**
     * Returns the value of the token cookie held by restClient, with no request made.
     */
    @Override
    public String getToken() {
        return restClient.getCookie("token");
    }

    /**
     * Reads the whole response body into memory as bytes. An I/O error while reading is rethrown
     * as a GuardianClientException.
     */
    @Override
    public byte[] getKeytab(final String username) throws GuardianClientException {
        return runWithRelogin(new RestWork<byte[]>() {
            @Override
            public byte[] run() throws GuardianClientException {
                return restClient.get("/api/v1/users/" + encodePathPart(username) + "/keytab", new IRestClient.InputStreamConsumer<byte[]>() {
                    @Override
                    public byte[] consumeInputStream(InputStream inputStream) throws GuardianClientException {
                        try {
                            return IOUtils.toByteArray(inputStream);
                        } catch (IOException ioe) {
                            throw new GuardianClientException(52005, ioe);
                        }
                    }
                });
            }
        });
    }

    /**
     * Defaults getAll to false.
     */
    @Override
    public List<AccessTokenVo> getAccessTokenByOwner(String owner)
      throws GuardianClientException {
        return getAccessTokenByOwner(owner, false);
    }

    /**
     * owner, getAll and revision=1 are all sent as query parameters.
     */
    @Override
    public List<AccessTokenVo> getAccessTokenByOwner(String owner, boolean getAll)
            throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("owner", owner);
        qs.add("getAll", getAll);
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<List<AccessTokenVo>>() {
            @Override
            public List<AccessTokenVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/accessToken" + qs, new TypeReference<List<AccessTokenVo>>() {});
            }
        });
    }

    @Override
    public AccessTokenVo getAccessTokenById(final long id) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<AccessTokenVo>() {
            @Override
            public AccessTokenVo run() throws GuardianClientException {
                // The numeric id is placed in the path by string concatenation, before the
                // revision parameter.
                return restClient.get("/api/v1/accessToken/" + id + qs, new TypeReference<AccessTokenVo>() {});
            }
        });
    }

    /**
     * Sets the caller's hidden field to null in place, so the object passed in is changed after
     * this call. The post is issued directly on restClient, not through runWithRelogin.
     */
    @Override
    public AccessTokenVo verifyAccessToken(AccessTokenVo tokenVo)
            throws GuardianClientException {
        // don't send the hidden token back to server
        tokenVo.setHidden(null);
        AccessTokenVo guardianTokenVo = restClient.post(
                "/api/v1/verifyAccessToken", tokenVo, new TypeReference<AccessTokenVo>() {});
        return guardianTokenVo;
    }

    /**
     * Asks for the security subject of the named user and turns the reply into a
     * UserGroupInformation through deserializeUgi.
     */
    @Override
    @Deprecated
    public UserGroupInformation getUgi(String user) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("user", user);
        return runWithRelogin(new RestWork<UserGroupInformation>() {
            @Override
            public UserGroupInformation run() throws GuardianClientException {
                SubjectVo subjectVo = restClient.get("/api/v1/securityContext/subject" + qs, new TypeReference<SubjectVo>() {});
                return deserializeUgi(subjectVo);
            }
        });
    }

    /**
     * Sends the access token as the guardian_access_token query parameter and issues the request
     * through restClient.skipCookie().
     */
    @Override
    @Deprecated
    public UserGroupInformation getUgiByAccessToken(String user, String accessToken) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("user", user);
        qs.add("guardian_access_token", accessToken);
        return runWithRelogin(new RestWork<UserGroupInformation>() {
            @Override
            public UserGroupInformation run() throws GuardianClientException {
                SubjectVo subjectVo = restClient.skipCookie().get("/api/v1/securityContext/subject" + qs, new TypeReference<SubjectVo>() {});
                return deserializeUgi(subjectVo);
            }
        });
    }

    @Override
    @Deprecated
    public UserGroupInformation getUgiByCasTicket(String user, String casTicket) throws GuardianClientException {
        // An empty or null ticket fails before any request is built. Otherwise the ticket goes in
        // the ticket parameter, and the request goes through skipCookie() as in the token lookups.
        if (StringUtils.isEmpty(casTicket)) {
            throw new GuardianClientException(55008, "CAS ticket" +
                    " should not be empty");
        }
        final QueryString qs = new QueryString();
        qs.add("user", user);
        qs.add("ticket", casTicket);
        return runWithRelogin(new RestWork<UserGroupInformation>() {
            @Override
            public UserGroupInformation run() throws GuardianClientException {
                SubjectVo subjectVo = restClient.skipCookie().get("/api/v1/securityContext/subject" + qs, new TypeReference<SubjectVo>() {});
                return deserializeUgi(subjectVo);
            }
        });
    }

    /**
     * Requests the subject with no parameters, through the regular cookie path.
     */
    @Override
    @Deprecated
    public UserGroupInformation getUgi() throws GuardianClientException {
        return runWithRelogin(new RestWork<UserGroupInformation>() {
            @Override
            public UserGroupInformation run() throws GuardianClientException {
                SubjectVo subjectVo = restClient.get("/api/v1/securityContext/subject", new TypeReference<SubjectVo>() {});
                return deserializeUgi(subjectVo);
            }
        });
    }

    @Override
    @Deprecated
    public UserGroupInformation getUgiByAccessToken(String accessToken) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("guardian_access_token", accessToken);
        return runWithRelogin(new RestWork<UserGroupInformation>() {
            @Override
            public UserGroupInformation run() throws GuardianClientException {
                SubjectVo subjectVo = restClient.skipCookie().get("/api/v1/securityContext/subject" + qs, new TypeReference<SubjectVo>() {});
                return deserializeUgi(subjectVo);
            }
        });
    }

    @Override
    @Deprecated
    public UserGroupInformation getUgiByCasTicket(String casTicket) throws GuardianClientException {
        if (StringUtils.isEmpty(casTicket)) {
            throw new GuardianClientException(55008, "CAS ticket" +
                    " should not be empty");
        }
        final QueryString qs = new QueryString();
        qs.add("ticket", casTicket);
        return runWithRelogin(new RestWork<UserGroupInformation>() {
            @Override
            public UserGroupInformation run() throws GuardianClientException {
                SubjectVo subjectVo = restClient.skipCookie().get("/api/v1/securityContext/subject" + qs, new TypeReference<SubjectVo>() {});
                return deserializeUgi(subjectVo);
            }
        });
    }

    /**
     * An empty token fails before any request. The token is sent as a Bearer Authorization header
     * on a skipCookie() request, and user is added as a query parameter; the one-argument overload
     * passes null for it.
     */
    @Override
    public UserGroupInformation getUgiByOAuthToken(final String user, final String oAuthToken)
            throws GuardianClientException {
        if (StringUtils.isEmpty(oAuthToken)) {
            throw new GuardianClientException(55008,
                    "OAuth token should not be empty");
        }
        final QueryString qs = new QueryString();
        if (StringUtils.isNotEmpty(oAuthToken)) {
            qs.add("user", user);
        }
        return runWithRelogin(new RestWork<UserGroupInformation>() {
            @Override
            public UserGroupInformation run() throws GuardianClientException {
                SubjectVo subjectVo = restClient.skipCookie().withAdditionalHeaders(
                        new BasicHeader("Authorization", "Bearer " + oAuthToken))
                        .get("/api/v1/securityContext/subject" + qs, new TypeReference<SubjectVo>() {});
                return deserializeUgi(subjectVo);
            }
        });
    }

    @Override
    public UserGroupInformation getUgiByOAuthToken(final String oAuthToken)
            throws GuardianClientException {
        return getUgiByOAuthToken(null, oAuthToken);
    }

    /**
     * The component and name are each encoded into the path, and the response body is read whole
     * as a UTF-8 string.
     */
    @Override
    public String getYarnSchedulerXml(final String component, final String name) throws GuardianClientException {
        return runWithRelogin(new RestWork<String>() {
            @Override
            public String run() throws GuardianClientException {
                return restClient.get("/api/v1/resources/genYarnSchedulerXmlConf/" + encode(component)
                                      + "/" + encode(name), new IRestClient.InputStreamConsumer<String>() {
                    @Override
                    public String consumeInputStream(InputStream inputStream) throws GuardianClientException {
                        try {
                            return IOUtils.toString(inputStream, "UTF-8");
                        } catch (IOException ioe) {
                            throw new GuardianClientException(56028, ioe);
                        }
                    }
                });
            }
        });
    }

    /**
     * Called directly on restClient, not through runWithRelogin.
     */
    @Override
    public HealthStatus getHealthStatus() throws GuardianClientException {
        return restClient.get("/api/v1/health", new TypeReference<HealthStatus>() {});
    }

    /**
     * Sends a PUT to the heartbeat path for getComponent(). Any GuardianClientException is logged
     * and not rethrown, so the caller, such as periodHeartbeatReporter, never sees a failure.
     */
    @Override
    public void sendHeartbeat() {
        try {
            runWithRelogin(new RestWork<Void>() {
                @Override
                public Void run() throws GuardianClientException {
                    restClient.put("/api/v1/heartbeat/" + getComponent());
                    return null;
                }
            });
        } catch (GuardianClientException e) {
            LOG.error("Failed to send heartbeat to guardian server", e);
        }
    }

    @Override
    public List<PolicyVo> getPolicies() throws GuardianClientException {
        return runWithRelogin(new RestWork<List<PolicyVo>>() {
            @Override
            public List<PolicyVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/abac/policy", new TypeReference<List<PolicyVo>>() {});
            }
        });
    }

    /**
     * The component argument is sent under the parameter name serviceId.
     */
    @Override
    public List<PolicyVo> getPolicies(String component) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("serviceId", component);
        return runWithRelogin(new RestWork<List<PolicyVo>>() {
            @Override
            public List<PolicyVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/abac/policy" + qs, new TypeReference<List<PolicyVo>>() {});
            }
        });
    }

    @Override
    public List<StatementVo> getStatements() throws GuardianClientException {
        return runWithRelogin(new RestWork<List<StatementVo>>() {
            @Override
            public List<StatementVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/abac/statement", new TypeReference<List<StatementVo>>() {});
            }
        });
    }

    @Override
    public List<StatementVo> getStatements(String component) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("serviceId", component);
        return runWithRelogin(new RestWork<List<StatementVo>>() {
            @Override
            public List<StatementVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/abac/statement" + qs, new TypeReference<List<StatementVo>>() {});
            }
        });
    }

    /**
     * The reply is mapped straight to a java.sql.Timestamp by the TypeReference.
     */
    @Override
    public Timestamp getPolicyUpdateTime(final String component) throws GuardianClientException {
        return runWithRelogin(new RestWork<Timestamp>() {
            @Override
            public Timestamp run() throws GuardianClientException {
                return restClient.get("/api/v1/abac/policyUpdateTime/" + encode(component),
                        new TypeReference<Timestamp>() { });
            }
        });
    }

    /**
     * All-of check: hasAdminRole with checkHasAny false uses the hasRole endpoint.
     */
    @Override
    public boolean checkHasAdminRole(String username, List<String> adminRoles) throws GuardianClientException {
        return hasAdminRole(username, adminRoles, false);
    }

    /**
     * Any-of check: the same request sent to the hasAnyRole endpoint.
     */
    @Override
    public boolean checkHasAnyAdminRole(String username, List<String> adminRoles) throws GuardianClientException {
        return hasAdminRole(username, adminRoles, true);
    }

    @Override
    public Map<String, List<String>> getAdminPermissions() throws GuardianClientException {
        return runWithRelogin(new RestWork<Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> run() throws GuardianClientException {
                return restClient.get("/api/v1/admin/permissions", new TypeReference<Map<String, List<String>>>() {});
            }
        });
    }

    @Override
    public List<AdminRoleVo> getAdminRoles() throws GuardianClientException {
        return runWithRelogin(new RestWork<List<AdminRoleVo>>() {
            @Override
            public List<AdminRoleVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/admin/roles", new TypeReference<List<AdminRoleVo>>() {});
            }
        });
    }

    @Override
    public AdminRoleVo getAdminRole(final String adminRole) throws GuardianClientException {
        return runWithRelogin(new RestWork<AdminRoleVo>() {
            @Override
            public AdminRoleVo run() throws GuardianClientException {
                return restClient.get("/api/v1/admin/roles/" + encode(adminRole), new TypeReference<AdminRoleVo>() {});
            }
        });
    }

    @Override
    public List<UserVo> getAssignedUsers(final String adminRole) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<List<UserVo>>() {
            @Override
            public List<UserVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/admin/roles/" + encode(adminRole) + "/assignedUsers" + qs,
                        new TypeReference<List<UserVo>>() {});
            }
        });
    }

    @Override
    public List<PermissionVo> getGrantedPermissions(final String adminRole) throws GuardianClientException {
        return runWithRelogin(new RestWork<List<PermissionVo>>() {
            @Override
            public List<PermissionVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/admin/roles/" + encode(adminRole) + "/permissions",
                        new TypeReference<List<PermissionVo>>() {});
            }
        });
    }

    @Override
    public List<AdminRoleVo> getAssignedRoles(final String username) throws GuardianClientException {
        return runWithRelogin(new RestWork<List<AdminRoleVo>>() {
            @Override
            public List<AdminRoleVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/admin/users/" + encode(username) + "/roles",
                        new TypeReference<List<AdminRoleVo>>() {});
            }
        });
    }

    @Override
    public LabelVo getLabelByName(final String label) throws GuardianClientException {
        return runWithRelogin(new RestWork<LabelVo>() {
            @Override
            public LabelVo run() throws GuardianClientException {
                return restClient.get("/api/v1/labels/" + encode(label), new TypeReference<LabelVo>() {});
            }
        });
    }

    /**
     * principalType must be non-null because name() is called on it; the enum's name becomes the
     * principalType parameter.
     */
    @Override
    public List<PrincipalVo> getPrincipalsByLabel(final PrincipalType principalType, final String label)
            throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("principalType", principalType.name());
        return runWithRelogin(new RestWork<List<PrincipalVo>>() {
            @Override
            public List<PrincipalVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/labels/" + encode(label) + "/principals" + qs,
                        new TypeReference<List<PrincipalVo>>() {});
            }
        });
    }

    /**
     * Same label lookup without a type filter, so principals of every type come back.
     */
    @Override
    public List<PrincipalVo> getPrincipalsByLabel(final String label)
            throws GuardianClientException {
        return runWithRelogin(new RestWork<List<PrincipalVo>>() {
            @Override
            public List<PrincipalVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/labels/" + encode(label) + "/principals",
                        new TypeReference<List<PrincipalVo>>() {});
            }
        });
    }

    /**
     * The user, group and role helpers differ only in the PrincipalType they pass, and each
     * reduces the reply to plain names.
     */
    @Override
    public List<String> getUsersByLabel(String labelName) throws GuardianClientException {
        List<PrincipalVo> principalVos = getPrincipalsByLabel(PrincipalType.USER, labelName);
        return getPrincipals(principalVos);
    }

    @Override
    public List<String> getGroupsByLabel(String labelName) throws GuardianClientException {
        List<PrincipalVo> principalVos = getPrincipalsByLabel(PrincipalType.GROUP, labelName);
        return getPrincipals(principalVos);
    }

    @Override
    public List<String> getRolesByLabel(String labelName) throws GuardianClientException {
        List<PrincipalVo> principalVos = getPrincipalsByLabel(PrincipalType.ROLE, labelName);
        return getPrincipals(principalVos);
    }

    /**
     * Extracts each principal's name in reply order. A null or empty list gives a new empty list,
     * never null.
     */
    private List<String> getPrincipals(List<PrincipalVo> principalVos) {
        List<String> principals = new ArrayList<>();
        if (principalVos != null && !principalVos.isEmpty()) {
            for (PrincipalVo principalVo : principalVos) {
                principals.add(principalVo.getPrincipal());
            }
        }
        return principals;
    }

    /**
     * The principal type name and the principal name both become query parameters; principalVo and
     * its type must be non-null.
     */
    @Override
    public List<LabelVo> getLabelsByPrincipal(final PrincipalVo principalVo) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("principalType", principalVo.getPrincipalType().name());
        qs.add("principal", principalVo.getPrincipal());
        return runWithRelogin(new RestWork<List<LabelVo>>() {
            @Override
            public List<LabelVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/labels" + qs,
                        new TypeReference<List<LabelVo>>() {});
            }
        });
    }

    /**
     * Wraps the name with PrincipalVo.user and reuses the general label lookup; the group and role
     * variants do the same with their own factories.
     */
    @Override
    public List<LabelVo> getUserlabels(final String userName) throws GuardianClientException {
        return getLabelsByPrincipal(PrincipalVo.user(userName));
    }

    @Override
    public List<LabelVo> getGroupLabels(final String groupName) throws GuardianClientException {
        return getLabelsByPrincipal(PrincipalVo.group(groupName));
    }

    @Override
    public List<LabelVo> getRoleLabels(final String roleName) throws GuardianClientException {
        return getLabelsByPrincipal(PrincipalVo.role(roleName));
    }

    @Override
    public List<LabelVo> getAllLabels() throws GuardianClientException {
        return runWithRelogin(new RestWork<List<LabelVo>>() {
            @Override
            public List<LabelVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/labels",
                        new TypeReference<List<LabelVo>>() {});
            }
        });
    }

    /**
     * Passes a null serviceType, leaving the type to whatever the server does without one.
     */
    @Override
    public ServiceVo getEffectiveService(String serviceName) throws GuardianClientException {
        return getEffectiveService(null, serviceName);
    }

    @Override
    public ServiceVo getEffectiveService(final String serviceType,
            final String serviceName) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("serviceName", serviceName);
        qs.add("serviceType", serviceType);
        return runWithRelogin(new RestWork<ServiceVo>() {
            @Override
            public ServiceVo run() throws GuardianClientException {
                return restClient.get("/api/v1/resources/effectiveServiceName" + qs,
                        new TypeReference<ServiceVo>(){});
            }
        });
    }

    /**
     * Removes entries under the given data source from both caches. It does nothing when caching
     * is off, since the caches are then null.
     */
    @Override
    public void invalidate(String component, List<String> dataSource) {
        if (cacheEnabled) {
            checkAccessCache.invalidate(dataSource);
            quotaCache.invalidate(dataSource);
        }
    }

    /**
     * Clears both caches entirely; it does nothing when caching is off.
     */
    @Override
    public void invalidateAll() {
        if (cacheEnabled) {
            checkAccessCache.invalidateAll();
            quotaCache.invalidateAll();
        }
    }

    /**
     * Each role is added as a repeated adminrole parameter next to username, and checkHasAny picks
     * the endpoint. The answer is true exactly when the return code is 0.
     */
    private boolean hasAdminRole(String username, List<String> adminRoles, final boolean checkHasAny)
            throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("username", username);
        if (adminRoles != null && !adminRoles.isEmpty()) {
            for (String adminRole : adminRoles) {
                qs.add("adminrole", adminRole);
            }
            RestClient.RestResult result =
                    runWithRelogin(new RestWork<RestClient.RestResult>() {
                        @Override
                        public RestClient.RestResult run() throws GuardianClientException {
                            return restClient.get((checkHasAny ? "/api/v1/admin/hasAnyRole" : "/api/v1/admin/hasRole")
                                            + qs, new TypeReference<RestClient.RestResult>() {
                            });
                        }
                    });
            return result.returnCode == 0;
        }
        // A null or empty role list returns true without contacting the server.
        return true;
    }

    /**
     * The subject's TGT field holds Base64 text for a Java-serialized WrapperSubject. It is
     * decoded, read through a class-filtered stream, converted to a Subject and then to a
     * UserGroupInformation.
     */
    private UserGroupInformation deserializeUgi(SubjectVo subjectVo) throws GuardianClientException {
        byte[] serArray = new Base64().decode(subjectVo.getTgt());
        Configuration conf = new Configuration(false);
        // The auth_to_local rules strip the realm from one- and two-part principals, so svc@REALM
        // and svc/host@REALM both map to svc. DEFAULT handles anything the rules do not match.
        conf.set("hadoop.security.authentication", "KERBEROS");
        conf.set("hadoop.security.auth_to_local",
                "RULE:[1:$1@$0](^.*@.*$)s/@.*$//g RULE:[2:$1@$0](^.*@.*$)s/@.*$//g DEFAULT");
        // UserGroupInformation.setConfiguration is static, so each call replaces the Kerberos
        // settings for every UGI user in the process, not just this result.
        UserGroupInformation.setConfiguration(conf);
        // resolveClass runs for each class descriptor in the stream. A name rejected by
        // isAllowedSubjectClass ends reading with InvalidClassException before that class is
        // loaded.
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serArray)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    if (!isAllowedSubjectClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in subject data");
                    }
                    return super.resolveClass(desc);
                }

                // Dynamic proxy descriptors are always rejected, whatever their interfaces.
                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException {
                    throw new InvalidClassException("proxy", "Unexpected proxy in subject data");
                }
            }) {
            // A top-level object of any other allowed type fails this cast with
            // ClassCastException, which the catch below reports like any other failure.
            WrapperSubject serWrapperSubject = (WrapperSubject) ois.readObject();
            Subject serSubject = serWrapperSubject.toSubject();
            UserGroupInformation ugi = UserGroupInformation.getUGIFromSubject(serSubject);
            // For a proxy reply, the deserialized identity becomes the real user behind a proxy
            // UGI named by getProxyUser.
            if (subjectVo.isProxy()) {
                ugi = UserGroupInformation.createProxyUser(subjectVo.getProxyUser(), ugi);
            }
            return ugi;
        } catch (Exception e) {
            throw new GuardianClientException(63204, e, new String[]{subjectVo.getTgt()});
        }
    }

    // Classes that may appear in serialized subject data.
    private static boolean isAllowedSubjectClass(String name) {
        // Array names start with one bracket per dimension. After the brackets are stripped, a
        // single letter means a primitive array and is allowed. Example: [B leaves B, which is
        // allowed; [[Ljava.lang.String; leaves Ljava.lang.String;, which is trimmed of L and ; to
        // java.lang.String.
        boolean isArray = name.startsWith("[");
        String type = name.replaceFirst("^\\[+", "");
        if (isArray) {
            if (type.length() == 1) {
                return true;
            }
            type = type.substring(1, type.length() - 1);
        }
        // Allows java.* except the rmi and reflect packages, javax.security.auth.*, and the
        // client's common model package. Any other name is rejected.
        return (type.startsWith("java.") && !type.startsWith("java.rmi.") && !type.startsWith("java.lang.reflect."))
                || type.startsWith("javax.security.auth.")
                || type.startsWith("io.zennenex.guardian.common.model.");
    }

    /**
     * Null-safe, so it is a no-op when caching was never enabled.
     */
    public void pauseCacheUpdate() {
        if (periodCacheUpdater != null) {
            periodCacheUpdater.pauseUpdate();
        }
    }

    public void resumeCacheUpdate() {
        if (periodCacheUpdater != null) {
            periodCacheUpdater.resumeUpdate();
        }
    }

    /**
     * Null-safe, so it is a no-op when heartbeat reporting was never enabled.
     */
    public void pauseHeartbeatReport() {
        if (periodHeartbeatReporter != null) {
            periodHeartbeatReporter.pauseReport();
        }
    }

    public void resumeHeartbeatReport() {
        if (periodHeartbeatReporter != null) {
            periodHeartbeatReporter.resumeReport();
        }
    }

    /**
     * Returns null when caching is disabled.
     */
    public CheckAccessCache getCheckAccessCache() {
        return checkAccessCache;
    }

    public QuotaCache getQuotaCache() {
        return quotaCache;
    }

    /**
     * Stops the updater first so it no longer refreshes the caches, then stops both metrics
     * reports and the heartbeat reporter. Each step is skipped when init() never created that
     * part.
     */
    @VisibleForTesting
    public void close() {
        if (periodCacheUpdater != null) {
            periodCacheUpdater.stop();
        }
        if (checkAccessCache != null) {
            checkAccessCache.stopMetricsReport();
        }
        if (quotaCache != null) {
            quotaCache.stopMetricsReport();
        }
        if (periodHeartbeatReporter != null) {
            periodHeartbeatReporter.stop();
        }
    }
}
