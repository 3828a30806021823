/*
 * Issues, lists, updates, deletes and verifies access tokens through an access token DAO, using
 * one shared instance. Each management method loads the stored token and lets a non-null session
 * act only on tokens it owns, unless the admin permission check passes, before calling the DAO.
 * Verification first looks in an optional Guava cache keyed by content and both patterns. It then
 * picks a local or remote path from the realm suffix in the token content: local checks run
 * against the stored row, and remote ones go over REST to a trusted realm's servers. Both paths
 * cache successes and token verdict failures.
 */
package io.zennenex.guardian.core.manager;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.zennenex.guardian.client.impl.rest.RestClientImpl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.ErrorCodes;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.AccessTokenStatus;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.model.DomainVo;
import io.zennenex.guardian.common.model.GuardianServerVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.util.AuthUtil;
import io.zennenex.guardian.core.util.RestClientUtil;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IAccessTokenDao;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class AccessTokenManager {
  private static final Logger LOG = LoggerFactory.getLogger(AccessTokenManager.class);

  /**
   * Built eagerly when the class is initialized, so the constructor and its configuration reads
   * run once per class loader.
   */
  private static final AccessTokenManager instance = new AccessTokenManager();
  /**
   * Length of the random part of generated content, before the delimiter and realm.
   */
  private static final int RAW_LENGTH = 20;
  /**
   * Separates the random part from the realm. The random part holds only letters and digits, so
   * the first occurrence is always this delimiter.
   */
  private static final String AT_DELIMITER = "-";
  /**
   * Stays null if the factory fails in the constructor. Every DAO-using method calls assertDao
   * first, so that case surfaces as a GuardianException rather than a NullPointerException.
   */
  IAccessTokenDao tokenDao;
  private TrustRelationManager trustRelationManager;
  private String localRealm;
  private boolean tokenCacheEnabled;
  /**
   * Built only when caching is enabled and null otherwise. Every access is guarded by
   * tokenCacheEnabled.
   */
  private Cache<String, TokenResult> tokenCache;

  /**
   * When false, checkTokenAdminPerm returns false without calling AuthUtil, so sessions can act
   * only on tokens they own.
   */
  private boolean enableTokenAdminPerm;

  public static AccessTokenManager getInstance() {
    return instance;
  }

  /**
   * Cached outcome of one verification: either a token with errorCode 0, or a nonzero error code
   * with no token.
   */
  class TokenResult {
    int errorCode = 0;
    AccessTokenVo tokenVo;

    public TokenResult(AccessTokenVo tokenVo) {
      this.tokenVo = tokenVo;
    }

    public TokenResult(int errorCode) {
      this.errorCode = errorCode;
    }
  }

  private AccessTokenManager() {
    try {
      tokenDao = GuardianDaoFactory.getAccessTokenDao();
    } catch (GuardianException e) {
      LOG.error("Cannot create a AccessTokenDao", e);
    }
    trustRelationManager = TrustRelationManager.getInstance();
    // The local realm decides in verifyAccessToken whether a token is checked here or delegated,
    // and it is appended to every generated content.
    localRealm = trustRelationManager.getLocalDomain().getRealm();

    GuardianConfiguration conf = new GuardianConfiguration();
    tokenCacheEnabled = conf.getBoolean(GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_ENABLED.varname,
        GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_ENABLED.defaultBoolVal);
    LOG.info("Access token cache enabled: [{}]", tokenCacheEnabled);
    if (tokenCacheEnabled) {
      long cacheExpireTime = conf.getLong(GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_EXPIRED_TIME.varname,
          GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_EXPIRED_TIME.defaultLongVal);
      // Holds at most 150000 entries. Each one expires a fixed time after it is written, whether
      // or not it is read again.
      tokenCache = CacheBuilder.newBuilder()
          .maximumSize(150000).expireAfterWrite(cacheExpireTime, TimeUnit.MILLISECONDS).build();
      LOG.info("Access token cache expire time: [{}] milliseconds", cacheExpireTime);
    }

    enableTokenAdminPerm = conf.getBoolean(GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_ADMIN_PERM_ENABLED.varname,
            GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_ADMIN_PERM_ENABLED.defaultBoolVal);
  }

  public AccessTokenVo createAccessToken(Session session, AccessTokenVo accessTokenVo) throws GuardianException {
    // 1. check input
    if (StringUtils.isEmpty(accessTokenVo.getName())) {
      throw new GuardianException(55006, "tokenName");
    }
    // An empty owner falls back to the session user. Without a session there is no user to fall
    // back to, so the request is rejected.
    if (StringUtils.isEmpty(accessTokenVo.getOwner())) {
      if (session == null) {
        throw new GuardianException(55006, "tokenOwner");
      }
      accessTokenVo.setOwner(session.getUserId());
    }

    // Creating a token for another user requires the createToken admin permission. A null session
    // skips this check.
    if (session != null && !session.getUserId().equals(accessTokenVo.getOwner()) &&
            !checkTokenAdminPerm(session, "createToken")) {
      throw new GuardianException(403,
              "User " + session.getUserId() + " has no permission to generate access token for user " + accessTokenVo.getOwner());
    }
    assertDao();
    // 2. generate content in server
    String tokenContent = generateContent();
    // Any content supplied by the caller is overwritten, so content always comes from
    // generateContent.
    accessTokenVo.setContent(tokenContent);
    // 3. set default values
    if (accessTokenVo.getStatus() == null) {
      accessTokenVo.setStatus(AccessTokenStatus.ACTIVE);
    }
    // 4. persistence
    tokenDao.addAccessToken(accessTokenVo);
    // The result is the stored row read back by accessTokenVo's id, not the input object.
    AccessTokenVo tokenVo = tokenDao.getAccessTokenById(accessTokenVo.getId());
    return tokenVo;
  }

  public AccessTokenVo getAccessTokenById(Session session, long id) throws GuardianException {
    assertDao();
    AccessTokenVo tokenVo = tokenDao.getAccessTokenById(id);
    // A missing token returns null without a permission check. A found token owned by someone else
    // needs readToken.
    if (session != null && tokenVo != null && !session.getUserId().equals(tokenVo.getOwner())
            && !checkTokenAdminPerm(session, "readToken")) {
      throw new GuardianException(403,
              "User " + session.getUserId() + " has no permission to get access token of id " + id);
    }
    return tokenVo;
  }

  public List<AccessTokenVo> getAccessTokenByOwner(Session session, String owner, boolean getAll) throws GuardianException {
    return getAccessTokenByOwner(session, owner, getAll, false);
  }

  /**
   * withContent keeps each token's content in the result, for server-side callers that reuse a
   * token (009 InceptorResourceMgr); otherwise the content is cleared.
   */
  public List<AccessTokenVo> getAccessTokenByOwner(Session session, String owner, boolean getAll, boolean withContent)
      throws GuardianException {
    if (session != null) {
      // A non-admin who gives no owner is narrowed to their own tokens. An empty owner with
      // findTokens still reaches the next branch, where equals fails, so readToken is also needed
      // to pass.
      if (StringUtils.isEmpty(owner) && !checkTokenAdminPerm(session, "findTokens")) {
        owner = session.getUserId();
      } else if (!session.getUserId().equals(owner) && !checkTokenAdminPerm(session, "readToken")) {
        throw new GuardianException(403, "User "
                + session.getUserId() + " has no permission to get access token for " + owner);
      }
    }
    assertDao();
    List<AccessTokenVo> tokenVos = tokenDao.getAccessTokenByOwner(owner);
    if (tokenVos != null) {
      Iterator<AccessTokenVo> iteratorTokens = tokenVos.iterator();
      while(iteratorTokens.hasNext()) {
        AccessTokenVo tokenVo = iteratorTokens.next();
        if (!withContent) {
          // Content is cleared on the DAO's objects before filtering, so removed and kept tokens
          // alike lose it.
          tokenVo.setContent(null); // do not return the content!
        }
        // Hidden tokens are removed in place through the iterator unless getAll is set.
        if (!getAll && tokenVo.isHidden()) {
          iteratorTokens.remove();
        }
      }
    }
    return tokenVos;
  }

  public AccessTokenVo updateAccessToken(Session session, AccessTokenVo accessTokenVo) throws GuardianException {
    assertDao();
    // Ownership is judged on the stored row, not on the owner in the request, so the request
    // cannot claim someone else's token.
    AccessTokenVo originVo = tokenDao.getAccessTokenById(accessTokenVo.getId());
    if (originVo == null) {
      throw new GuardianException(63100, String.valueOf(accessTokenVo.getId()));
    }
    if (session != null && !session.getUserId().equals(originVo.getOwner()) &&
            !checkTokenAdminPerm(session, "updateToken")) {
      throw new GuardianException(403,
              "User " + session.getUserId() + " has no permission to update access token for " + originVo.getOwner());
    }
    // The five checked fields are the updatable ones. If all are null there is nothing to write,
    // and the stored row is returned without a DAO update.
    if (accessTokenVo.getName() == null && accessTokenVo.getStatus() == null
            && accessTokenVo.getSrcPattern() == null && accessTokenVo.getDstPattern() == null
            && accessTokenVo.getExpiredTime() == null) {
      return originVo;
    }
    tokenDao.updateAccessTokenById(accessTokenVo);
    AccessTokenVo updatedVo = tokenDao.getAccessTokenById(accessTokenVo.getId());
    if (updatedVo != null) {
      updatedVo.setContent(null);
    }
    return updatedVo;
  }

  public void deleteAccessToken(Session session, long id) throws GuardianException {
    assertDao();
    AccessTokenVo originVo = tokenDao.getAccessTokenById(id);
    // Deleting an unknown id is a silent no-op, so repeated deletes do not fail.
    if (originVo == null) {
      return;
    }
    if (session != null && !session.getUserId().equals(originVo.getOwner()) &&
            !checkTokenAdminPerm(session, "deleteToken")) {
      throw new GuardianException(403,
              "User " + session.getUserId() + " has no permission to delete access token for " + originVo.getOwner());
    }
    tokenDao.deleteAccessTokenById(id);
  }

  public AccessTokenVo verifyAccessToken(Session session, AccessTokenVo accessTokenVo) throws GuardianException {
    String content = accessTokenVo.getContent();
    if (tokenCacheEnabled) {
      // A hit skips the realm, DAO and remote lookups entirely. A cached failure is rethrown as a
      // new exception carrying only the stored code.
      TokenResult result = tokenCache.getIfPresent(cacheKey(accessTokenVo));
      if (result != null) {
        if (result.errorCode == 0) {
          return result.tokenVo;
        } else {
          throw new GuardianException(result.errorCode);
        }
      }
    }
    String realm = extractRealm(content);
    // Content without the delimiter is treated as local, because extractRealm then returns
    // localRealm.
    if (localRealm.equals(realm)) {
      LOG.info("Will verify access token [{}] in local realm", StringUtils.hidden(content));
      return verifyLocal(accessTokenVo);
    } else {
      LOG.info("Will verify access token [{}] in remote realm [{}]", StringUtils.hidden(content), realm);
      return verifyRemote(realm, accessTokenVo);
    }
  }

  private void assertDao() throws GuardianException {
    if (tokenDao == null) {
      throw new GuardianException(70000, "Cannot get an access token DAO");
    }
  }

  private String cacheKey(AccessTokenVo accessTokenVo) {
    return accessTokenVo.getContent() + "\n" + accessTokenVo.getSrcPattern() + "\n" + accessTokenVo.getDstPattern();
  }

  private AccessTokenVo verifyLocal(AccessTokenVo accessTokenVo) throws GuardianException {
    assertDao();
    String token = accessTokenVo.getContent();
    AccessTokenVo originToken = tokenDao.getAccessTokenByContent(token);
    try {
      if (originToken == null) {
        throw new GuardianException(63101);
      } else if (originToken.getStatus() != AccessTokenStatus.ACTIVE) {
        throw new GuardianException(63102);
      } else if (originToken.getExpiredTime() != null && originToken.getExpiredTime().before(new Timestamp(System.currentTimeMillis()))) {
        throw new GuardianException(63103);
      }
      if (StringUtils.isNotEmpty(originToken.getSrcPattern()) && StringUtils.isNotEmpty(accessTokenVo.getSrcPattern())) {
        Pattern pattern = Pattern.compile(originToken.getSrcPattern());
        Matcher matcher = pattern.matcher(accessTokenVo.getSrcPattern());
        if (!matcher.matches()) {
          throw new GuardianException(63104);
        }
      }
      if (StringUtils.isNotEmpty(originToken.getDstPattern()) && StringUtils.isNotEmpty(accessTokenVo.getDstPattern())) {
        Pattern pattern = Pattern.compile(originToken.getDstPattern());
        Matcher matcher = pattern.matcher(accessTokenVo.getDstPattern());
        if (!matcher.matches()) {
          throw new GuardianException(63105);
        }
      }
    } catch (GuardianException e) {
      // Failed verdicts are cached under the same key as successes, so later calls get the same
      // error until the entry expires.
      if (tokenCacheEnabled) {
        if (isTokenVerdict(e.getReturnCode())) {
          tokenCache.put(cacheKey(accessTokenVo), new TokenResult(e.getReturnCode()));
        }
      }
      throw e;
    }
    // Content is cleared before the object is cached, so cached hits return no content either.
    // Callers receive the cached object itself.
    originToken.setContent(null); // do not return the content!
    if (tokenCacheEnabled) {
      tokenCache.put(cacheKey(accessTokenVo), new TokenResult(originToken));
    }
    return originToken;
  }

  /**
   * Whether the code is a verdict on the token itself (63101 to 63105), the only failures cached.
   */
  private static boolean isTokenVerdict(int returnCode) {
    // Only these codes are cached. Other failures, such as a missing trust relation, are retried
    // on the next call.
    return returnCode == ErrorCodes.ACCESS_TOKEN_NOT_EXISTS ||
        returnCode == ErrorCodes.ACCESS_TOKEN_INACTIVE ||
        returnCode == ErrorCodes.ACCESS_TOKEN_EXPIRED ||
        returnCode == ErrorCodes.ACCESS_TOKEN_SRC_ADDRESS_NOT_ALLOWED ||
        returnCode == ErrorCodes.ACCESS_TOKEN_DST_ADDRESS_NOT_ALLOWED;
  }

  private AccessTokenVo verifyRemote(String realm, AccessTokenVo accessTokenVo) throws GuardianException {
    // Reaching this point means the cache had no entry whenever caching is enabled, because
    // verifyAccessToken checks it first.
    LOG.info("Cache miss. Try to delegate the token to remote server.");
    // The checks run in order: outgoing trust, then stored domain, then server list, then REST
    // client. Each failure throws 63106, which isTokenVerdict does not accept, so none of them are
    // cached.
    if (!trustRelationManager.isOutgoingTrusted(realm)) {
      throw new GuardianException(63106,
          String.format("Outgoing trust relation between local realm and [%s] isn't established", realm));
    }
    LOG.info("Fetch domain in DAO.");
    DomainVo remoteDomain = trustRelationManager.getDomainLocal(realm);
    if (remoteDomain == null) {
      throw new GuardianException(63106,
          String.format("Domain info of [%s] not found", realm));
    }
    List<GuardianServerVo> remoteServers = remoteDomain.getServers();
    if (remoteServers == null || remoteServers.isEmpty()) {
      throw new GuardianException(63106,
          String.format("Guardian server info of [%s] not found", realm));
    }
    RestClientImpl restClient = RestClientUtil.createRestClient(remoteServers);
    if (restClient == null) {
      throw new GuardianException(63106, "HttpClient is null");
    }
    try {
      LOG.info("Try to verify the token from remote server.");
      AccessTokenVo tokenVo = restClient.verifyAccessToken(accessTokenVo);
      if (tokenCacheEnabled) {
        tokenCache.put(cacheKey(accessTokenVo), new TokenResult(tokenVo));
      }
      LOG.info("Token verify successfully.");
      return tokenVo;
    } catch (GuardianClientException e) {
      // Remote client errors are cached only when they carry a token verdict code, so transport
      // failures are retried on the next call.
      if (tokenCacheEnabled) {
        if (isTokenVerdict(e.getReturnCode())) {
          tokenCache.put(cacheKey(accessTokenVo), new TokenResult(e.getReturnCode()));
        }
      }
      throw e;
    }
  }

  private String generateContent() {
    // token secret drawn from a cryptographically strong source
    return RandomStringUtils.random(RAW_LENGTH, 0, 0, true, true, null, new SecureRandom())
        + AT_DELIMITER + localRealm;
  }

  /**
   * Everything after the first delimiter is the realm, so a realm that itself contains "-" is kept
   * whole. For "Ab12...(20 chars)-EU-1", the delimiter is at index 20 and the method returns
   * "EU-1".
   */
  private String extractRealm(String content) {
    String realm = localRealm;
    int index = content.indexOf(AT_DELIMITER);
    if (index != -1) {
      realm = content.substring(index + 1);
    }
    return realm;
  }

  private boolean checkTokenAdminPerm(Session session, String adminPerm) {
      // The permission is checked against the AdminMgrImpl object name, with adminPerm as the
      // operation, for example "readToken".
      return enableTokenAdminPerm && AuthUtil.checkPermission(session,
              "org.apache.directory.fortress.core.impl.AdminMgrImpl", adminPerm);
  }
}
