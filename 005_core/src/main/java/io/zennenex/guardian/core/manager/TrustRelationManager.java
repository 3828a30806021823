package io.zennenex.guardian.core.manager;

import io.zennenex.guardian.client.impl.rest.RestAdminImpl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.DomainVo;
import io.zennenex.guardian.common.model.GuardianServerVo;
import io.zennenex.guardian.common.model.Krb5PrincipalVo;
import io.zennenex.guardian.common.model.TrustRelationVo;
import io.zennenex.guardian.common.model.TrustRelationVo.TrustRelationType;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.util.AuthUtil;
import io.zennenex.guardian.core.util.JsonUtil;
import io.zennenex.guardian.core.util.KadminUtil;
import io.zennenex.guardian.core.util.RestClientUtil;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IDomainDao;
import io.zennenex.guardian.utils.Kadmin;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.directory.api.ldap.model.exception.LdapNoSuchObjectException;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.util.Config;
import org.apache.http.conn.HttpHostConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Kerberos trust between the local realm and remote realms through krbtgt principals,
 * created locally through kadmin and remotely through a guardian server's REST admin API. Trusted
 * domains are kept in the domain DAO.
 */
@Deprecated
public class TrustRelationManager {

    private static final Logger LOG = LoggerFactory.getLogger(TrustRelationManager.class);

    // Source of randomness for krbtgt passwords
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private static final String KRBTGT = "krbtgt";

    /**
     * Operation names checked against Fortress permissions and reported in 403 errors.
     */
    private static final String ADD = "addTrustRelation";
    private static final String DELETE = "deleteTrustRelation";
    private static final String READ = "readTrustRelation";

    // DAO of trusted domains, maybe null
    private IDomainDao domainDao = null;

    // Local domain info
    private String realm;
    /**
     * Used only for listing principals. Per-call Kadmin instances handle adds and deletes.
     */
    private Kadmin kadminLocal;
    private DomainVo localDomain;

    // Whether allow using the client to read everything
    private boolean allowReadEverything;

