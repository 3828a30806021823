/*
 * Holds only string constants: configuration property keys in the nested Conf class, API path
 * pieces, several upper-case names, a regular expression of swagger request paths and a YAML file
 * name. Nothing is computed here, and API_V1 is written out literally rather than built from
 * API_PREFIX and V1, so changing either of those leaves it unchanged.
 */
package io.zennenex.guardian.server.boot.entity;

public final class Constants {

    /**
     * Every key in Conf is a dotted property name that starts with guardian.server., and the class
     * holds only the names, never default values.
     */
    public static final class Conf {
        public static final String GUARDIAN_SERVER_AUDIT_ENABLED = "guardian.server.audit.enabled";
        public static final String GUARDIAN_SERVER_ACCESS_TOKEN_AUTHENTICATION_ENABLED =
                "guardian.server.access.token.authentication.enabled";
        public static final String GUARDIAN_SERVER_SPNEGO_AUTH_FILTER_CLASS =
                "guardian.server.spnego.auth.filter.class";
        public static final String GUARDIAN_SERVER_CAS_AUTHENTICATION_ENABLED =
                "guardian.server.cas.authentication.enabled";
        public static final String GUARDIAN_SERVER_REDIS_HTTP_SESSION_STORAGE_ENABLED =
                "guardian.server.redis.http.session.storage.enabled";
        public static final String GUARDIAN_SERVER_REDIS_HTTP_SESSION_HEALTH_CHECK =
                "guardian.server.redis.http.session.health.check";
        public static final String GUARDIAN_SERVER_AUTHENTICATION_OAUTH2_ENABLED =
                "guardian.server.authentication.oauth2.enabled";
    }

    /**
     * API prefix
     */
    public static final String API_PREFIX = "/api";
    /**
     * API version
     */
    public static final String V1 = "v1";
    /**
     * All requests prefix for API v1
     */
    public static final String API_V1 = "/api/v1";

    /**
     * FORTRESS_SESSION, FORTRESS_SESSION_UPDATE_TIME, USER_ID and UNKNOWN each equal their own
     * constant name.
     */
    public static final String FORTRESS_SESSION = "FORTRESS_SESSION";

    public static final String FORTRESS_SESSION_UPDATE_TIME = "FORTRESS_SESSION_UPDATE_TIME";

    public static final String USER_ID = "USER_ID";
    
    public static final String UNKNOWN = "UNKNOWN";

    /**
     * The pattern of requests which should be filtered out for swagger
     */
    public static final String SWAGGER_REQUEST_URI_PATTERN =
            "/swagger-ui.html|/v2/api-docs|/webjars/springfox-swagger-ui.*|.*swagger-resources.*";

    /**
     * A bare file name with no directory part.
     */
    public static final String OAUTH2_CONF_FILE_NAME = "oauth2-configuration.yml";
}
