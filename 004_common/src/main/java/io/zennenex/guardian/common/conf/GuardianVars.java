/*
 * Defines a fixed catalogue of configuration entries, each pairing a dotted property key with a
 * default value and a description. Each constant goes through one of four constructors, chosen by
 * the Java type of its second argument. That constructor fills a string form of the default plus
 * int, long and boolean forms, using -1 or false where a form does not apply. The fields are
 * public and final, and matching getters return the same values, so callers may use either.
 * toString yields the key, so concatenating or formatting a constant produces the property name
 * rather than the constant's identifier.
 */
package io.zennenex.guardian.common.conf;

/**
 * values() and ordinal() follow declaration order, so inserting a constant in the middle of this
 * list shifts the ordinal of every constant after it.
 */
public enum GuardianVars {
    /**
     * These four Kerberos entries use the string constructor, so getDefaultIntVal returns -1,
     * getDefaultLongVal returns -1L and isDefaultBoolVal returns false. Only getDefaultVal carries
     * their default.
     */
    GUARDIAN_KERBEROS_KADMIN_NAME("guardian.kerberos.kadmin.name", "admin",
            "Kerberos user used by guardian to connect to kdc, used only MIT Kerberos is the backend KDC"),
    GUARDIAN_KERBEROS_KADMIN_PWD("guardian.kerberos.kadmin.password", "123",
            "Kerberos user password used by guardian to connect to kdc, used only MIT Kerberos is the backend KDC"),
    /**
     * Its default path is the same text as the default of GUARDIAN_CONNECTION_PASSWORD_STORE, so
     * with defaults both entries name one file.
     */
    GUARDIAN_KERBEROS_KADMIN_PWD_STORE("guardian.kerberos.kadmin.password.store",
            "/etc/guardian-client/cert/guardian-auth.jks",
            "Kerberos user password store used by guardian to connect to kdc, used only MIT Kerberos is the backend KDC"),
    GUARDIAN_KERBEROS_CONF("guardian.kerberos.configuration", "/etc/krb5.conf",
            "Kerberos configurations used by guardian to connect to kdc, used only MIT Kerberos is the backend KDC"),

