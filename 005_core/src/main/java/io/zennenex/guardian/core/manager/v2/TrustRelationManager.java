/*
 * Manages Kerberos cross-realm trust between the local realm and a remote Guardian server. Each
 * trust direction is a krbtgt principal that is stored as a system user both locally (through the
 * user DAO) and remotely (through a REST admin client built from the target's server list). After
 * the principals, each side registers the other's domain description, with server passwords
 * removed. Every add step writes locally before remotely and undoes the local write if the remote
 * one fails, while deletes go remote first. Listing rebuilds the relation types by scanning the
 * local krbtgt system users, so no separate relation table exists.
 */
package io.zennenex.guardian.core.manager.v2;

import io.zennenex.guardian.client.impl.rest.GuardianAdminRestImpl;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.DomainVo;
import io.zennenex.guardian.common.model.GuardianServerVo;
import io.zennenex.guardian.common.model.Krb5PrincipalVo;
import io.zennenex.guardian.common.model.TrustRelationVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.model.v2.UserVo;
import io.zennenex.guardian.common.util.Assert;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.aspect.authorization.RequireAdminPriv;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.core.util.JsonUtil;
import io.zennenex.guardian.core.util.RestClientUtil;
import io.zennenex.guardian.persistence.dao.iface.IDomainDao;
import io.zennenex.guardian.persistence.dao.iface.IUserDao;
import io.zennenex.guardian.persistence.dao.utils.Krb5LdapUtil;
import io.zennenex.guardian.utils.search.GenericFilterParams;
import io.zennenex.guardian.utils.search.SearchResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Trust Relationship
 **/

@Component("trustRelationManagerV2")
public class TrustRelationManager {

    private static final Logger LOG = LoggerFactory.getLogger(TrustRelationManager.class);

    // Used to generate the krbtgt principal passwords
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Read once from configuration; when true, listTrustRelations skips its readTrustRelation
     * authorization check.
     */
    private boolean allowReadEverything;

    /**
     * Broad search value used by incomingRelations; the exact incoming pattern is applied
     * afterwards with a regex.
     */
    private static final String KRBTGT = "krbtgt";

    /**
     * Local Kerberos realm, fixed at construction. Every principal name built here uses it on one
     * side, and operations reject a target with this same realm.
     */
    private final String realm;

    /**
     * Description of this server. It is the source domain in every listed relation and replaces an
     * unsuitable source domain in addDomain.
     */
    private final DomainVo localDomain;

    private IDomainDao domainDao;
    private IUserDao   userDao;

