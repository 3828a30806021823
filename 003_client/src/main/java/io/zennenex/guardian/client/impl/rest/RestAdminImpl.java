/*
 * Implements the administrative side of a Guardian client over REST. Each write or lookup builds a
 * path under /api/v1, sometimes adds a QueryString or a JSON body, and sends it through one shared
 * RestClient. Construction reads timeouts and pool sizes from the inherited configuration, builds
 * that client, and attaches a SPNEGO authenticator when the auth mode asks for it. It then tries
 * an implicit login, and a failure there is only logged. Every remote call is wrapped as a
 * RestWork and handed to the inherited runWithRelogin. Most names that go into paths pass through
 * encode, and typed results are read back with Jackson TypeReference objects.
 */
package io.zennenex.guardian.client.impl.rest;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.impl.auth.SpnegoAuthenticator;
import io.zennenex.guardian.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.model.DomainVo;
import io.zennenex.guardian.common.model.EntityGroupVo;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.common.model.GroupVo;
import io.zennenex.guardian.common.model.Krb5PrincipalVo;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PermObjVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.PrincipalType;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.PwPolicyVo;
import io.zennenex.guardian.common.model.QuotaVo;
import io.zennenex.guardian.common.model.RoleVo;
import io.zennenex.guardian.common.model.ServiceVo;
import io.zennenex.guardian.common.model.TrustRelationVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.common.model.internal.AdminRoleVo;
import io.zennenex.guardian.common.model.v2.PolicyVo;
import io.zennenex.guardian.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one RestClient for its whole life. The conf, baseUrls, authMode, principal, keytab and
 * httpPrincipal used below are not declared here; they come from the superclass.
 */
public class RestAdminImpl extends AbstractGuardianClient<GuardianAdmin> implements GuardianAdmin {
    private static final Logger LOG = LoggerFactory.getLogger(RestAdminImpl.class);

    /**
     * Assigned once during construction by createRestClient. It is then read by every anonymous
     * RestWork and by getRestClient.
     */
    private RestClient restClient;

    /**
     * The implicit super() runs first, so whatever conf the superclass sets up is in place when
     * createRestClient reads it. init comes after the assignment, so a login that reaches the
     * client through getRestClient finds it already set.
     */
    public RestAdminImpl() throws GuardianClientException {
        this.restClient = createRestClient();
        init();
    }

    /**
     * Same order of steps as the no-arg constructor, but the superclass receives the given
     * configuration. Timeouts, pool sizes and auth settings therefore come from that
     * configuration.
     */
    public RestAdminImpl(GuardianConfiguration conf) throws GuardianClientException {
        super(conf);
        this.restClient = createRestClient();
        init();
    }