    @Deprecated
    GUARDIAN_SERVER_WAR_LOCATION("guardian.server.war.location", "frontend/app",
            "The default location of guardian war"),
    /**
     * The default is plain text. Nothing in this enum checks it against the two values the
     * description names, so any string passes through getDefaultVal unchanged.
     */
    GUARDIAN_SERVER_LDAP_TYPE("guardian.server.ldap.type", "APACHEDS", "The default ldap type, should be APACHEDS or OPENLDAP"),
    @Deprecated
    GUARDIAN_SERVER_BIND_HOST("guardian.server.bind.host", "0.0.0.0", "The bind host for guardian"),
    @Deprecated
    GUARDIAN_SERVER_BIND_PORT("guardian.server.bind.port", 8380, "The default bind port for guardian"),
    /**
     * A boolean literal selects the boolean constructor: defaultVal becomes "false",
     * defaultBoolVal false, and both numeric fields hold -1.
     */
    GUARDIAN_SERVER_TLS_ENABLED("guardian.server.tls.enabled", false,
            "In guardian server, this determines whether to provide TLS connection. In guardian client," +
                    " this determines whether to connect to guardian server in TLS if protocol is not specified" +
                    " in a guardian server address"),
    /**
     * An empty-string default still yields -1 from both numeric getters, because the string
     * constructor never parses defaultVal.
     */
    @Deprecated
    GUARDIAN_SERVER_KEY_STORE("guardian.server.key.store", "", "Path to key store"),
    @Deprecated
    GUARDIAN_SERVER_KEY_STORE_PW("guardian.server.key.store.pw", "", "key store password"),
    /**
     * Per its description, the value may list several servers separated by semicolons. The enum
     * keeps the text whole and does no splitting.
     */
    GUARDIAN_SERVER_ADDRESS("guardian.server.address", "localhost:8380", "addresses of guardian servers delimited by semicolon"),
    GUARDIAN_CONNECTION_USERNAME("guardian.connection.username", "admin", "User connecting to Guardian by client"),
    /**
     * Java code reaches this entry through the constant name as spelled here, while configuration
     * sources use the key string. The two are spelled differently, so a search for one will not
     * find the other.
     */
    GUARDIAN_CONNECTION_USER_ISSYETEM("guardian.connection.user.issystem", false,
            "Whether user connecting to Guardian is system user"),
    GUARDIAN_CONNECTION_PASSWORD("guardian.connection.password", "123", "User password connection to Guardian by client"),
    GUARDIAN_CONNECTION_PASSWORD_STORE("guardian.connection.password.store",
            "/etc/guardian-client/cert/guardian-auth.jks", "User password connection to Guardian by client"),
    GUARDIAN_CONNECTION_CLIENT_IMPL("guardian.connection.client.impl", "REST", "Guardian client implementation type"),
    GUARDIAN_PERMISSION_COMPONENT("guardian.permission.component", "", "Guardian permission component for service"),
    GUARDIAN_HDFS_DEFAULT_AUTHORIZER_ENABLED("guardian.hdfs.default.authorizer.enabled", true,
            "Whether enable hdfs default authorization"),
    GUARDIAN_HDFS_QUOTA_CHECK_ENABLED("guardian.hdfs.quota.check.enabled", false,
            "Whether check quota from Guardian server"),
    GUARDIAN_HDFS_DEFAULT_QUOTA_ENABLED("guardian.hdfs.default.quota.enabled", true,
            "Whether enable hdfs default quota"),
    GUARDIAN_ZOOKEEPER_DEFAULT_AUTHORIZER_ENABLED("guardian.zookeeper.default.authorizer.enabled", true,
            "Whether enable zookeeper default authorization"),
    GUARDIAN_PLUGIN_CHECK_ACCESS_PERMISSION("guardian.plugin.check.access.permission", true,
            "Whether check the access permissions for each service"),
    GUARDIAN_SERVER_PRINCIPAL("guardian.server.kerberos.principal", "guardian/guardian",
            "Guardian kerberos principal used to connect to the service"),
    GUARDIAN_SERVER_KEYTAB("guardian.server.kerberos.keytab", "guardian.keytab",
            "Guardian keytab used to connect to the service"),
    GUARDIAN_SERVER_PASSWORD("guardian.server.kerberos.password", "123",
            "Guardian password used to connect to the service"),
    GUARDIAN_SERVER_PASSWORD_STORE("guardian.server.kerberos.password.store", "guardian-auth.jks",
            "Guardian password keystore"),
    GUARDIAN_SERVER_AUDIT_ENABLED("guardian.server.audit.enabled", true, "Whether enable guardian server audit"),
    GUARDIAN_SERVER_AUDIT_LEVEL("guardian.server.audit.level", "ADD,UPDATE,DELETE,LOGIN", "Guardian server audit level"),
    /**
     * The default is a fully qualified class name stored as text; the enum neither loads nor
     * checks it.
     */
    GUARDIAN_SERVER_AUDIT_DAO_IMPL("guardian.server.audit.dao.impl",
            "io.zennenex.guardian.persistence.dao.impl.AuditRecordDaoFileImpl", "Audit DAO impl: DB, Log"),
    GUARDIAN_DATABASE_DRIVER("guardian.database.driver", "com.mysql.jdbc.Driver", "Database driver"),
    GUARDIAN_TXSQL_CONNECTION_URL("guardian.txsql.connection.url", "",
            "Txsql url, eg. jdbc:mysql://localhost/guardian?characterEncoding=UTF-8"),
    GUARDIAN_TXSQL_CONNECTION_USERNAME("guardian.txsql.connection.username", "guardian",
            "Username used by guardian to connect to txsql"),
    GUARDIAN_TXSQL_CONNECTION_PASSWORD("guardian.txsql.connection.password", "",
            "Password used by guardian to connect to txsql"),
    GUARDIAN_TXSQL_CONNECTION_PASSWORD_STORE("guardian.txsql.connection.password.store", "guardian-auth.jks",
            "Password store"),
    GUARDIAN_SERVER_CACHE_ENABLED("guardian.server.cache.enabled", false,
            "Whether enable the cache updater in Guardian server"),
    /**
     * The L suffix selects the long constructor. The (int) cast there leaves 3600000 unchanged
     * because it fits in an int, so both numeric getters agree.
     */
    GUARDIAN_SERVER_CACHE_EXPIRED_TIME("guardian.server.cache.expired.time", 3600000L,
            "Guardian server cache expire timein milliseconds"),
    GUARDIAN_CLIENT_CACHE_ENABLED("guardian.client.cache.enabled", true, "Whether enable the cache in Guardian client"),
    /**
     * One operand of 30 * 1000L is long, so the product is the long 30000 and the long constructor
     * runs. Written as 30 * 1000, it would go through the int constructor instead, with the same
     * numeric results.
     */
    GUARDIAN_CLIENT_CACHE_EXPIRED_TIME("guardian.client.cache.expired.time", 30 * 1000L, "The cache expired time for Guardian " +
            "client, in milliseconds. If this is set larger than zero, guardian client just remove caches after this time " +
            "rather than fetch update changes from Guardian server"),
    /**
     * 150000L takes the long path. Both numeric fields hold 150000, and defaultVal is "150000".
     */
    GUARDIAN_CLIENT_CACHE_SIZE("guardian.client.cache.size", 150000L, "The cache size for Guardian client"),
    GUARDIAN_CLIENT_CACHE_UPDATE_PERIOD("guardian.client.cache.update.period", 30 * 1000L,
            "The cache update period for Guardian client, in milliseconds"),
    GUARDIAN_CLIENT_CACHE_METRICS_DISPLAY_PERIOD("guardian.client.cache.metrics.display.period", 10 * 60 * 1000L,
            "Guardian client cache metrics display period, in milliseconds"),
    /**
     * The int and long constructors both fill both numeric fields. A caller reading this entry
     * gets 5000 from either getDefaultIntVal or getDefaultLongVal, and the long-typed 2000L entry
     * below behaves the same way.
     */
    GUARDIAN_CLIENT_REST_CONNECTION_TIMEOUT("guardian.client.rest.connection.timeout", 5000,
            "The connection timeout for Guardian client, in milliseconds"),
    GUARDIAN_CLIENT_REST_SOCKET_TIMEOUT("guardian.client.rest.socket.timeout", 10000,
            "The socket timeout for Guardian client, in milliseconds"),
    GUARDIAN_CLIENT_CONN_MANAGER_TIMEOUT("guardian.client.conn.manager.timeout", 2000L,
            "The connection manager timeout for Guardian client, in milliseconds"),
    GUARDIAN_CLIENT_REST_MAX_CONNS_PER_ROUTE("guardian.client.connections.max-per-route", 400,
            "The maximum http connections per route"),
    GUARDIAN_CLIENT_REST_MAX_CONNS_TOTAL("guardian.client.connections.max-total", 800,
            "The maximum http connections per route"),
    GUARDIAN_SERVER_DB_LOCATION("guardian.server.db.location", "guardian.db",
            "sqlite database where guardian-related information are stored"),
    @Deprecated
    GUARDIAN_SERVER_DEV_MODE("guardian.server.dev.mode", false, "Whether enable development mode, in dev mode" +
            " authentication is off, and the page size can be smaller than 500"),
    GUARDIAN_CLIENT_HEARTBEAT_REPORT_ENABLED("guardian.client.heartbeat.report.enabled", true, "Whether to report" +
            " heartbeat to guardian server periodically"),
    /**
     * 60 * 1000 is int arithmetic, folded to 60000 at compile time, so the int constructor runs.
     */
    GUARDIAN_CLIENT_HEARTBEAT_REPORT_INTERVAL("guardian.client.heartbeat.report.interval", 60 * 1000,
            "Time interval for guardian client to report heartbeat periodically to guardian server, in milliseconds"),
    GUARDIAN_SERVER_HEARTBEAT_PROCESSOR_ENABLED("guardian.server.heartbeat.processor.enabled", true,
            "Whether to process heartbeat from guardian client"),
    /**
     * 3 * 60 * 1000 gives 180000, three minutes in milliseconds, through the int constructor.
     */
    GUARDIAN_SERVER_SERVICE_OFFLINE_THRESHOLD("guardian.server.service.offline.threshold", 3 * 60 * 1000,
            "Mark service offline after not receiving heartbeat for offline threshold, in milliseconds"),
    /**
     * 3 * 24 * 3600 * 1000 is computed in int and gives 259,200,000, below Integer.MAX_VALUE of
     * 2,147,483,647, so it does not overflow. Twenty-five days written the same way
     * (2,160,000,000) would exceed that limit and wrap, so longer thresholds need an L on the
     * first operand.
     */
    GUARDIAN_SERVER_OFFLINE_SERVICE_EVICT_THRESHOLD("guardian.server.offline-service.evict.threshold", 3 * 24 * 3600 * 1000,
            "Delete service staying offline for threshold, in milliseconds"),
    @Deprecated
    GUARDIAN_SERVER_COOKIE_EXPIRED_TIME("guardian.server.cookie.expired.time", 3600 * 1000,
            "Cookie expire time for guardian client, in milliseconds"),
    /**
     * 5 * 60 * 1000 gives 300000, five minutes, via the int constructor.
     */
    GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_EXPIRED_TIME("guardian.server.access-token.cache.expired.time", 5 * 60 * 1000,
            "Access token cache expire time, in milliseconds"),
    GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_ENABLED("guardian.server.access-token.cache.enabled", true,
            "Whether enable access token cache"),
    GUARDIAN_ALLOW_READ_EVERYTHING("guardian.allow.read.everything", false, "Whether read-only APIs are open to anyone"),
    GUARDIAN_SKIP_CHECK_ACCESS_WITH_SERVICE("guardian.skip.check.access.with.service", false, "Whether skip check" +
            " access with service APIs"),
    /**
     * An empty default means no filter class name is set. The numeric getters return -1 here, as
     * for every string entry.
     */
    GUARDIAN_SERVER_SPNEGO_AUTH_FILTER_CLASS("guardian.server.spnego.auth.filter.class", "", "The class of SPNEGO" +
            " authentication filter"),
    GUARDIAN_SERVER_SPNEGO_LOGIN_PATH("guardian.server.spnego.login.path", "/api/v1/login/spnego", "The SPNEGO login path"),
    GUARDIAN_SERVER_SPNEGO_KEYTAB("guardian.server.spnego.keytab", "/etc/guardian/conf/http.keytab", "The path to" +
            " keytab file of SPNEGO principal"),
    /**
     * The mode is stored as free text. The enum does not restrict it to the values named in this
     * description or in the access-token entry further down.
     */
    GUARDIAN_CLIENT_AUTH_MODE("guardian.client.auth.mode", "PLAIN",
            "Guardian client authentication mode. Could be PLAIN or SPNEGO"),
    GUARDIAN_CLIENT_PRINCIPAL("guardian.client.principal", "guardian/guardian",
            "Guardian client's principal name for SPNEGO authentication"),
    GUARDIAN_CLIENT_KEYTAB("guardian.client.keytab", "/etc/conf/guardian/guardian.keytab",
            "The keytab of Guardian client's principal for SPNEGO authentication"),
    GUARDIAN_CLIENT_HTTP_PRINCIPAL("guardian.client.http.principal", "", "SPNEGO HTTP principal to authenticate to"),
    GUARDIAN_CLIENT_SPNEGO_WAIT_TIMEOUT("guardian.client.spnego.wait.timeout", 5000L,
            "SPNEGO login wait timeout, in milliseconds"),
    GUARDIAN_CLIENT_INCEPTOR_ENABLE_PLSQL_CHECK("guardian.client.inceptor.enable.plsql.check", false,
            "Whether enable PLSQL privilege check in Inceptor"),
    GUARDIAN_SERVER_CAS_AUTHENTICATION_ENABLED("guardian.server.cas.authentication.enabled", false,
            "whether cas authentication is enabled"),
    GUARDIAN_SERVER_CAS_SERVER_URL_PREFIX("guardian.server.cas.server.url.prefix", "https://localhost:8393/cas",
            "CAS server url prefix"),
    GUARDIAN_SERVER_CAS_SERVER_LOGIN_URL("guardian.server.cas.server.login.url", "https://localhost:8393/cas/login",
            "CAS server login url"),
    GUARDIAN_SERVER_CAS_PROXY_CALLBACK_URL_PREFIX("guardian.server.cas.proxy.callback.url.prefix", "",
            "CAS proxy callback url prefix"),
    GUARDIAN_SERVER_CAS_IGNORE_PATTERNS("guardian.server.cas.ignore.patterns", "",
            "The api relative urls that CAS authentication will ignore"),
    GUARDIAN_SERVER_CAS_SERVICE_URL("guardian.server.cas.service.url", "",
            "Service url for CAS redirection and ticket validation"),
    GUARDIAN_SERVER_AUTHENTICATION_OAUTH2_ENABLED("guardian.server.authentication.oauth2.enabled", false,
            "whether oauth2 authentication enabled"),
    GUARDIAN_SERVER_ACCESS_TOKEN_AUTHENTICATION_ENABLED("guardian.server.access.token.authentication.enabled", false,
            "whether access token authentication is enabled"),
    GUARDIAN_SERVER_ACCESS_TOKEN_SERVER_ADDRESS("guardian.server.access.token.server.address", "localhost:8380",
            "addresses of guardian servers delimited by semicolon"),
    GUARDIAN_SERVER_ACCESS_TOKEN_SERVER_TLS_ENABLED("guardian.server.access.token.server.tls.enabled", false,
            "Whether tls of guardian server is enabled"),
    GUARDIAN_SERVER_HMS_SYNC_ENABLED("guardian.server.hms.sync.enabled", false,
            "Whether HMS synchronization is enabled."),
    /**
     * The HMS sync entries below mix int literals (100, 2, 1000, 10) and long literals (0L, 60 *
     * 1000L). Every one fills both numeric fields, so readers need not match the literal type.
     */
    GUARDIAN_SERVER_HMS_SYNC_MAX_PARTITIONS_PER_RPC("guardian.server.hms.sync.max.partitions.per.rpc", 100,
            "HMS max partitions to fetch per RPC"),
    GUARDIAN_SERVER_HMS_SYNC_MAX_TABLES_PER_RPC("guardian.server.hms.sync.max.tables.per.rpc", 100,
            "HMS max tables to fetch per RPC"),
    GUARDIAN_SERVER_HMS_SYNC_RETRY_MAX_NUM("guardian.server.hms.sync.retry.max.num", 2, "HMS max retry number per RPC"),
    GUARDIAN_SERVER_HMS_SYNC_RETRY_WAIT_DURATION_IN_MILLIS("guardian.server.hms.sync.retry.wait.duration.in.millis", 1000,
            "HMS max wait time before next RPC retry, in milliseconds"),
    GUARDIAN_SERVER_HMS_SYNC_INIT_THREADS("guardian.server.hms.sync.init.threads", 10,
            "number of threads in HMS sync thread pool"),
    /**
     * A zero default passes through unchanged: defaultVal "0", defaultIntVal 0, defaultLongVal 0L.
     * This keeps it distinct from the -1 that string and boolean entries report.
     */
    GUARDIAN_SERVER_HMS_SYNC_FOLLOWER_INIT_DELAY_MILLS("guardian.server.hms.sync.follower.init.delay.mills", 0L,
            "init delay of HMS sync follower, in milliseconds"),
    GUARDIAN_SERVER_HMS_SYNC_FOLLOWER_INTERVAL_MILLS("guardian.server.hms.sync.follower.interval.mills", 5000L,
            "interval of HMS sync follower, in milliseconds"),
    /**
     * Sixty seconds, written with a long operand so the long constructor runs.
     */
    GUARDIAN_SERVER_HMS_SYNC_LEADER_NODE_TAKEOVER_TIME_MILLS("guardian.server.hms.sync.leader.node.takeover.time.mills",
            60 * 1000L, "time to wait before attempt to become HMS sync leader node, in milliseconds"),
    GUARDIAN_SERVER_HMS_SYNC_SERVICE_INTERVAL_MILLS("guardian.server.hms.sync.service.interval.mills", 60 * 1000L,
            "interval of HMS sync service, in milliseconds"),
    GUARDIAN_SERVER_HMS_PATHS_INFO_INIT_DELAY_MILLS("guardian.server.hms.paths.info.init.delay.mills", 0L,
            "init delay of HMS paths info, in milliseconds"),
    GUARDIAN_SERVER_HMS_PATHS_INFO_INTERVAL_MILLS("guardian.server.hms.paths.info.interval.mills", 5000L,
            "interval of HMS paths info, in milliseconds"),
    GUARDIAN_SERVER_HMS_PATHS_INFO_SERVICE_INTERVAL_MILLS("guardian.server.hms.paths.info.service.interval.mills", 60 * 1000L,
            "interval of HMS paths info service, in milliseconds"),
    GUARDIAN_SERVER_HMS_PATHS_INFO_ONLY_MANGE_WAREHOUSE("guardian.server.hms.paths.info.only.manage.warehouse", true,
            "whether only warehouse is manged by HMS paths info."),
    /**
     * These three permission entries default to empty text, so their numeric getters give -1.
     */
    GUARDIAN_SERVER_INTER_SERVICE_PERM_HDFS_INCEPTOR_READ("guardian.server.inter.service.perm.hdfs.inceptor.read", "",
            "Inceptor permissions related to HDFS READ permission"),
    GUARDIAN_SERVER_INTER_SERVICE_PERM_HDFS_INCEPTOR_WRITE("guardian.server.inter.service.perm.hdfs.inceptor.write", "",
            "Inceptor permissions related to HDFS WRITE permission"),
    GUARDIAN_SERVER_INTER_SERVICE_PERM_HDFS_INCEPTOR_EXEC("guardian.server.inter.service.perm.hdfs.inceptor.exec", "",
            "Inceptor permissions related to HDFS EXEC permission"),
    GUARDIAN_SERVER_REDIS_MODE("guardian.server.redis.mode", "standalone", "The deployment mode of redis"),
    GUARDIAN_SERVER_REDIS_ADDRESS("guardian.server.redis.address", "localhost:6379", "The address of redis"),
    GUARDIAN_SERVER_REDIS_PASSWORD("guardian.server.redis.password", "", "The password of redis"),
    /**
     * 3000L selects the long constructor; the int view is also 3000.
     */
    GUARDIAN_SERVER_REDIS_POOL_WAIT_TIMEOUT("guardian.server.redis.pool.wait.timeout", 3000L,
            "Redis wait timeout, in milliseconds"),
    GUARDIAN_SERVER_REDIS_POOL_MAX_TOTAL("guardian.server.redis.pool.max.total", 100,
            "Max total size of redis pool."),
    GUARDIAN_SERVER_REDIS_HTTP_SESSION_STORAGE_ENABLED("guardian.server.redis.http.session.storage.enabled", false,
            "Whether redis is enabled as http session storage for guardian server"),
    GUARDIAN_SERVER_REDIS_HTTP_SESSION_HEALTH_CHECK("guardian.server.redis.http.session.health.check", false,
            "Whether health check for redis as http session storage is enabled"),
    GUARDIAN_SERVER_REDIS_DB_CACHE_STORAGE_ENABLED("guardian.server.redis.db.cache.storage.enabled", false,
            "Whether redis is enabled as db cache storage for guardian server"),
    /**
     * This entry is in seconds, unlike the millisecond timings around it, so 60L means one minute.
     */
    GUARDIAN_SERVER_REDIS_DB_CACHE_EXPIRED_TIME("guardian.server.redis.db.cache.expired.time", 60L,
            "The cache expired time for db, in seconds"),
    GUARDIAN_SERVER_REDIS_DB_CACHE_EXCEPTION_TOLERANCE("guardian.server.redis.db.cache.exception.tolerance", false,
            "Whether exceptions should be ignored when redis is enabled as db cache storage"),
    GUARDIAN_ABAC_AUTHORIZATION_ENABLED("guardian.abac.authorization.enabled", false,
            "Whether enable Guardian ABAC authorization. The default is false."),
    /**
     * varname holds the key without a prefix. Per the description, the setting is read under a key
     * prefixed with a service id, and this enum does not build that prefixed key.
     */
    GUARDIAN_GRANT_OPTION_AS_ADMIN("guardian.grant.option.as.admin", false,
            "Whether guardian plugins regards grant option as admin permission. Using this configuration should prefix with" +
                    " the service id such as inceptor1.guardian.grant.option.as.admin"),
    GUARDIAN_KERBEROS_REALM("guardian.kerberos.realm", "",
            "Kerberos realm of the principals guardian manages, e.g. EXAMPLE.COM"),
    GUARDIAN_CLIENT_ACCESS_TOKEN("guardian.client.access.token", "",
            "Access token used by guardian client when guardian.client.auth.mode is TOKEN"),
    GUARDIAN_PERMISSION_INHERITANCE_ENABLED("guardian.permission.inheritance.enabled", true,
            "Whether a permission on a resource also holds on the resources under it"),
    GUARDIAN_SERVER_ACCESS_TOKEN_ADMIN_PERM_ENABLED("guardian.server.access-token.admin.perm.enabled", false,
            "Whether holders of the access token admin permission may manage the access tokens of other users"),
    /**
     * The semicolon after this constant ends the constant list. A new constant goes before it, and
     * the entry it follows then needs a comma.
     */
    GUARDIAN_SERVER_HEADER_XFRAME_OPTIONS_DENY_ENABLED("guardian.server.header.xframe-options.deny.enabled", true,
            "Whether guardian server responses carry the header X-Frame-Options: DENY");