    /**
     * Builds localDomain from the host name, the server.port property (default 8080) and
     * server.ssl.enabled (default false).
     */
    public TrustRelationManager(Environment env, IDomainDao domainDao, IUserDao userDao) {
        this.domainDao = domainDao;
        this.userDao = userDao;
        realm = Krb5LdapUtil.getKerberosRealm();
        allowReadEverything = env.getProperty(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
                boolean.class, GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);

        int port = env.getProperty("server.port", Integer.class, 8080);
        boolean tlsEnabled = env.getProperty("server.ssl.enabled", Boolean.class, false);
        String serverAddr;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            serverAddr = localhost.getHostName();
        } catch (UnknownHostException e) {
            // A failed host lookup does not fail construction; the remote side is then told the
            // address 0.0.0.0.
            serverAddr = "0.0.0.0";
        }
        GuardianServerVo server = new GuardianServerVo();
        server.setServerAddr(serverAddr);
        server.setServerPort(port);
        server.setTlsEnabled(tlsEnabled);
        // The local domain holds exactly one server entry, this process.
        localDomain = new DomainVo(Collections.singletonList(server), realm, Krb5LdapUtil.getLdapSuffix());
    }

    // Access-related Guardian mechanisms //

    public DomainVo getLocalDomain() {
        return localDomain;
    }

    /**
     * Add a trust relation to the target domain: the krbtgt principals required by the
     * relation type are added locally and remotely, then the domains are registered on both sides.
     * A failure while registering the domains is only logged.
     */
    public void addTrustRelation(SessionVo sessionVo, TrustRelationVo trustRelationVo)
            throws GuardianException {
        Assert.assertLegal(trustRelationVo);
        DomainVo source = trustRelationVo.getSourceDomain();
        DomainVo target = trustRelationVo.getTargetDomain();
        TrustRelationVo.TrustRelationType type = trustRelationVo.getType();
        List<GuardianServerVo> servers = target.getServers();
        String remoteRealm = target.getRealm();
        // Rejected because krbtgt/REALM@REALM is the realm's own ticket-granting principal, not a
        // trust principal.
        if (remoteRealm.equals(realm)) {
            throw new GuardianException(62000,
                    new String[]{"Trust relation can't be established between identical realms"});
        }

        Krb5PrincipalVo outgoing = new Krb5PrincipalVo();
        outgoing.setPrincipal("krbtgt/" + realm + "@" + remoteRealm);
        // 30 random letters and digits. The same object, and so the same password, goes to both
        // the local and the remote store, which a cross-realm key needs to match.
        outgoing.setPassword(RandomStringUtils.random(30, 0, 0, true, true, null, SECURE_RANDOM));
        outgoing.setRealm(remoteRealm);
        Krb5PrincipalVo incoming = new Krb5PrincipalVo();
        incoming.setPrincipal("krbtgt/" + remoteRealm + "@" + realm);
        incoming.setPassword(RandomStringUtils.random(30, 0, 0, true, true, null, SECURE_RANDOM));
        incoming.setRealm(realm);

        // Principals are added before domains, so a failure here throws before any domain is
        // registered.
        addKrbtgtPrinc(sessionVo, type, servers, incoming, outgoing);
        try {
            // Catching here means the principals stay in place even when domain registration
            // fails, and the call still returns normally.
            addDomain(sessionVo, source, target);
        } catch (GuardianException e) {
            LOG.warn("Failed to add domain {} when adding trust relation", remoteRealm, e);
        }
    }


    /**
     * Delete a trust relation to the target domain: the krbtgt principals of the relation type
     * are deleted remotely and locally. Afterwards the target domain is removed if no trust
     * is left in either direction, otherwise it is registered again.
     * A failure while handling the domains is only logged.
     */
    public void deleteTrustRelation(SessionVo sessionVo, TrustRelationVo trustRelationVo)
            throws GuardianException {
        Assert.assertLegal(trustRelationVo);
        DomainVo source = trustRelationVo.getSourceDomain();
        DomainVo target = trustRelationVo.getTargetDomain();
        TrustRelationVo.TrustRelationType type = trustRelationVo.getType();
        List<GuardianServerVo> servers = target.getServers();
        String remoteRealm = target.getRealm();
        if (remoteRealm.equals(realm)) {
            throw new GuardianException(62001,
                    new String[]{"Target realm must not be identical to local realm"});
        }

        // Only names are needed for deletion; no password is involved.
        String outgoing = "krbtgt/" + realm + "@" + remoteRealm;
        String incoming = "krbtgt/" + remoteRealm + "@" + realm;

        // Principals are removed first, so the lookups see only what is left. Deleting OUTGOING
        // from a TWO_WAY trust leaves the incoming principal, and the domain is registered again
        // rather than deleted.
        delKrbtgtPrinc(sessionVo, type, servers, incoming, outgoing);
        try {
            // Both lookups run after the deletes. A domain is dropped only when neither
            // direction's principal still exists locally.
            if (userDao.getUser(incoming) == null && userDao.getUser(outgoing) == null) {
                delDomain(sessionVo, target);
            } else {
                addDomain(sessionVo, source, target);
            }
        } catch (GuardianException e) {
            LOG.warn("Failed to delete target domain {} when deleting trust relation", remoteRealm, e);
        }
    }


    @SelfDefinedAuth
    public List<TrustRelationVo> listTrustRelations(SessionVo sessionVo) throws GuardianException {
        if (! allowReadEverything) {
            // Throws when the session lacks the readTrustRelation right, so nothing is read.
            AuthUtil.assertAuthorized(sessionVo, "readTrustRelation");
        }
        List<TrustRelationVo> result = new ArrayList<>();

        // Each list holds remote realm names. Outgoing realms come from krbtgt/LOCAL@X and
        // incoming realms from krbtgt/X@LOCAL.
        List<String> outgoings = outgoingRelations();
        List<String> incomings = incomingRelations();
        // Splits the realms into three disjoint groups. Example: outgoing [B, C] and incoming [C,
        // D] give twoWays [C], outgoings [B] and incomings [D].
        List<String> twoWays = new ArrayList<>(incomings);
        twoWays.retainAll(outgoings);
        outgoings.removeAll(twoWays);
        incomings.removeAll(twoWays);
        for (String outgoing : outgoings) {
            // When no domain is stored for the realm, a bare DomainVo built from the realm name is
            // used, so every principal still yields a relation.
            DomainVo target = getDomainLocal(outgoing);
            TrustRelationVo outgoingRelation = new TrustRelationVo(
                    localDomain,
                    target == null ? new DomainVo(outgoing) : target,
                    TrustRelationVo.TrustRelationType.OUTGOING
            );
            result.add(outgoingRelation);
        }
        for (String incoming : incomings) {
            DomainVo target = getDomainLocal(incoming);
            TrustRelationVo incomingRelation = new TrustRelationVo(
                    localDomain,
                    target == null ? new DomainVo(incoming) : target,
                    TrustRelationVo.TrustRelationType.INCOMING
            );
            result.add(incomingRelation);
        }
        for (String twoWay : twoWays) {
            DomainVo target = getDomainLocal(twoWay);
            TrustRelationVo twoWayRelation = new TrustRelationVo(
                    localDomain,
                    target == null ? new DomainVo(twoWay) : target,
                    TrustRelationVo.TrustRelationType.TWO_WAY
            );
            result.add(twoWayRelation);
        }
        return result;
    }


    // User-related Guardian mechanisms //


    /**
     * Add a krbtgt principal of the local realm as a system user.
     * The principal must belong to the given realm and involve the local realm.
     */
    @RequireAdminPriv("addTrustRelation")
    public void addKrbtgtPrincLocal(SessionVo sessionVo, Krb5PrincipalVo krb5PrincipalVo)
            throws GuardianException {
        Assert.assertLegal(krb5PrincipalVo);
        String krbtgtPrinc = krb5PrincipalVo.getPrincipal();
        String krbtgtPassword = krb5PrincipalVo.getPassword();
        String actualRealm = krb5PrincipalVo.getRealm();
        if (!krbtgtPrinc.matches("^krbtgt/.*@" + actualRealm + "$")
                || ! (krbtgtPrinc.matches("^krbtgt/.*@" + realm + "$")
                || krbtgtPrinc.matches("^krbtgt/" + realm + "@.*$"))) {
            throw new GuardianException(62002, new String[]{krbtgtPrinc + " is illegal"});
        }
        // The username is the principal itself, and the system flag lets the system-user searches
        // used by listing find it.
        UserVo krbtgtUser = new UserVo(krbtgtPrinc, krbtgtPassword);
        krbtgtUser.setKrb5Principal(krbtgtPrinc);
        krbtgtUser.setSystem(true);

        try {
            userDao.addUser(krbtgtUser);
        } catch (GuardianException e) {
            // Return code 51015 is logged as an already existing principal. Both branches rethrow
            // with code 62002 and differ only in what they log.
            if (e.getReturnCode() == 51015) {
                LOG.error("Principal {} already exists, please delete it first", krbtgtPrinc);
                throw new GuardianException(62002, e, new String[]{krbtgtPrinc});
            }
            LOG.error("Exception occurred when adding principal {} to local realm", krbtgtPrinc, e);
            throw new GuardianException(62002, e, new String[]{krbtgtPrinc});
        }
    }

    /**
     * Delete a krbtgt principal from the local realm.
     * Deleting a non-existent principal is only logged.
     */
    @RequireAdminPriv("deleteTrustRelation")
    public void delKrbtgtPrincLocal(SessionVo sessionVo, String krbtgtPrinc)
            throws GuardianException {
        // An empty name throws 55006 before the DAO is called.
        if (StringUtils.isEmpty(krbtgtPrinc)) {
            throw new GuardianException(55006, new String[]{"krbtgtPrincipal"});
        }
        try {
            userDao.deleteUser(krbtgtPrinc);
        } catch (GuardianException e) {
            // Return code 1005 is logged as a missing principal and swallowed, so deleting an
            // already absent principal, as in a rollback, does not fail.
            if (e.getReturnCode() == 1005) {
                LOG.warn("Delete a non-existent principal {}", krbtgtPrinc);
            } else {
                LOG.error("Exception occurred when deleting principal {} from local realm", krbtgtPrinc, e);
                throw new GuardianException(62003, e, new String[]{krbtgtPrinc});
            }
        }
    }

    /**
     * Maps the relation type to principals: OUTGOING adds only krbtgt/LOCAL@REMOTE, INCOMING only
     * krbtgt/REMOTE@LOCAL, and TWO_WAY adds both, outgoing first.
     */
    private void addKrbtgtPrinc(
            SessionVo sessionVo,
            TrustRelationVo.TrustRelationType type,
            List<GuardianServerVo> servers,
            Krb5PrincipalVo incoming,
            Krb5PrincipalVo outgoing) throws GuardianException {
        switch (type) {
            case TWO_WAY:
                // Only the first call carries the caller's session; the second passes null. If the
                // incoming add fails, the outgoing principal added just before is removed again
                // from both sides.
                addKrbtgtPrinc(sessionVo, servers, outgoing);
                try {
                    addKrbtgtPrinc(null, servers, incoming);
                } catch (Exception e) {
                    LOG.error("Failed to add principal {}. Try to rollback {}", incoming.getPrincipal(), outgoing.getPrincipal());
                    try {
                        delKrbtgtPrincLocal(null, outgoing.getPrincipal());
                        // Local removal comes first. A failure of either removal is attached to
                        // the original error as suppressed instead of replacing it.
                        delKrbtgtPrincRemote(servers, outgoing.getPrincipal());
                    } catch (GuardianException de) {
                        e.addSuppressed(de);
                    }
                    // The original failure of the incoming add is rethrown, so the caller sees why
                    // the trust was not created.
                    throw e;
                }
                break;
            case OUTGOING:
                addKrbtgtPrinc(sessionVo, servers, outgoing);
                break;
            case INCOMING:
                addKrbtgtPrinc(sessionVo, servers, incoming);
                break;
            default:
                LOG.error("Illegal TrustRelationType {}", type);
                // Uses the same code 62000 as the identical-realm check in addTrustRelation.
                throw new GuardianException(62000,
                        new String[]{String.format("Illegal TrustRelationType %s", type)});
        }
    }

    /**
     * Same mapping as the add dispatch, but TWO_WAY has no rollback: if removing the incoming
     * principal fails, the outgoing one stays deleted.
     */
    private void delKrbtgtPrinc(SessionVo sessionVo, TrustRelationVo.TrustRelationType type, List<GuardianServerVo> servers, String incoming, String outgoing) throws GuardianException {
        switch (type) {
            case TWO_WAY:
                delKrbtgtPrinc(sessionVo, servers, outgoing);
                delKrbtgtPrinc(null, servers, incoming);
                break;
            case OUTGOING:
                delKrbtgtPrinc(sessionVo, servers, outgoing);
                break;
            case INCOMING:
                delKrbtgtPrinc(sessionVo, servers, incoming);
                break;
            default:
                LOG.error("Illegal TrustRelationType {}", type);
                // Uses the same code 62001 as the identical-realm check in deleteTrustRelation.
                throw new GuardianException(62001,
                        new String[]{String.format("Illegal TrustRelationType %s", type)});
        }
    }

    private void addKrbtgtPrincRemote(List<GuardianServerVo> servers, Krb5PrincipalVo krb5Principal) throws GuardianException {
        // When no client can be built from the server list, the add is skipped with a warning and
        // no exception, so the principal then exists only locally.
        GuardianAdminRestImpl client = RestClientUtil.createRestAdmin(servers);
        if (client != null) {
            try {
                client.addKrbtgtPrinc(krb5Principal);
            } catch (GuardianClientException e) {
                // A connection failure gets its own message naming the servers; any other client
                // failure names the principal. Both use code 62002.
                if (e.getCause() instanceof HttpHostConnectException) {
                    throw new GuardianException(
                            62002, e,
                            new String[]{String.format("Failed to connect to remote guardian server [%s]",
                                    StringUtils.asString(servers))});
                }
                throw new GuardianException(
                        62002, e,
                        new String[]{String.format("Failed to add [%s] to remote guardian server [%s]",
                                krb5Principal.getPrincipal(), StringUtils.asString(servers))});
            }
        } else {
            LOG.warn("Skip add krbtgt principal {} to remote realm due to null GuardianAdminRestImpl",
                    krb5Principal.getPrincipal());
        }
    }

    private void delKrbtgtPrincRemote(List<GuardianServerVo> servers, String principal) throws GuardianException {
        // Mirrors addKrbtgtPrincRemote: a missing client only logs, and failures are wrapped with
        // code 62003, with a separate message for connection errors.
        GuardianAdminRestImpl client = RestClientUtil.createRestAdmin(servers);
        if (client != null) {
            try {
                client.delKrbtgtPrinc(principal);
            } catch (GuardianClientException e) {
                if (e.getCause() instanceof HttpHostConnectException) {
                    throw new GuardianException(
                            62003, e,
                            new String[]{String.format("Failed to connect to remote guardian server [%s]",
                                    StringUtils.asString(servers))});
                }
                throw new GuardianException(
                        62003, e,
                        new String[]{String.format("Failed to delete [%s] from remote guardian server [%s]",
                                principal, StringUtils.asString(servers))});
            }
        } else {
            LOG.warn("Skip delete krbtgt principal {} from remote realm due to null GuardianAdminRestImpl", principal);
        }
    }

    /**
     * Local first, then remote. If the remote add fails, the local copy is deleted with a null
     * session and the original exception is rethrown, so neither side keeps a half-added
     * principal.
     */
    private void addKrbtgtPrinc(SessionVo sessionVo, List<GuardianServerVo> servers, Krb5PrincipalVo krbtgtPrinc) throws GuardianException {
        addKrbtgtPrincLocal(sessionVo, krbtgtPrinc);
        LOG.info("Principal {} added to local realm", krbtgtPrinc.getPrincipal());
        try {
            addKrbtgtPrincRemote(servers, krbtgtPrinc);
            LOG.info("Principal {} added to remote realm", krbtgtPrinc.getPrincipal());
        } catch (Exception e) {
            LOG.error("Failed to add principal {} to remote realm. Try to rollback", krbtgtPrinc.getPrincipal());
            delKrbtgtPrincLocal(null, krbtgtPrinc.getPrincipal());
            throw e;
        }
    }

    /**
     * The deleteTrustRelation check runs before either store is touched. Deletion is remote first,
     * so a remote failure leaves the local principal in place.
     */
    private void delKrbtgtPrinc(SessionVo sessionVo, List<GuardianServerVo> servers, String krbtgtPrinc) throws GuardianException {
        AuthUtil.assertAuthorized(sessionVo, "deleteTrustRelation");
        delKrbtgtPrincRemote(servers, krbtgtPrinc);
        LOG.info("Principal {} deleted from remote realm", krbtgtPrinc);
        delKrbtgtPrincLocal(null, krbtgtPrinc);
        LOG.info("Principal {} deleted from local realm", krbtgtPrinc);
    }


    // Domain-related Guardian mechanisms //


    @RequireAdminPriv("addDomain")
    public void addDomainLocal(SessionVo sessionVo, DomainVo domainVo) throws GuardianException {
        // A null domain or an empty realm is ignored silently rather than rejected.
        if (domainVo == null || StringUtils.isEmpty(domainVo.getRealm())) {
            return;
        }
        // Domains are keyed by realm, and the stored JSON comes from the copy with server
        // passwords set to null.
        DomainVo maskDomain = maskPassword(domainVo);
        domainDao.addDomain(domainVo.getRealm(), JsonUtil.objectToJsonString(maskDomain));
    }

    @RequireAdminPriv("deleteDomain")
    public void delDomainLocal(SessionVo sessionVo, String realm) throws GuardianException {
        // This parameter shadows the realm field: it is the realm whose domain entry is removed,
        // not the local realm.
        domainDao.deleteDomain(realm);
    }

    @RequireAdminPriv("updateDomain")
    public void updateDomainLocal(SessionVo sessionVo, DomainVo domainVo) throws GuardianException {
        // Same guard and masking as addDomainLocal, applied to an update of an existing entry.
        if (domainVo == null || StringUtils.isEmpty(domainVo.getRealm())) {
            return;
        }
        DomainVo maskDomain = maskPassword(domainVo);
        domainDao.updateDomain(domainVo.getRealm(), JsonUtil.objectToJsonString(maskDomain));
    }

    DomainVo getDomainLocal(String realm) throws GuardianException {
        // Returns null when the DAO gives an empty or null string, which callers such as
        // listTrustRelations treat as no registered domain.
        String domainStr = domainDao.getDomain(realm);
        if (StringUtils.isNotEmpty(domainStr)) {
            return JsonUtil.jsonStringToObject(domainStr, DomainVo.class);
        } else {
            return null;
        }
    }

    private void addDomainRemote(List<GuardianServerVo> servers, DomainVo domainVo) throws GuardianException {
        // Unlike the principal helpers, errors from the client are not wrapped here, and a missing
        // client only logs a warning.
        GuardianAdminRestImpl client = RestClientUtil.createRestAdmin(servers);
        if (client != null) {
            client.addDomain(domainVo);
        } else {
            LOG.warn("Skip add domain to remote realm {} due to null GuardianAdminRestImpl", domainVo.getRealm());
        }
    }

    private void delDomainRemote(List<GuardianServerVo> servers, String realm) throws GuardianException {
        GuardianAdminRestImpl client = RestClientUtil.createRestAdmin(servers);
        if (client != null) {
            client.delDomain(realm);
        } else {
            LOG.warn("Skip delete domain {} from remote realm due to null GuardianAdminRestImpl", realm);
        }
    }

    private void addDomain(SessionVo sessionVo, DomainVo sourceDomain, DomainVo targetDomain) throws GuardianException {
        // The target is registered locally first, so a remote failure below can be undone by
        // deleting that one entry.
        addDomainLocal(sessionVo, targetDomain);
        LOG.info("Domain {} added to local realm: {}", targetDomain, realm);
        // The caller's source is replaced by localDomain when it is null, names another realm, or
        // has no servers. This ensures the remote side always gets a reachable description of this
        // realm.
        if (sourceDomain == null || ! realm.equals(sourceDomain.getRealm())
                || sourceDomain.getServers() == null || sourceDomain.getServers().isEmpty()) {
            sourceDomain = localDomain;
        }
        try {
            addDomainRemote(targetDomain.getServers(), sourceDomain);
            LOG.info("Local domain {} added to remote realm: {}", sourceDomain, targetDomain.getRealm());
        } catch (GuardianException e) {
            LOG.error("Failed to add local domain to remote realm: {}. Try to rollback", targetDomain.getRealm());
            // The rollback removes only the local target entry, and the remote failure is
            // rethrown.
            delDomainLocal(null, targetDomain.getRealm());
            throw e;
        }
    }

    private void delDomain(SessionVo sessionVo, DomainVo targetDomain) throws GuardianException {
        // Checked before either side is touched, since this path is reached from
        // deleteTrustRelation and not only through the annotated methods.
        AuthUtil.assertAuthorized(sessionVo, "deleteDomain");
        // On the target's servers this removes the entry for the local realm, the one addDomain
        // placed there. Then the target's own entry is removed locally.
        delDomainRemote(targetDomain.getServers(), realm);
        LOG.info("Local domain deleted from remote realm: {}", targetDomain.getRealm());
        delDomainLocal(null, targetDomain.getRealm());
        LOG.info("Domain {} deleted from local realm", targetDomain);
    }

    /**
     * Get realms to which we are able to access, i.e. principals : krbtgt/localRealm@actualRealm
     * Retrieve these principals from the system users.
     */
    private List<String> outgoingRelations() throws GuardianException {
        List<String> result = new ArrayList<>();

        SearchResult<UserVo> krbtgtResult = userDao.searchSystemUsers(new GenericFilterParams.Builder()
                .searchValue("krbtgt/" + realm + "@")
                .build());
        if (krbtgtResult != null && krbtgtResult.getBody() != null) {
            List<UserVo> krbtgtUsers = krbtgtResult.getBody();
            krbtgtUsers.forEach(userVo -> {
                result.add(userVo.getUsername().split("@")[1]);
            });
            // Drops the local realm itself if krbtgt/LOCAL@LOCAL was returned. List.remove removes
            // only its first occurrence.
            result.remove(realm);
        }
        return result;
    }

    private List<String> incomingRelations() throws GuardianException {
        List<String> result = new ArrayList<>();

        SearchResult<UserVo> krbtgtResult = userDao.searchSystemUsers(new GenericFilterParams.Builder()
                .searchValue(KRBTGT)
                .build());
        if (krbtgtResult != null && krbtgtResult.getBody() != null) {
            List<UserVo> krbtgtUsers = krbtgtResult.getBody();
            krbtgtUsers.forEach(userVo -> {
                if (userVo.getUsername().matches("krbtgt/.*@" + realm)) {
                    result.add(userVo.getUsername().split("@")[0].split("/")[1]);
                }
            });
            // As in outgoingRelations, the local realm's own ticket-granting principal is
            // excluded.
            result.remove(realm);
        }
        return result;
    }

    private static DomainVo maskPassword(DomainVo domainVo) {
        // The password nulling is applied to the servers of this copy, and the copy is what gets
        // serialized and stored.
        DomainVo maskDomain = new DomainVo(domainVo);
        List<GuardianServerVo> servers = maskDomain.getServers();
        if (servers != null) {
            for (GuardianServerVo server: servers) {
                server.setPassword(null);
            }
        }
        return maskDomain;
    }

    /**
     * True when a principal for either direction exists for the remote realm.
     */
    private boolean isTrusted(String remoteRealm) {
        return isIncomingTrusted(remoteRealm) || isOutgoingTrusted(remoteRealm);
    }

    /**
     * Is my realm trust target realm:
     * If there is a local principal krbtgt/myRealm@remoteRealm
     */
    boolean isOutgoingTrusted(String remoteRealm) {
        // The local realm never counts as trusting itself, even though krbtgt/LOCAL@LOCAL may
        // exist.
        if (realm.equals(remoteRealm)) {
            return false;
        }
        String outgoingPrinc = "krbtgt/" + realm + "@" + remoteRealm;
        return existsPrincipal(outgoingPrinc);
    }

    /**
     * Is target realm trust my realm:
     * If there is a local principal krbtgt/remoteRealm@myRealm
     */
    private boolean isIncomingTrusted(String remoteRealm) {
        if (realm.equals(remoteRealm)) {
            return false;
        }
        String incomingPrinc = "krbtgt/" + remoteRealm + "@" + realm;
        return existsPrincipal(incomingPrinc);
    }

    private boolean existsPrincipal(String principal) {
        // An empty name returns false without a DAO lookup.
        if (StringUtils.isEmpty(principal)) {
            return false;
        }
        UserVo krbtgtUser = null;
        try {
            // A lookup error is logged and counts as "absent".
            krbtgtUser = userDao.getUser(principal);
        } catch (GuardianException e) {
            LOG.error("Failed to get principal {}", principal, e);
        }
        return krbtgtUser != null;
    }

}