    private TrustRelationManager() {
        // A DAO failure is logged, not thrown, leaving domainDao null. Every domain-store method
        // then quietly does nothing.
        try {
            domainDao = GuardianDaoFactory.getDomainDao();
        } catch (GuardianException e) {
            LOG.warn("Failed to initialize IDomainDao", e);
        }
        Config config = Config.getInstance();
        config.loadRemoteConfig();
        realm = config.getProperty("krb5.realm");
        kadminLocal = KadminUtil.createKadminLocal();

        GuardianConfiguration conf = new GuardianConfiguration();
        allowReadEverything = conf.getBoolean(GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.varname,
                GuardianVars.GUARDIAN_ALLOW_READ_EVERYTHING.defaultBoolVal);
        int port = conf.getInt(GuardianVars.GUARDIAN_SERVER_BIND_PORT.varname,
                GuardianVars.GUARDIAN_SERVER_BIND_PORT.defaultIntVal);
        boolean tlsEnabled = conf.getBoolean(GuardianVars.GUARDIAN_SERVER_TLS_ENABLED.varname,
                GuardianVars.GUARDIAN_SERVER_TLS_ENABLED.defaultBoolVal);
        String serverAddr;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            serverAddr = localhost.getHostName();
        } catch (UnknownHostException e) {
            // If the host name cannot be resolved, the local domain advertises 0.0.0.0.
            serverAddr = "0.0.0.0";
        }
        GuardianServerVo server = new GuardianServerVo();
        server.setServerAddr(serverAddr);
        server.setServerPort(port);
        server.setTlsEnabled(tlsEnabled);
        // The local domain has exactly one server, this host with the configured port and TLS
        // flag. The suffix defaults to empty.
        localDomain = new DomainVo(Collections.singletonList(server), realm, config.getProperty("suffix", ""));
    }

    /**
     * The instance is created eagerly at class load, so the constructor's remote config load and
     * kadmin creation run the first time this class is touched.
     */
    private static TrustRelationManager instance = new TrustRelationManager();

    public static TrustRelationManager getInstance() {
        return instance;
    }

    /**
     * Get localDomain
     *
     * @return DomainVo localDomain
     */
    public DomainVo getLocalDomain() {
        return localDomain;
    }

    /**
     * Step1: Add krbtgt Principal to both sides
     * Step2: Make the target domain know the local domain
     */
    public void addTrustRelation(Session session, TrustRelationVo trustRelationVo) throws GuardianException {
        // Check parameters
        String illegalField = illegalField(trustRelationVo);
        if (illegalField != null) {
            throw new GuardianException(55008, new String[]{illegalField});
        }

        // Extract info from trustRelationVo
        DomainVo source = trustRelationVo.getSourceDomain();
        DomainVo target = trustRelationVo.getTargetDomain();
        TrustRelationType type = trustRelationVo.getType();
        List<GuardianServerVo> servers = target.getServers();
        String remoteRealm = target.getRealm();

        // Check 2 realms are different
        if (remoteRealm.equals(realm)) {
            throw new GuardianException(62000,
                    new String[]{"Trust relation can't be established between identical realms"});
        }

        // Create krbtgt principals
        Krb5PrincipalVo outgoing = new Krb5PrincipalVo();
        // The local principal's realm is the remote one, so it is created under the remote realm.
        outgoing.setPrincipal("krbtgt/" + realm + "@" + remoteRealm); // krbtgt/localRealm@trustedRealm
        // One 30-character password of letters and digits is made per principal. It is set on both
        // realms, so it must not be regenerated between the local and remote add.
        outgoing.setPassword(RandomStringUtils.random(30, 0, 0, true, true, null, SECURE_RANDOM));
        outgoing.setRealm(remoteRealm);
        Krb5PrincipalVo incoming = new Krb5PrincipalVo();
        incoming.setPrincipal("krbtgt/" + remoteRealm + "@" + realm); // krbtgt/trustedRealm@localRealm
        incoming.setPassword(RandomStringUtils.random(30, 0, 0, true, true, null, SECURE_RANDOM));
        incoming.setRealm(realm);

        // Add trust relation according to the type
        switch (type) {
            // TWO_WAY adds outgoing before incoming. If incoming fails, the outgoing principal
            // already added is removed again from both sides.
            case TWO_WAY:
                addKrbtgtPrinc(session, servers, outgoing);
                try {
                    addKrbtgtPrinc(session, servers, incoming);
                } catch (GuardianException e) {
                    LOG.error("Failed to add principal {}. Try to rollback {}", incoming.getPrincipal(), outgoing.getPrincipal());
                    try {
                        delKrbtgtPrinc(session, servers, outgoing.getPrincipal());
                    } catch (GuardianException de) {
                        e.addSuppressed(de);
                    }
                    throw e;
                }
                break;
            case OUTGOING:
                addKrbtgtPrinc(session, servers, outgoing);
                break;
            case INCOMING:
                addKrbtgtPrinc(session, servers, incoming);
                break;
            default:
                LOG.error("Illegal TrustRelationType {}", type);
                throw new GuardianException(62000, new String[]{String.format("Illegal TrustRelationType %s", type)});
        }

        // Domain registration failures are only logged. The krbtgt principals already created
        // stay, and the call still succeeds.
        try {
            addDomain(session, source, target);
        } catch (GuardianException e) {
            LOG.warn("Failed to add domain {} when adding trust relation", remoteRealm, e);
        }
    }

    /**
     * Step1: Delete the krbtgt Principal on both sides when deleting the trust relationship
     * Step2: When the remote realm is no longer trusted, the domains are deleted on both sides,
     * otherwise the local domain is sent to the remote realm again
     */
    public void delTrustRelation(Session session, TrustRelationVo trustRelationVo) throws GuardianException {
        // Check parameters
        String illegalField = illegalField(trustRelationVo);
        if (illegalField != null) {
            throw new GuardianException(55008, new String[]{illegalField});
        }

        // Extract info from trustRelationVo
        DomainVo source = trustRelationVo.getSourceDomain();
        DomainVo target = trustRelationVo.getTargetDomain();
        TrustRelationType type = trustRelationVo.getType();
        // No server or realm of the source domain is used for the principal deletes; only the
        // target's servers are contacted.
        List<GuardianServerVo> servers = target.getServers();
        String remoteRealm = target.getRealm();

        // Check 2 realms are different
        if (remoteRealm.equals(realm)) {
            throw new GuardianException(62001, new String[]{"Target realm must not be identical to local realm"});
        }

        // Create krbtgt principals
        String outgoing = "krbtgt/" + realm + "@" + remoteRealm; // krbtgt/localRealm@trustedRealm
        String incoming = "krbtgt/" + remoteRealm + "@" + realm; // krbtgt/trustedRealm@localRealm

        // Delete trust relation according to the type
        switch (type) {
            case TWO_WAY:
                delKrbtgtPrinc(session, servers, outgoing);
                delKrbtgtPrinc(session, servers, incoming);
                break;
            case OUTGOING:
                delKrbtgtPrinc(session, servers, outgoing);
                break;
            case INCOMING:
                delKrbtgtPrinc(session, servers, incoming);
                break;
            default:
                LOG.error("Illegal TrustRelationType {}", type);
                throw new GuardianException(62001, new String[]{String.format("Illegal TrustRelationType %s", type)});
        }

        try {
            // This runs after the principals are deleted, so it sees what is left. If the other
            // direction still exists, the domain is kept and the source is sent to the remote side
            // again. A kadmin listing failure keeps the domain as it is.
            List<String> principals = KadminUtil.createKadminLocal().listPrincipals();
            if (principals == null || !(principals.contains(incoming) || principals.contains(outgoing))) {
                // When target is not trusted, delete it
                delDomain(session, target);
            } else {
                // When target is trusted, update source
                addDomain(session, source, target);
            }
        } catch (Exception e) {
            LOG.warn("Failed to delete target domain {} when deleting trust relation", remoteRealm, e);
        }
    }

    /**
     * List incoming, outgoing and two-way trust relation
     *
     * @param session Session that must be authenticated
     * @return List of TrustRelationVo indicating trust relation between local realm and remote realm
     * @throws GuardianException when Fortress related operations fail
     */
    public List<TrustRelationVo> listTrustRelations(Session session) throws GuardianException {
        // When allowReadEverything is set, no permission check is made for listing.
        if (!allowReadEverything && !AuthUtil.checkPermission(session,
                "org.apache.directory.fortress.core.impl.ReviewMgrImpl", READ)) {
            throw new GuardianException(403, new String[]{READ});
        }
        List<TrustRelationVo> result = new ArrayList<>();
        List<String> outgoings = outgoingRelations();
        List<String> incomings = incomingRelations();
        List<String> twoWays = new ArrayList<>();
        // Calculate twoWay, incomings, outgoings
        twoWays.addAll(incomings);
        // twoWays becomes the intersection, which is then taken out of both lists. With outgoing
        // [A, B] and incoming [B, C], the result is twoWay [B], outgoing [A] and incoming [C], so
        // every realm is reported once.
        twoWays.retainAll(outgoings);
        outgoings.removeAll(twoWays);
        incomings.removeAll(twoWays);

        for (String outgoing : outgoings) {
            DomainVo target = getDomainLocal(outgoing);
            TrustRelationVo outgoingRelation = new TrustRelationVo(localDomain,
                    (target == null) ? new DomainVo(outgoing) : target, TrustRelationType.OUTGOING);
            result.add(outgoingRelation);
        }
        for (String incoming : incomings) {
            DomainVo target = getDomainLocal(incoming);
            TrustRelationVo incomingRelation = new TrustRelationVo(localDomain,
                    (target == null) ? new DomainVo(incoming) : target, TrustRelationType.INCOMING);
            result.add(incomingRelation);
        }
        for (String twoWay : twoWays) {
            DomainVo target = getDomainLocal(twoWay);
            TrustRelationVo twoWayRelation = new TrustRelationVo(localDomain,
                    (target == null) ? new DomainVo(twoWay) : target, TrustRelationType.TWO_WAY);
            result.add(twoWayRelation);
        }
        return result;
    }

    /**
     * Add krbtgt principal to local realm
     */
    public synchronized void addKrbtgtPrincLocal(Session session, Krb5PrincipalVo krb5PrincipalVo)
            throws GuardianException {
        if (!AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", ADD)) {
            throw new GuardianException(403, new String[]{ADD});
        }
        if (krb5PrincipalVo == null) {
            throw new GuardianException(55005, new String[]{Krb5PrincipalVo.class.getSimpleName()});
        }
        String krbtgtPrinc = krb5PrincipalVo.getPrincipal();
        String krbtgtPassword = krb5PrincipalVo.getPassword();
        String actualRealm = krb5PrincipalVo.getRealm();
        if (StringUtils.isEmpty(krbtgtPrinc) || StringUtils.isEmpty(krbtgtPassword)
                || StringUtils.isEmpty(actualRealm)) {
            throw new GuardianException(55006, new String[]{Krb5PrincipalVo.class.getSimpleName()});
        }
        // Prevent adding illegal principal
        if (!krbtgtPrinc.matches("^krbtgt/.*@" + actualRealm + "$")
                || (!krbtgtPrinc.matches("^krbtgt/.*@" + realm + "$")
                && !krbtgtPrinc.matches("^krbtgt/" + realm + "@.*$"))) {
            throw new GuardianException(62002, new String[]{krbtgtPrinc + " is illegal"});
        }

        // A new Kadmin is used per call, so setRealm does not change the realm of the shared
        // kadminLocal used for listing.
        Kadmin kadmin = KadminUtil.createKadminLocal();
        kadmin.setRealm(actualRealm);
        try {
            kadmin.addPrincipal(krbtgtPrinc, krbtgtPassword, true);
        } catch (Exception e) {
            // Both branches throw the same code; only the log message differs.
            if (e instanceof LdapEntryAlreadyExistsException) {
                // Add an existing principal
                LOG.error("Principal {} already exists, please delete it first", krbtgtPrinc);
                throw new GuardianException(62002, e, new String[]{krbtgtPrinc});
            } else {
                LOG.error("Exception occurred when adding principal {} to local realm", krbtgtPrinc, e);
                throw new GuardianException(62002, e, new String[]{krbtgtPrinc});
            }
        }
    }

    /**
     * Delete krbtgt principal from local realm
     */
    public synchronized void delKrbtgtPrincLocal(Session session, String krbtgtPrinc) throws GuardianException {
        if (!AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", DELETE)) {
            throw new GuardianException(403, new String[]{DELETE});
        }
        if (StringUtils.isEmpty(krbtgtPrinc)) {
            throw new GuardianException(55006, new String[]{"krbtgtPrincipal"});
        }
        Kadmin kadmin = KadminUtil.createKadminLocal();
        // Set realm if the krbtgt principal contains realm info
        if (krbtgtPrinc.matches(".*@.*")) {
            // Only the text between the first and second "@" is taken as the realm. Without "@",
            // the Kadmin default realm stays.
            kadmin.setRealm(krbtgtPrinc.split("@")[1]);
        }
        try {
            kadmin.delPrincipal(krbtgtPrinc, true);
        } catch (Exception e) {
            // A missing principal is only logged, so deleting the same relation twice does not
            // fail.
            if (!(e instanceof LdapNoSuchObjectException)) {
                LOG.error("Exception occurred when deleting principal {} from local realm", krbtgtPrinc, e);
                throw new GuardianException(62003, e, new String[]{krbtgtPrinc});
            } else {
                LOG.warn("Delete a non-existent principal {}", krbtgtPrinc);
            }
        }
    }

    /**
     * Add krbtgt principal to remote realm
     */
    private void addKrbtgtPrincRemote(List<GuardianServerVo> servers, Krb5PrincipalVo krb5Principal)
            throws GuardianException {
        RestAdminImpl admin = RestClientUtil.createRestAdmin(servers);
        // When no REST client can be built, the remote step is skipped with a warning while the
        // local change stands.
        if (admin != null) {
            try {
                admin.addKrbtgtPrinc(krb5Principal);
            } catch (GuardianClientException e) {
                // Connection failures get their own message, so an unreachable server can be told
                // apart from a rejected request.
                if (e.getCause() instanceof HttpHostConnectException) {
                    throw new GuardianException(62002, e,
                            new String[]{String.format("Failed to connect to remote guardian server [%s]",
                                    StringUtils.asString(servers))});
                }
                throw new GuardianException(62002, e, new String[]{String.format(
                        "Failed to add [%s] to remote guardian server [%s]",
                        krb5Principal.getPrincipal(), StringUtils.asString(servers))});
            }
        } else {
            LOG.warn("Skip add krbtgt principal {} to remote realm due to null RestAdminImpl",
                    krb5Principal.getPrincipal());
        }
    }

    /**
     * Delete krbtgt principal from remote realm
     */
    private void delKrbtgtPrincRemote(List<GuardianServerVo> servers, String principal)
            throws GuardianException {
        RestAdminImpl admin = RestClientUtil.createRestAdmin(servers);
        if (admin != null) {
            try {
                admin.delKrbtgtPrinc(principal);
            } catch (GuardianClientException e) {
                if (e.getCause() instanceof HttpHostConnectException) {
                    throw new GuardianException(62003, e,
                            new String[]{String.format("Failed to connect to remote guardian server [%s]",
                                    StringUtils.asString(servers))});
                }
                throw new GuardianException(62003, e, new String[]{String.format(
                        "Failed to delete [%s] from remote guardian server [%s]",
                        principal, StringUtils.asString(servers))});
            }
        } else {
            LOG.warn("Skip delete krbtgt principal from remote realm due to null RestAdminImpl",
                    principal);
        }
    }

    private void addKrbtgtPrinc(Session session, List<GuardianServerVo> servers, Krb5PrincipalVo krbtgtPrinc)
            throws GuardianException {
        // The same Krb5PrincipalVo, with the same password, goes to both sides. Local runs first,
        // so a local failure throws before any remote call, but a remote failure leaves the local
        // principal in place.
        addKrbtgtPrincLocal(session, krbtgtPrinc);
        LOG.info("Principal {} added to local realm", krbtgtPrinc.getPrincipal());
        addKrbtgtPrincRemote(servers, krbtgtPrinc);
        LOG.info("Principal {} added to remote realm", krbtgtPrinc.getPrincipal());
    }

    private void delKrbtgtPrinc(Session session, List<GuardianServerVo> servers, String krbtgtPrinc)
            throws GuardianException {
        delKrbtgtPrincLocal(session, krbtgtPrinc);
        LOG.info("Principal {} deleted from local realm", krbtgtPrinc);
        delKrbtgtPrincRemote(servers, krbtgtPrinc);
        LOG.info("Principal {} deleted from remote realm", krbtgtPrinc);
    }

    /**
     * Store a trusted domain locally in domainDao, without passwords and access tokens
     *
     * @param domainVo DomainVo instance
     */
    public void addDomainLocal(Session session, DomainVo domainVo) throws GuardianException {
        if (!AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", ADD)) {
            throw new GuardianException(403, new String[]{ADD});
        }
        if (domainDao != null && domainVo != null && StringUtils.isNotEmpty(domainVo.getRealm())) {
            // Passwords and access tokens are cleared on what is stored, and the realm is the
            // storage key.
            DomainVo maskDomain = maskPassword(domainVo);
            domainDao.addDomain(domainVo.getRealm(), JsonUtil.objectToJsonString(maskDomain));
        }
    }

    /**
     * Delete trusted domain locally following the delete operation of
     * trust relationship
     *
     * @param session Session instance
     * @param realm   String realm
     */
    public void delDomainLocal(Session session, String realm) throws GuardianException {
        if (!AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", DELETE)) {
            throw new GuardianException(403, new String[]{DELETE});
        }
        if (domainDao != null && StringUtils.isNotEmpty(realm)) {
            domainDao.deleteDomain(realm);
        }
    }

    /**
     * Update the trusted domain locally in domainDao
     *
     * @param session  Session instance
     * @param domainVo DomainVo instance
     * @throws GuardianException when updating domain fails
     */
    public void updateDomainLocal(Session session, DomainVo domainVo) throws GuardianException {
        // Either the add or the delete permission is enough to update.
        if (!AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", ADD) && !AuthUtil.checkPermission(session, "org.apache.directory.fortress.core.impl.AdminMgrImpl", DELETE)) {
            throw new GuardianException(403, new String[]{"Update TrustRelation"});
        }
        if (domainDao != null && domainVo != null && StringUtils.isNotEmpty(domainVo.getRealm())) {
            DomainVo maskDomain = maskPassword(domainVo);
            domainDao.updateDomain(domainVo.getRealm(), JsonUtil.objectToJsonString(maskDomain));
        }
    }

    /**
     * Get trusted domain in DB by trusted realm
     *
     * @param realm String realm of trusted domain
     * @return DomainVo instance, maybe null
     */
    DomainVo getDomainLocal(String realm) throws GuardianException {
        // Returns null when the DAO is unavailable, the realm is empty or nothing is stored.
        if (domainDao != null && StringUtils.isNotEmpty(realm)) {
            String domainStr = domainDao.getDomain(realm);
            if (StringUtils.isNotEmpty(domainStr)) {
                return JsonUtil.jsonStringToObject(domainStr, DomainVo.class);
            }
        }
        return null;
    }

    /**
     * Add trusted domain to remote realm
     */
    private void addDomainRemote(List<GuardianServerVo> servers, DomainVo domainVo) throws GuardianException {
        RestAdminImpl admin = RestClientUtil.createRestAdmin(servers);
        if (admin != null) {
            // Errors from the remote call are not caught here and reach the caller.
            admin.addDomain(domainVo);
        } else {
            LOG.warn("Skip add domain to remote realm {} due to null RestAdminImpl", domainVo.getRealm());
        }
    }

    /**
     * Delete trusted domain from remote realm
     */
    private void delDomainRemote(List<GuardianServerVo> servers, String realm) throws GuardianException {
        RestAdminImpl admin = RestClientUtil.createRestAdmin(servers);
        if (admin != null) {
            admin.delDomain(realm);
        } else {
            LOG.warn("Skip delete domain {} from remote realm due to null RestAdminImpl", realm);
        }
    }

    /**
     * Add a trusted domain to local realm and tell remote realm that local domain is trusted
     *
     * @param session      Session that must be valid
     * @param sourceDomain DomainVo of source domain
     * @param targetDomain DomainVo of target domain
     * @throws GuardianException when adding domain fails
     */
    private void addDomain(Session session, DomainVo sourceDomain, DomainVo targetDomain)
            throws GuardianException {
        addDomainLocal(session, targetDomain);
        LOG.info("Domain {} added to local realm", targetDomain.getRealm());
        // Fall back to localDomain when sourceDomain is missing, of another realm or without servers
        if (sourceDomain == null || !realm.equals(sourceDomain.getRealm())
                || sourceDomain.getServers() == null || sourceDomain.getServers().isEmpty()) {
            sourceDomain = localDomain;
        }
        addDomainRemote(targetDomain.getServers(), sourceDomain);
        LOG.info("Local domain added to remote realm {}", targetDomain.getRealm());
    }

    /**
     * Delete target domain following the delete of trust relation
     *
     * @param session      Session that must be valid
     * @param targetDomain DomainVo of target domain
     * @throws GuardianException when deleting domain fails
     */
    private void delDomain(Session session, DomainVo targetDomain) throws GuardianException {
        delDomainLocal(session, targetDomain.getRealm());
        LOG.info("Domain {} deleted from local realm", targetDomain.getRealm());
        // The remote side stores this domain under the local realm name, so that name is the key
        // to delete there.
        delDomainRemote(targetDomain.getServers(), realm);
        LOG.info("Local domain deleted from remote realm {}", realm);
    }

    /**
     * List outgoing trust relations
     */
    private List<String> outgoingRelations() {
        List<String> result = new ArrayList<>();
        try {
            // The prefix "krbtgt/<local>@" selects principals issued toward other realms, and the
            // part after "@" is the remote realm.
            List<String> principals = kadminLocal.listPrincipals(KRBTGT + "/" + realm + "@");
            for (String principal : principals) {
                result.add(principal.split("@")[1]);
            }
            // The local krbtgt principal is listed as well
            result.remove(realm);
        } catch (Exception e) {
            LOG.error("Exception occurred when listing trusted realms by local realm", e);
        }
        return result;
    }

    /**
     * List incoming trust relations
     */
    private List<String> incomingRelations() {
        List<String> result = new ArrayList<>();
        try {
            List<String> principals = kadminLocal.listPrincipals(KRBTGT);
            for (String principal : principals) {
                // String.matches must match the whole principal, so only principals in the local
                // realm count. The part between "/" and "@" is the remote realm.
                if (principal.matches("krbtgt/.*@" + realm)) {
                    result.add(principal.split("@")[0].split("/")[1]);
                }
            }
            // The local krbtgt principal is listed as well
            result.remove(realm);
        } catch (Exception e) {
            LOG.error("Exception occurred when listing realms trusting local realm", e);
        }
        return result;
    }

    /**
     * Check qualification of TrustRelationVo
     *
     * @param trustRelationVo TrustRelationVo instance
     * @return illegalField when trustRelationVo is illegal or null
     */
    private static String illegalField(TrustRelationVo trustRelationVo) {
        if (trustRelationVo == null) {
            return "TrustRelationVo";
        }
        TrustRelationType type = trustRelationVo.getType();
        // values() never contains null, so this also rejects a missing type.
        if (!Arrays.asList(TrustRelationType.values()).contains(type)) {
            return "TrustRelationVo.TrustRelationType";
        }
        DomainVo target = trustRelationVo.getTargetDomain();
        if (target == null) {
            return "TrustRelationVo.TargetDomain";
        }
        List<GuardianServerVo> servers = target.getServers();
        if (servers == null || servers.isEmpty()) {
            return "TrustRelationVo.TargetDomain.GuardianServer";
        }
        for (GuardianServerVo server : servers) {
            // && binds tighter than ||, so a server is rejected for an empty address, a port of
            // zero or less, or having neither a full user and password pair nor an access token.
            // Either form of credentials alone is enough.
            if (StringUtils.isEmpty(server.getServerAddr()) || server.getServerPort() <= 0
                    || (StringUtils.isEmpty(server.getUser()) || StringUtils.isEmpty(server.getPassword()))
                    && StringUtils.isEmpty(server.getAccessToken())) {
                return "TrustRelationVo.TargetDomain.GuardianServer";
            }
        }
        String realm = target.getRealm();
        if (StringUtils.isEmpty(realm)) {
            return "TrustRelationVo.TargetDomain.Realm";
        }
        // null means every checked field is present and usable.
        return null;
    }

    /**
     * Copy the domain and clear passwords and access tokens of its servers
     *
     * @param domainVo DomainVo instance
     * @return DomainVo instance with no passwords
     */
    private static DomainVo maskPassword(DomainVo domainVo) {
        DomainVo maskDomain = new DomainVo(domainVo);
        List<GuardianServerVo> servers = maskDomain.getServers();
        if (servers != null) {
            for (GuardianServerVo server : servers) {
                server.setPassword(null);
                server.setAccessToken(null);
            }
        }
        return maskDomain;
    }

    /**
     * Check whether the remoteRealm is outgoing or incoming trusted domain
     *
     * @param remoteRealm realm string of remote domain
     * @return boolean value of whether the remoteRealm is trusted
     */
    boolean isTrusted(String remoteRealm) throws GuardianException {
        // Either direction is enough. Incoming is checked first and outgoing only if that fails.
        return isIncomingTrusted(remoteRealm) || isOutgoingTrusted(remoteRealm);
    }

    /**
     * Check whether outgoing krbtgt principal exists
     */
    boolean isOutgoingTrusted(String remoteRealm) {
        // A realm never trusts itself, which also keeps krbtgt/<local>@<local> from counting.
        if (realm.equals(remoteRealm)) {
            return false;
        }
        String outgoingPrinc = "krbtgt/" + realm + "@" + remoteRealm;
        return existsPrincipal(outgoingPrinc);
    }

    /**
     * Check whether incoming krbtgt principal exists
     */
    boolean isIncomingTrusted(String remoteRealm) {
        if (realm.equals(remoteRealm)) {
            return false;
        }
        String incomingPrinc = "krbtgt/" + remoteRealm + "@" + realm;
        return existsPrincipal(incomingPrinc);
    }

    private static boolean existsPrincipal(String principal) {
        if (StringUtils.isEmpty(principal)) {
            return false;
        }
        Kadmin kadmin = KadminUtil.createKadminLocal();
        try {
            // All principals are listed and searched for an exact match. Any kadmin error gives
            // false.
            List<String> principals = kadmin.listPrincipals();
            return principals != null && principals.contains(principal);
        } catch (Exception e) {
            LOG.error("Failed to get principals using kadmin", e);
        }
        return false;
    }
}