    /**
     * Each field is assigned once, in whichever constructor the constant selected. Enum constants
     * are single shared instances, so every reader sees the same values.
     */
    public final String varname;
    /**
     * Every constant passes a non-null literal or a typed value turned into text by
     * String.valueOf, so defaultVal is never null.
     */
    public final String defaultVal;
    public final String description;
    /**
     * -1 is the marker for "no numeric default" on string and boolean entries. No constant here
     * uses -1 as a real default, so the marker is unambiguous for now.
     */
    public final int defaultIntVal;
    /**
     * This field is a boxed Long, filled by autoboxing in every constructor, so it is never null.
     */
    public final Long defaultLongVal;
    /**
     * false for every non-boolean entry. isDefaultBoolVal does not parse defaultVal.
     */
    public final boolean defaultBoolVal;

    /**
     * Used for text defaults: defaultVal is kept verbatim, the numeric fields get -1 and the
     * boolean field gets false.
     */
    GuardianVars(String varname, String defaultVal, String description) {
        this.varname = varname;
        this.defaultVal = defaultVal;
        this.description = description;
        this.defaultIntVal = -1;
        this.defaultLongVal = -1L;
        this.defaultBoolVal = false;
    }

    /**
     * Widening int to long is exact, so defaultLongVal always equals defaultIntVal on this path.
     */
    GuardianVars(String varname, int defaultIntVal, String description) {
        this.varname = varname;
        this.defaultVal = String.valueOf(defaultIntVal);
        this.description = description;
        this.defaultIntVal = defaultIntVal;
        this.defaultLongVal = (long)defaultIntVal;
        this.defaultBoolVal = false;
    }