    /**
     * Reads six client settings and passes each one its GuardianVars default as the fallback
     * value, then builds the RestClient from them together with the inherited base URLs. It stores
     * the client in the field as well as returning it, so the constructors' own assignment writes
     * the same object again.
     */
    private RestClient createRestClient() throws GuardianClientException {
        Integer connectionTimeout = conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_CONNECTION_TIMEOUT.varname,
                GuardianVars.GUARDIAN_CLIENT_REST_CONNECTION_TIMEOUT.defaultIntVal);
        Integer socketTimeout = conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_SOCKET_TIMEOUT.varname,
                GuardianVars.GUARDIAN_CLIENT_REST_SOCKET_TIMEOUT.defaultIntVal);
        long connManagerTimeout = conf.getLong(GuardianVars.GUARDIAN_CLIENT_CONN_MANAGER_TIMEOUT.varname,
                GuardianVars.GUARDIAN_CLIENT_CONN_MANAGER_TIMEOUT.defaultLongVal);
        int maxPerRoute = conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_PER_ROUTE.varname,
                GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_PER_ROUTE.defaultIntVal);
        int maxTotal = conf.getInt(GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_TOTAL.varname,
                GuardianVars.GUARDIAN_CLIENT_REST_MAX_CONNS_TOTAL.defaultIntVal);
        long spnegoWaitTimeout = conf.getLong(GuardianVars.GUARDIAN_CLIENT_SPNEGO_WAIT_TIMEOUT.varname,
                GuardianVars.GUARDIAN_CLIENT_SPNEGO_WAIT_TIMEOUT.defaultLongVal);
        // Argument order matters: connection timeout, socket timeout, connection-manager timeout,
        // max connections per route, max total, then SPNEGO wait. Swapping two values of the same
        // type would still compile and would silently misconfigure the pool.
        this.restClient = new RestClient(baseUrls, connectionTimeout, socketTimeout, connManagerTimeout, maxPerRoute, maxTotal, spnegoWaitTimeout);

        // The literal is on the left, so a null authMode is simply treated as not SPNEGO. The
        // match is case-sensitive, so a value of "spnego" leaves the client without an
        // authenticator.
        if ("SPNEGO".equals(authMode)) {
            // The authenticator receives the inherited principal, keytab and HTTP principal plus
            // the server's SPNEGO login path. It is attached before any request is sent, which
            // includes the implicit login in init.
            this.restClient.setSpnegoAuthenticator(new SpnegoAuthenticator(principal, keytab, "/api/v1/login/spnego", httpPrincipal));
        }
        return this.restClient;
    }

    /**
     * Logs in right away with the configured settings. Any exception is caught and logged as a
     * warning, with the cause shown only at debug level. A bad credential or an unreachable server
     * therefore never makes construction fail, and later calls still go through runWithRelogin.
     */
    private void init() {
        try {
            LOG.info("Login guardian admin using configuration in guardian-site.xml implicitly");
            this.login();
        } catch (Exception e) {
            LOG.warn("Implicit login for Guardian admin failed");
            LOG.debug("Caused by ", e);
        }
    }

    /**
     * Overrides the superclass accessor so it sees the same client that this class sends requests
     * with. It returns null only if called before the constructor has assigned the field.
     */
    @Override
    RestClient getRestClient() {
        return restClient;
    }

    @Override
    public void addUser(final UserVo userVo) throws GuardianClientException {
        // The request is wrapped in a RestWork so runWithRelogin can run it. A Void work returns
        // null, because failure is reported only through GuardianClientException.
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/users", userVo);
                return null;
            }
        });
    }

    @Override
    public void updateUser(final UserVo userVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // The user is addressed by its encoded name as a single path segment, and the
                // whole UserVo goes as the PUT body. The name in the URL and the one in the body
                // therefore come from the same object.
                restClient.put("/api/v1/users/" + encode(userVo.getUserName()), userVo);
                return null;
            }
        });
    }

    @Override
    public void delUser(final UserVo userVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // The DELETE has no body; only the user name is read from the UserVo, and its
                // other fields are ignored.
                restClient.delete("/api/v1/users/" + encode(userVo.getUserName()));
                return null;
            }
        });
    }

    @Override
    public void addPermission(final PermissionVo permissionVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/perms", permissionVo);
                return null;
            }
        });
    }

    @Override
    public void delPermission(final PermissionVo permissionVo) throws GuardianClientException {
        // A DELETE here describes the permission entirely in the query string. The order is
        // component, then one dataSource entry per segment in list order, then action. For a
        // dataSource of [db1, t1] the query carries dataSource twice, db1 before t1. A null list
        // adds no dataSource entry, and so does an empty one.
        QueryString qs = new QueryString();
        qs.add("component", permissionVo.getComponent());
        if (permissionVo.getDataSource() != null) {
            for (String segment : permissionVo.getDataSource()) {
                qs.add("dataSource", segment);
            }
        }
        qs.add("action", permissionVo.getAction());

        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // qs is appended straight after the path, so QueryString's string form must supply
                // its own leading separator.
                restClient.delete("/api/v1/perms" + qs);
                return null;
            }
        });
    }

    @Override
    public void delPermObj(final PermObjVo permObjVo) throws GuardianClientException {
        // Builds the same query as delPermission and sends it to the same endpoint. The only
        // difference is that no action entry is added.
        QueryString qs = new QueryString();
        qs.add("component", permObjVo.getComponent());
        if (permObjVo.getDataSource() != null) {
            for (String segment : permObjVo.getDataSource()) {
                qs.add("dataSource", segment);
            }
        }

        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.delete("/api/v1/perms" + qs);
                return null;
            }
        });
    }

    @Override
    public void movePermObj(final PermObjVo permObjVo, final PermObjVo parentPermObjVo) throws GuardianClientException {
        // Both objects travel together as one JSON map. The keys permObjVo and parentPermObj are
        // the field names the request carries, and they are not symmetric, so keep them exactly as
        // written.
        final Map<String, PermObjVo> body = new HashMap<>();
        body.put("permObjVo", permObjVo);
        body.put("parentPermObj", parentPermObjVo);
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/perms/move", body);
                return null;
            }
        });
    }

    @Override
    public void renamePermObj(final PermObjVo oldPermObjVo, final PermObjVo newPermObjVo) throws GuardianClientException {
        // The old and new objects go in one map body, keyed oldPermObjVo and newPermObjVo. Those
        // keys must match the names the request is expected to carry.
        final Map<String, PermObjVo> body = new HashMap<String, PermObjVo>();
        body.put("oldPermObjVo", oldPermObjVo);
        body.put("newPermObjVo", newPermObjVo);
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/perms/rename", body);
                return null;
            }
        });
    }

    @Override
    public void grant(final EntityPermissionVo entityPermissionVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Grant and revoke both send a PUT with an EntityPermissionVo body and differ only
                // in the last path segment.
                restClient.put("/api/v1/perms/grant", entityPermissionVo);
                return null;
            }
        });
    }

    @Override
    public void revoke(final EntityPermissionVo entityPermissionVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.put("/api/v1/perms/revoke", entityPermissionVo);
                return null;
            }
        });
    }

    @Override
    public void addRole(final RoleVo roleVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/roles", roleVo);
                return null;
            }
        });
    }

    @Override
    public void updateRole(final RoleVo roleVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // The role is addressed by its encoded name, taken from the same RoleVo that forms
                // the PUT body.
                restClient.put("/api/v1/roles/" + encode(roleVo.getRoleName()), roleVo);
                return null;
            }
        });
    }

    @Override
    public void delRole(final RoleVo roleVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Only the role name is used; the DELETE carries no body.
                restClient.delete("/api/v1/roles/" + encode(roleVo.getRoleName()));
                return null;
            }
        });
    }

    @Override
    public void addGroup(final GroupVo groupVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/groups", groupVo);
                return null;
            }
        });
    }

    @Override
    public void updateGroup(final GroupVo groupVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.put("/api/v1/groups/" + encode(groupVo.getGroupName()), groupVo);
                return null;
            }
        });
    }

    @Override
    public void delGroup(final GroupVo groupVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.delete("/api/v1/groups/" + encode(groupVo.getGroupName()));
                return null;
            }
        });
    }

    @Override
    public void assign(final EntityRoleVo entityRoleVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // assign is overloaded. This EntityRoleVo version targets roles, the EntityGroupVo
                // version targets groups, and Java picks one by the argument's static type.
                restClient.put("/api/v1/roles/" + encode(entityRoleVo.getRoleName()) + "/assign", entityRoleVo);
                return null;
            }
        });
    }

    @Override
    public void deassign(final EntityRoleVo entityRoleVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.put("/api/v1/roles/" + encode(entityRoleVo.getRoleName()) + "/deassign", entityRoleVo);
                return null;
            }
        });
    }

    @Override
    public void assign(final EntityGroupVo entityGroupVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Group membership uses PUT on the group's assign segment, with the EntityGroupVo
                // as the body.
                restClient.put("/api/v1/groups/" + encode(entityGroupVo.getGroupName()) + "/assign", entityGroupVo);
                return null;
            }
        });
    }

    @Override
    public void deassign(final EntityGroupVo entityGroupVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.put("/api/v1/groups/" + encode(entityGroupVo.getGroupName()) + "/deassign", entityGroupVo);
                return null;
            }
        });
    }

    @Override
    public void addGroupOwner(final String group, final String owner) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // A PUT with no body. The group and the owner are each encoded as their own path
                // segment, so the URL alone describes the request.
                restClient.put("/api/v1/groups/" + encode(group) + "/owner/" + encode(owner));
                return null;
            }
        });
    }

    @Override
    public void removeGroupOwner(final String group, final String owner) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Mirrors addGroupOwner on the same path, using DELETE instead of PUT.
                restClient.delete("/api/v1/groups/" + encode(group) + "/owner/" + encode(owner));
                return null;
            }
        });
    }

    @Override
    public void addQuota(final QuotaVo quotaVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/quotas", quotaVo);
                return null;
            }
        });
    }

    @Override
    public void updateQuota(final QuotaVo quotaVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // The update goes to the collection path rather than a per-quota path, so only the
                // body's fields identify the quota.
                restClient.put("/api/v1/quotas", quotaVo);
                return null;
            }
        });
    }

    @Override
    public void deleteQuota(final QuotaVo quotaVo) throws GuardianClientException {
        // The non-recursive delete passes false, and false is still written into the query as the
        // recursive entry.
        deleteQuota(quotaVo, false);
    }

    @Override
    public void deleteQuota(final QuotaVo quotaVo, boolean recursive) throws GuardianClientException {
        // The query holds component, then each dataSource segment, then recursive. recursive is
        // always present, whether true or false.
        QueryString qs = new QueryString();
        qs.add("component", quotaVo.getComponent());
        if (quotaVo.getDataSource() != null) {
            for (String segment : quotaVo.getDataSource()) {
                qs.add("dataSource", segment);
            }
        }
        qs.add("recursive", recursive);

        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.delete("/api/v1/quotas" + qs);
                return null;
            }
        });
    }

    @Override
    public void deleteQuotaComponent(String component) throws GuardianClientException {
        // Clears everything under a component by sending an empty data source list with recursive
        // set to true. For component "c1" the query carries only component=c1 and recursive.
        // Collections.EMPTY_LIST is immutable, and the loop over it adds nothing.
        deleteQuota(new QuotaVo(component, Collections.EMPTY_LIST), true);
    }

    @Override
    public void lockUser(final UserVo userVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // A PUT without a body: the lock action is in the trailing path segment, and only
                // the user name is read from userVo.
                restClient.put("/api/v1/users/" + encode(userVo.getUserName()) + "/lock");
                return null;
            }
        });
    }

    @Override
    public void unlockUser(final UserVo userVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.put("/api/v1/users/" + encode(userVo.getUserName()) + "/unlock");
                return null;
            }
        });
    }

    @Override
    public List<ServiceVo> listRegisteredServices() throws GuardianClientException {
        // revision with value 1 is also sent by the access token create and update calls. The
        // query is built once outside the work, so any rerun of the work reuses the same object.
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        final List<ServiceVo> serviceVos = runWithRelogin(new RestWork<List<ServiceVo>>() {
            @Override
            public List<ServiceVo> run() throws GuardianClientException {
                // The anonymous TypeReference subclass keeps the generic List<ServiceVo> type at
                // runtime. This lets the JSON array be read as ServiceVo elements instead of plain
                // maps.
                return restClient.get("/api/v1/resources/services" + qs, new TypeReference<List<ServiceVo>>() {
                });
            }
        });
        return serviceVos;
    }

    @Override
    public void removeService(final ServiceVo serviceVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // A single service is addressed by its type and its name, each encoded as its own
                // segment.
                restClient.delete("/api/v1/resources/services/" + encode(serviceVo.getServiceType()) + "/" +
                        encode(serviceVo.getServiceName()));
                return null;
            }
        });
    }

    @Override
    public void removeServices(final List<ServiceVo> ServiceVos) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Unlike most queries here, this one is built inside the work. Only each entry's
                // service name is sent; service types are not part of the request. An empty list
                // sends no serviceName entry, and a null list throws NullPointerException once the
                // work runs.
                QueryString qs = new QueryString();
                for (ServiceVo serviceVo : ServiceVos) {
                    qs.add("serviceName", serviceVo.getServiceName());
                }
                restClient.delete("/api/v1/resources/services" + qs);
                return null;
            }
        });
    }

    @Override
    public void updatePasswordPolicy(final PwPolicyVo pwPolicyVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.put("/api/v1/admin/passwordPolicy", pwPolicyVo);
                return null;
            }
        });
    }

    @Override
    public void addTrustRelation(final TrustRelationVo trustRelationVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/trustRelations", trustRelationVo);
                return null;
            }
        });
    }

    @Override
    public void delTrustRelation(final TrustRelationVo trustRelationVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // This DELETE carries the TrustRelationVo as a request body rather than in the
                // path or the query.
                restClient.delete("/api/v1/trustRelations", trustRelationVo);
                return null;
            }
        });
    }

    @Override
    public List<TrustRelationVo> listTrustRelations() throws GuardianClientException {
        return runWithRelogin(new RestWork<List<TrustRelationVo>>() {
            @Override
            public List<TrustRelationVo> run() throws GuardianClientException {
                // Reads the full list from the collection path, with the TypeReference keeping the
                // element type.
                List<TrustRelationVo> trustRelations = restClient.get("/api/v1/trustRelations",
                        new TypeReference<List<TrustRelationVo>>() {
                        });
                return trustRelations;
            }
        });
    }

    @Override
    public DomainVo getLocalDomain() throws GuardianClientException {
        return runWithRelogin(new RestWork<DomainVo>() {
            @Override
            public DomainVo run() throws GuardianClientException {
                // A plain DomainVo TypeReference is used even though the type is not generic,
                // matching the other typed reads here.
                DomainVo domain = restClient.get("/api/v1/trustRelations/localDomain",
                        new TypeReference<DomainVo>() {
                        });
                return domain;
            }
        });
    }

    /**
     * Registers a Kerberos principal under the trust relations path, with the whole
     * Krb5PrincipalVo as the POST body.
     */
    public void addKrbtgtPrinc(final Krb5PrincipalVo krb5PrincipalVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/trustRelations/krbtgtPrincipals",
                        krb5PrincipalVo);
                return null;
            }
        });
    }

    public void delKrbtgtPrinc(final String krbtgtPrinc) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // The server reads the principal from a '**' path, so its '/' stay separators.
                restClient.delete("/api/v1/trustRelations/krbtgtPrincipals/" + encodePathPart(krbtgtPrinc));
                return null;
            }
        });
    }


    @Override
    public void addDomain(final DomainVo domainVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/trustRelations/domains", domainVo);
                return null;
            }
        });
    }

    @Override
    public void delDomain(final String realm) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Domains are deleted by realm, encoded as one segment. They are added and updated
                // through the collection path, with the DomainVo as the body.
                restClient.delete("/api/v1/trustRelations/domains/" + encode(realm));
                return null;
            }
        });
    }

    @Override
    public void updateDomain(final DomainVo domainVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.put("/api/v1/trustRelations/domains", domainVo);
                return null;
            }
        });
    }

    @Override
    public byte[] generateKeytabs(final List<String> users) throws GuardianClientException, IOException {
        // Null or empty input returns a zero-length array straight away, without building a
        // request or entering runWithRelogin.
        if (users == null || users.size() == 0) {
            return new byte[0];
        } else {
            return runWithRelogin(new RestWork<byte[]>() {
                @Override
                public byte[] run() throws GuardianClientException {
                    // The user names are wrapped in RequestKeytabs, whose principals property
                    // carries the list to the server.
                    RequestKeytabs ktReq = new RequestKeytabs(users);
                    // Uses the post overload that takes a stream consumer, because the response is
                    // binary keytab data and not JSON.
                    return restClient.post("/api/v1/users/multiple/keytabs", ktReq,
                        new IRestClient.InputStreamConsumer<byte[]>() {
                            @Override
                            public byte[] consumeInputStream(InputStream inputStream) throws GuardianClientException {
                                try {
                                    // toByteArray reads to the end of the stream, so the array
                                    // holds the complete response body in memory. A read failure
                                    // becomes GuardianClientException 52005, with the IOException
                                    // as its cause.
                                    return IOUtils.toByteArray(inputStream);
                                } catch (IOException ioe) {
                                    throw new GuardianClientException(52005, ioe);
                                }
                            }
                        }
                    );
                }
            });

        }

    }

    /**
     * Request body for keytab generation. It is an inner, non-static class, so each instance also
     * holds a reference to the enclosing RestAdminImpl. The constructor and setPrincipals store
     * the caller's list itself, not a copy.
     */
    class RequestKeytabs {
        List<String> principals;

        public RequestKeytabs(List<String> principals) {
            this.principals = principals;
        }

        public List<String> getPrincipals() {
            return principals;
        }

        public void setPrincipals(List<String> principals) {
            this.principals = principals;
        }
    }

    @Override
    public AccessTokenVo createAccessToken(final AccessTokenVo tokenVo) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<AccessTokenVo>() {
            @Override
            public AccessTokenVo run() throws GuardianClientException {
                // Returns the token as read back from the response, not the object that was passed
                // in.
                return restClient.post("/api/v1/accessToken" + qs, tokenVo,
                        new TypeReference<AccessTokenVo>() {
                        });
            }
        });
    }

    @Override
    public AccessTokenVo updateAccessTokenVo(final AccessTokenVo accessTokenVo) throws GuardianClientException {
        final QueryString qs = new QueryString();
        qs.add("revision", 1);
        return runWithRelogin(new RestWork<AccessTokenVo>() {
            @Override
            public AccessTokenVo run() throws GuardianClientException {
                // The id is joined in as its string form without encode, and qs follows it. The
                // path therefore reads accessToken/<id> and then the query.
                return restClient.put("/api/v1/accessToken/" + accessTokenVo.getId() + qs, accessTokenVo,
                        new TypeReference<AccessTokenVo>() {
                        });
            }
        });
    }

    @Override
    public void deleteAccessTokenVo(final long id) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // The primitive long id is appended as decimal digits; for example, 42 gives
                // /api/v1/accessToken/42.
                restClient.delete("/api/v1/accessToken/" + id);
                return null;
            }
        });
    }

    @Override
    public PolicyVo addPolicy(final PolicyVo policyVo) throws GuardianClientException {
        return runWithRelogin(new RestWork<PolicyVo>() {
            @Override
            public PolicyVo run() throws GuardianClientException {
                // Returns the policy as the server sends it back, which is a different object from
                // the argument.
                return restClient.post("/api/v1/abac/policy", policyVo, new TypeReference<PolicyVo>() {
                });
            }
        });
    }

    @Override
    public void deletePolicy(final long policyId) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // As with the access token delete, the long id forms the last path segment.
                restClient.delete("/api/v1/abac/policy/" + policyId);
                return null;
            }
        });
    }

    @Override
    public PolicyVo updatePolicy(final PolicyVo policyVo) throws GuardianClientException {
        return runWithRelogin(new RestWork<PolicyVo>() {
            @Override
            public PolicyVo run() throws GuardianClientException {
                // The policy is addressed by the id read from the same object that forms the body.
                return restClient.put("/api/v1/abac/policy/" + policyVo.getId(), policyVo, new TypeReference<PolicyVo>() {
                });
            }
        });
    }

    @Override
    public AdminRoleVo addAdminRole(final AdminRoleVo adminRoleVo) throws GuardianClientException {
        return runWithRelogin(new RestWork<AdminRoleVo>() {
            @Override
            public AdminRoleVo run() throws GuardianClientException {
                // Admin roles live under /api/v1/admin/roles, kept separate from the ordinary
                // roles path used by addRole.
                return restClient.post("/api/v1/admin/roles", adminRoleVo, new TypeReference<AdminRoleVo>() {
                });
            }
        });
    }

    @Override
    public void deleteAdminRole(final String adminRole) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.delete("/api/v1/admin/roles/" + encode(adminRole));
                return null;
            }
        });
    }

    @Override
    public AdminRoleVo updateAdminRole(final String rolename, final AdminRoleVo newRole) throws GuardianClientException {
        return runWithRelogin(new RestWork<AdminRoleVo>() {
            @Override
            public AdminRoleVo run() throws GuardianClientException {
                // The path names the role being changed by rolename, while newRole is the body, so
                // the two need not carry the same name.
                return restClient.put("/api/v1/admin/roles/" + encode(rolename), newRole, new TypeReference<AdminRoleVo>() {
                });
            }
        });
    }

    @Override
    public void assignAdminRole(final EntityRoleVo entityRoleVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Mirrors the ordinary role assign but under the admin path, so the same
                // EntityRoleVo type reaches admin roles instead.
                restClient.put("/api/v1/admin/roles/" + encode(entityRoleVo.getRoleName()) + "/assign", entityRoleVo);
                return null;
            }
        });
    }

    @Override
    public void deassignAdminRole(final EntityRoleVo entityRoleVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.put("/api/v1/admin/roles/" + encode(entityRoleVo.getRoleName()) + "/deassign", entityRoleVo);
                return null;
            }
        });
    }

    @Override
    public void grantAdminPermission(final String rolename, final PermissionVo permissionVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Grant and revoke on an admin role both send the PermissionVo as a PUT body and
                // differ only in the last segment.
                restClient.put("/api/v1/admin/roles/" + encode(rolename) + "/grant", permissionVo);
                return null;
            }
        });
    }

    @Override
    public void revokeAdminPermission(final String rolename, final PermissionVo permissionVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.put("/api/v1/admin/roles/" + encode(rolename) + "/revoke", permissionVo);
                return null;
            }
        });
    }

    @Override
    public LabelVo createLabel(final LabelVo labelVo) throws GuardianClientException {
        return runWithRelogin(new RestWork<LabelVo>() {
            @Override
            public LabelVo run() throws GuardianClientException {
                return restClient.post("/api/v1/labels", labelVo, new TypeReference<LabelVo>() {
                });
            }
        });
    }

    @Override
    public LabelVo updateLabel(final LabelVo labelVo) throws GuardianClientException {
        return runWithRelogin(new RestWork<LabelVo>() {
            @Override
            public LabelVo run() throws GuardianClientException {
                // The update targets the labels collection, so the body identifies the label,
                // whereas deleteLabel addresses it by encoded name.
                return restClient.put("/api/v1/labels", labelVo, new TypeReference<LabelVo>() {
                });
            }
        });
    }

    @Override
    public void deleteLabel(final LabelVo labelVo) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.delete("/api/v1/labels/" + encode(labelVo.getName()));
                return null;
            }
        });
    }

    @Override
    public void tagGroup(String group, String label) throws GuardianClientException {
        // The three tag wrappers build a PrincipalVo of the matching type and delegate to
        // tagPrincipal, so every tag request takes the same path.
        tagPrincipal(new PrincipalVo(PrincipalType.GROUP, group), label);
    }

    @Override
    public void tagUser(String user, String label) throws GuardianClientException {
        tagPrincipal(new PrincipalVo(PrincipalType.USER, user), label);
    }

    @Override
    public void tagRole(String role, String label) throws GuardianClientException {
        tagPrincipal(new PrincipalVo(PrincipalType.ROLE, role), label);
    }

    @Override
    public void tagPrincipal(final PrincipalVo principalVo, final String label) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Tagging and untagging both use POST on the label's path with the principal as
                // the body; only the final tag or untag segment differs.
                restClient.post("/api/v1/labels/" + encode(label) + "/tag", principalVo);
                return null;
            }
        });
    }

    @Override
    public void untagPrincipal(final PrincipalVo principalVo, final String label) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.post("/api/v1/labels/" + encode(label) + "/untag", principalVo);
                return null;
            }
        });
    }

    @Override
    public void untagUser(String user, String label) throws GuardianClientException {
        // Like the tag wrappers, these build a typed PrincipalVo and delegate to the two-argument
        // untagPrincipal.
        untagPrincipal(new PrincipalVo(PrincipalType.USER, user), label);
    }

    @Override
    public void untagGroup(String group, String label) throws GuardianClientException {
        untagPrincipal(new PrincipalVo(PrincipalType.GROUP, group), label);
    }

    @Override
    public void untagRole(String role, String label) throws GuardianClientException {
        untagPrincipal(new PrincipalVo(PrincipalType.ROLE, role), label);
    }

    /**
     * This single-argument overload removes all labels from the group with a DELETE on its labels
     * path. By contrast, untagGroup(group, label) removes one label with a POST.
     */
    @Override
    public void untagGroup(final String group) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.delete("/api/v1/groups/" + encode(group) + "/labels");
                return null;
            }
        });
    }

    @Override
    public void untagUser(final String user) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Clears every label of the user in one DELETE, with no label name involved.
                restClient.delete("/api/v1/users/" + encode(user) + "/labels");
                return null;
            }
        });
    }

    @Override
    public void untagRole(final String role) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.delete("/api/v1/roles/" + encode(role) + "/labels");
                return null;
            }
        });
    }

    @Override
    public void untagPrincipal(PrincipalVo principalVo) throws GuardianClientException {
        // Dispatches by principal type to the single-argument untag methods. A null type makes the
        // switch throw NullPointerException. Any type other than USER, GROUP or ROLE ends in
        // GuardianClientException 55008 naming principalType, and no request is sent.
        switch (principalVo.getPrincipalType()) {
            case USER:
                untagUser(principalVo.getPrincipal());
                break;
            case GROUP:
                untagGroup(principalVo.getPrincipal());
                break;
            case ROLE:
                untagRole(principalVo.getPrincipal());
                break;
            default:
                throw new GuardianClientException(55008, "principalType");
        }
    }

    @Override
    public void clearLabelPrincipals(final String label) throws GuardianClientException {
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                // Removes every principal from the label, whatever its type.
                restClient.delete("/api/v1/labels/" + encode(label) + "/principals");
                return null;
            }
        });
    }

    @Override
    public void clearLabelPrincipals(final String label, final PrincipalType principalType) throws GuardianClientException {
        QueryString qs = new QueryString();
        // name() puts the enum constant's name in the query, such as USER. A null principalType
        // throws NullPointerException here, before any request is built.
        qs.add("principalType", principalType.name());
        runWithRelogin(new RestWork<Void>() {
            @Override
            public Void run() throws GuardianClientException {
                restClient.delete("/api/v1/labels/" + encode(label) + "/principals" + qs);
                return null;
            }
        });
    }
}
