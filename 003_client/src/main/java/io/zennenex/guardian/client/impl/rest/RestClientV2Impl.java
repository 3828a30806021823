/*
 * Implements the V2 client on top of AbstractGuardianClient. The constructor builds one RestClient
 * from the configured server URLs, timeouts and pool sizes, then tries to log in once. Each user
 * operation wraps its REST call in runWithRelogin, so a lost session can be renewed and the call
 * repeated. The health check calls the RestClient directly, outside that wrapper. User names in
 * paths go through encode, while the keytab principal goes through encodePathPart.
 * getKrb5Principals turns the returned user list into principal strings.
 */
package io.zennenex.guardian.client.impl.rest;

import io.zennenex.guardian.client.v2.GuardianClientV2;
import io.zennenex.guardian.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.metrics.HealthStatus;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GuardianClientV2 over the server's /api/v1 endpoints: users stand for Kerberos principals (the
 * directory derives a user's principal from its name and the realm), keytabs come from
 * /api/v1/users/{principal}/keytab.
 */
public class RestClientV2Impl extends AbstractGuardianClient<RestClientV2Impl> implements GuardianClientV2 {
    private static final Logger LOG = LoggerFactory.getLogger(RestClientV2Impl.class);

    private final RestClient restClient;

    public RestClientV2Impl(GuardianConfiguration conf) throws GuardianClientException {
        super(conf);
        // Each setting falls back to its GuardianVars default. The six values go in the order
        // RestClient expects: connection timeout, socket timeout, connection-manager timeout,
        // connections per route, total connections, SPNEGO wait. baseUrls is inherited from
        // AbstractGuardianClient and is read only after super(conf) has run.
        this.restClient = new RestClient(baseUrls,
                conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_CONNECTION_TIMEOUT.varname,
                        GuardianVars.GUARDIAN_CLIENT_REST_CONNECTION_TIMEOUT.defaultIntVal),
                conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_SOCKET_TIMEOUT.varname,
                        GuardianVars.GUARDIAN_CLIENT_REST_SOCKET_TIMEOUT.defaultIntVal),
                conf.getLong(GuardianVars.GUARDIAN_CLIENT_CONN_MANAGER_TIMEOUT.varname,
                        GuardianVars.GUARDIAN_CLIENT_CONN_MANAGER_TIMEOUT.defaultLongVal),
                conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_PER_ROUTE.varname,
                        GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_PER_ROUTE.defaultIntVal),
                conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_TOTAL.varname,
                        GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_TOTAL.defaultIntVal),
                conf.getLong(GuardianVars.GUARDIAN_CLIENT_SPNEGO_WAIT_TIMEOUT.varname,
                        GuardianVars.GUARDIAN_CLIENT_SPNEGO_WAIT_TIMEOUT.defaultLongVal));
        // Best effort, as in the other clients: a failed login is repeated by runWithRelogin.
        try {
            // A login failure does not fail construction, so a client can be built while no server
            // answers. Only a short warning is logged; the cause appears at debug level.
            login();
        } catch (Exception e) {
            LOG.warn("Implicit login for Guardian client V2 failed");
            LOG.debug("Caused by ", e);
        }
    }

    @Override
    RestClient getRestClient() {
        return restClient;
    }

    @Override
    public HealthStatus getHealthStatus() throws GuardianClientException {
        // Not wrapped in runWithRelogin, so no second login is attempted if this call fails.
        return restClient.get("/api/v1/health", new TypeReference<HealthStatus>() {});
    }

    @Override
    public byte[] generateKeytab(final String principal) throws GuardianClientException {
        // The keytab is read fully into memory. Example: "hive/h1@TDH" is sent as
        // /api/v1/users/hive/h1%40TDH/keytab, with '@' encoded and each '/' kept.
        return runWithRelogin(new RestWork<byte[]>() {
            @Override
            public byte[] run() throws GuardianClientException {
                // The server takes the principal from a '**' path, so its '/' stay separators.
                return restClient.get("/api/v1/users/" + encodePathPart(principal) + "/keytab",
                        new IRestClient.InputStreamConsumer<byte[]>() {
                            @Override
                            public byte[] consumeInputStream(InputStream inputStream) throws GuardianClientException {
                                try {
                                    return IOUtils.toByteArray(inputStream);
                                } catch (IOException ioe) {
                                    // An I/O error while reading the body becomes
                                    // GuardianClientException 52005, with the IOException as its
                                    // cause.
                                    throw new GuardianClientException(52005, ioe);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Sends the name and password. The server's user has no Kerberos principal or system field: the
     * principal follows from the name and the realm.
     */
    @Override
    public void addUser(io.zennenex.guardian.common.model.v2.UserVo user) throws GuardianClientException {
        // The body object is built once, outside the work, so a retried run posts the same object.
        final UserVo userVo = new UserVo(user.getUsername());
        userVo.setUserPassword(user.getUserPassword());
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/users", userVo);
                return null;
            }
        });
    }

    /**
     * A user name becomes name@realm (guardian.kerberos.realm); without a realm, or for a name that
     * already has one, the name is returned as it is.
     */
    @Override
    public List<String> getKrb5Principals(String prefix) throws GuardianClientException {
        // A null prefix adds no searchVal parameter. A prefix of "u" gives
        // /api/v1/users?searchVal=u.
        final QueryString qs = new QueryString();
        qs.add("searchVal", prefix);
        List<UserVo> users = runWithRelogin(new RestWork<List<UserVo>>() {
            @Override
            public List<UserVo> run() throws GuardianClientException {
                return restClient.get("/api/v1/users" + qs, new TypeReference<List<UserVo>>() {});
            }
        });
        // The realm is read from the configuration on every call.
        String realm = conf.get(GuardianVars.GUARDIAN_KERBEROS_REALM.varname,
                GuardianVars.GUARDIAN_KERBEROS_REALM.defaultVal);
        List<String> principals = new ArrayList<>(users.size());
        for (UserVo user : users) {
            String name = user.getUserName();
            // With realm TDH, "u1" becomes "u1@TDH" and "hive@OTHER" stays "hive@OTHER". With an
            // empty realm every name is returned unchanged.
            principals.add(StringUtils.isEmpty(realm) || name.contains("@") ? name : name + "@" + realm);
        }
        return principals;
    }

    @Override
    public void deleteUser(final String username) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // The name goes through encode, the same encoding QueryString uses for query
                // values, not encodePathPart as the keytab path does.
                restClient.delete("/api/v1/users/" + encode(username));
                return null;
            }
        });
    }

    @Override
    public void resetUserPassword(final String username, String password) throws GuardianClientException {
        // Without currentPassword the server resets the password instead of changing it.
        final Map<String, String> body = Collections.singletonMap("newPassword", password);
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // The body is serialized as JSON. For example, resetUserPassword("u1", "new pw")
                // sends PUT /api/v1/users/u1/update_password {"newPassword":"new pw"}.
                restClient.put("/api/v1/users/" + encode(username) + "/update_password", body);
                return null;
            }
        });
    }
}