    /**
     * The (int) cast keeps the low 32 bits, so a default above Integer.MAX_VALUE would give a
     * different int; for example, 3,000,000,000L becomes -1,294,967,296. The largest long default
     * here is 3,600,000, which fits.
     */
    GuardianVars(String varname, long defaultLongVal, String description) {
        this.varname = varname;
        this.defaultVal = String.valueOf(defaultLongVal);
        this.description = description;
        this.defaultIntVal = (int)defaultLongVal;
        this.defaultLongVal = defaultLongVal;
        this.defaultBoolVal = false;
    }

    /**
     * defaultVal becomes "true" or "false", and both numeric fields get -1, the same as for text
     * entries.
     */
    GuardianVars(String varname, boolean defultBoolVal, String description) {
        this.varname = varname;
        this.defaultVal = String.valueOf(defultBoolVal);
        this.description = description;
        this.defaultIntVal = -1;
        this.defaultLongVal = -1L;
        this.defaultBoolVal = defultBoolVal;
    }

    /**
     * Returns the stored flag without looking at defaultVal, so only boolean-constructed entries
     * can return true.
     */
    public boolean isDefaultBoolVal() {
        return this.defaultBoolVal;
    }

    public int getDefaultIntVal() {
        return defaultIntVal;
    }

    /**
     * Returns the boxed field, which every constructor sets, so unboxing the result does not meet
     * null.
     */
    public Long getDefaultLongVal() {
        return defaultLongVal;
    }

    public String getDefaultVal() {
        return defaultVal;
    }

    public String getDescription() {
        return description;
    }

    public String getVarname() {
        return varname;
    }

    /**
     * Returns the key instead of the identifier. name() still gives the identifier, and
     * valueOf(String) matches identifiers, not keys, so finding a constant by key means scanning
     * values() and comparing varname.
     */
    public String toString() {
        return varname;
    }
}
