/*
 * Issues, reads, lists, updates and deletes access tokens kept through the DAO, and verifies
 * presented tokens either against the local store or through a trusted remote realm's server.
 * Generated content is random letters and digits, then "-" and the issuing realm, and verification
 * routes on the text after the first "-". When caching is on, verdicts (a token or one of five
 * failure codes) are keyed by content, source and destination, and update and delete evict every
 * key starting with the token's content. A session may act on its own tokens; acting on another
 * owner's needs both the admin-permission setting and the named permission, while a null session
 * skips these checks.
 */
package io.zennenex.guardian.core.manager.v2;

import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_ADMIN_PERM_ENABLED;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_ENABLED;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_EXPIRED_TIME;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.zennenex.guardian.client.impl.rest.GuardianClientRestImpl;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.AccessTokenStatus;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.model.DomainVo;
import io.zennenex.guardian.common.model.GuardianServerVo;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.aspect.authorization.SelfDefinedAuth;
import io.zennenex.guardian.core.util.v2.AuthUtil;
import io.zennenex.guardian.core.util.RestClientUtil;
import io.zennenex.guardian.persistence.dao.iface.IAccessTokenDao;
import io.zennenex.guardian.persistence.dao.utils.Krb5LdapUtil;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component("accessTokenManagerV2")
public class AccessTokenManager {

  private static final Logger LOG = LoggerFactory.getLogger(AccessTokenManager.class);

  /**
   * Number of random characters placed before the delimiter in generated content.
   */
  private static final int RAW_LENGTH = 20;
  /**
   * extractRealm splits at the first occurrence, and the random part holds only letters and
   * digits, so it never contains this character.
   */
  private static final String AT_DELIMITER = "-";

  private static final SecureRandom RANDOM = new SecureRandom();

  private IAccessTokenDao tokenDao;
  private TrustRelationManager trustRelationManager;
  /**
   * Read once at construction; appended to every generated token and compared against the realm
   * extracted during verification.
   */
  private String localRealm;

  private boolean tokenCacheEnabled;
  /**
   * Stays null when caching is disabled, so every use is guarded by tokenCacheEnabled.
   */
  private Cache<String, TokenResult> tokenCache;
  /**
   * When false, checkTokenAdminPerm is always false and sessions can only reach tokens they own.
   */
  private boolean enableTokenAdminPerm;

  /**
   * A cached verdict: errorCode 0 means success with tokenVo set; any other value is the failure
   * code to rethrow.
   */
  private class TokenResult {
    int errorCode = 0;
    AccessTokenVo tokenVo;

    private TokenResult(AccessTokenVo tokenVo) {
      this.tokenVo = tokenVo;
    }

    private TokenResult(int errorCode) {
      this.errorCode = errorCode;
    }
  }

  /**
   * Settings are read once here; the cache is built only when enabled and cannot be switched on
   * later.
   */
  public AccessTokenManager(Environment env,
                            IAccessTokenDao accessTokenDao,
                            TrustRelationManager trustRelationManagerV2) {

    this.tokenDao = accessTokenDao;
    this.trustRelationManager = trustRelationManagerV2;
    this.localRealm = Krb5LdapUtil.getKerberosRealm();

    this.tokenCacheEnabled = env.getProperty(GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_ENABLED.varname,
        boolean.class, GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_ENABLED.defaultBoolVal);

    LOG.info("Access token cache enabled: [{}]", tokenCacheEnabled);

    if (tokenCacheEnabled) {
      long cacheExpireTime = env.getProperty(GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_EXPIRED_TIME.varname,
          long.class, GUARDIAN_SERVER_ACCESS_TOKEN_CACHE_EXPIRED_TIME.defaultLongVal);
      // Bounded to 50000 entries and expired by write age, so a cached success keeps being
      // returned until it ages out, without rechecking the token's expiry timestamp.
      this.tokenCache = CacheBuilder.newBuilder()
          .maximumSize(50000)
          .expireAfterWrite(cacheExpireTime, TimeUnit.MILLISECONDS)
          .build();

      LOG.info("Access token cache expire time: [{}] milliseconds", cacheExpireTime);
    }

    this.enableTokenAdminPerm = env.getProperty(GUARDIAN_SERVER_ACCESS_TOKEN_ADMIN_PERM_ENABLED.varname,
        boolean.class, GUARDIAN_SERVER_ACCESS_TOKEN_ADMIN_PERM_ENABLED.defaultBoolVal);

  }

  @SelfDefinedAuth
  public AccessTokenVo createAccessToken(SessionVo sessionVo, AccessTokenVo accessTokenVo) throws GuardianException {
    // A missing name fails with 55006 carrying the field name.
    if (StringUtils.isEmpty(accessTokenVo.getName())) {
      throw new GuardianException(55006, "tokenName");
    }
    // Owner defaults to the session user; with neither an owner nor a session, creation fails.
    if (StringUtils.isEmpty(accessTokenVo.getOwner())) {
      if (sessionVo == null) {
        throw new GuardianException(55006, "tokenOwner");
      }
      accessTokenVo.setOwner(sessionVo.getUserId());
    }

    // Creating a token for someone else requires the "createToken" admin permission.
    if (sessionVo != null && !sessionVo.getUserId().equals(accessTokenVo.getOwner())
        && !checkTokenAdminPerm(sessionVo, "createToken")) {
      throw new GuardianException(403, "User " + sessionVo.getUserId()
          + " has no permission to generate access token for user " + accessTokenVo.getOwner());
    }

    // Content is always generated here, overwriting any caller-supplied value.
    String tokenContent = generateContent();
    accessTokenVo.setContent(tokenContent);
    if (accessTokenVo.getStatus() == null) {
      accessTokenVo.setStatus(AccessTokenStatus.ACTIVE);
    }
    if (accessTokenVo.isHidden() == null) {
      accessTokenVo.setHidden(false);
    }

    tokenDao.addAccessToken(accessTokenVo);
    // Re-reads by the id left on the vo after the insert; content is not cleared, so the caller
    // receives the generated token.
    return tokenDao.getAccessTokenById(accessTokenVo.getId());
  }

  @SelfDefinedAuth
  public AccessTokenVo getAccessTokenById(SessionVo sessionVo, long id) throws GuardianException {
    AccessTokenVo tokenVo = tokenDao.getAccessTokenById(id);
    // A missing token returns null without any permission check.
    if (sessionVo != null && tokenVo != null && !sessionVo.getUserId().equals(tokenVo.getOwner())
        && !checkTokenAdminPerm(sessionVo, "readToken")) {
      throw new GuardianException(403, "User " + sessionVo.getUserId()
          + " has no permission to get access token of id " + id);
    }
    return tokenVo;
  }

  @SelfDefinedAuth
  public List<AccessTokenVo> getAccessTokenByOwner(SessionVo sessionVo, String owner, boolean getAll) throws GuardianException {
    if (sessionVo != null) {
      // With an empty owner and no "findTokens" permission, the listing narrows to the caller's
      // own tokens. With "findTokens", control falls to the next test, where the empty owner
      // differs from the user id, so "readToken" is also needed; an admin with only "findTokens"
      // gets 403.
      if (StringUtils.isEmpty(owner) && !checkTokenAdminPerm(sessionVo, "findTokens")) {
        owner = sessionVo.getUserId();
      } else if (!sessionVo.getUserId().equals(owner) && !checkTokenAdminPerm(sessionVo, "readToken")) {
        throw new GuardianException(403, "User " + sessionVo.getUserId()
            + " has no permission to get access token for " + owner);
      }
    }

    List<AccessTokenVo> tokenVos = tokenDao.getAccessTokenByOwner(owner);
    if (tokenVos != null) {
      // removeIf needs the DAO to return a mutable list.
      if (!getAll) {
        tokenVos.removeIf(AccessTokenVo::isHidden);
      }
      // Listings never expose token content.
      tokenVos.forEach(tokenVo -> tokenVo.setContent(null));
    }

    return tokenVos;
  }

  @SelfDefinedAuth
  public AccessTokenVo updateAccessTokenById(SessionVo sessionVo, AccessTokenVo accessTokenVo) throws GuardianException {
    AccessTokenVo originVo = tokenDao.getAccessTokenById(accessTokenVo.getId());
    if (originVo == null) {
      throw new GuardianException(63100, String.valueOf(accessTokenVo.getId()));
    }

    if (sessionVo != null && !sessionVo.getUserId().equals(originVo.getOwner())
        && !checkTokenAdminPerm(sessionVo, "updateToken")) {
      throw new GuardianException(403, "User " + sessionVo.getUserId()
          + " has no permission to update access token for " + originVo.getOwner());
    }

    // When no updatable field is set, nothing is written and the original row is returned with its
    // content still present.
    if (accessTokenVo.getName() == null && accessTokenVo.getStatus() == null && accessTokenVo.getSrcPattern() == null
        && accessTokenVo.getDstPattern() == null && accessTokenVo.getExpiredTime() == null
        && accessTokenVo.isHidden() == null) {
      return originVo;
    }

    tokenDao.updateAccessTokenById(accessTokenVo);
    AccessTokenVo updatedVo = tokenDao.getAccessTokenById(accessTokenVo.getId());
    if (updatedVo != null) {
      // The content comes from the row re-read after the update and must be used before it is
      // cleared on the next line. Every cached verdict of this token, for any source and
      // destination, is dropped.
      if (tokenCacheEnabled) {
        tokenCache.asMap().keySet().removeIf(k -> k.startsWith(updatedVo.getContent() + "\n"));
      }
      updatedVo.setContent(null);
    }

    return updatedVo;
  }

  @SelfDefinedAuth
  public void deleteAccessToken(SessionVo sessionVo, long id) throws GuardianException {
    // Deleting an unknown id is a silent no-op.
    AccessTokenVo originVo = tokenDao.getAccessTokenById(id);
    if (originVo == null) {
      return;
    }

    if (sessionVo != null && !sessionVo.getUserId().equals(originVo.getOwner())
        && !checkTokenAdminPerm(sessionVo, "deleteToken")) {
      throw new GuardianException(403, "User " + sessionVo.getUserId()
          + " has no permission to delete access token for " + originVo.getOwner());
    }

    tokenDao.deleteAccessTokenById(id);
    if (tokenCacheEnabled) {
      // Eviction uses the content read before deletion, since the row is gone by now.
      tokenCache.asMap().keySet().removeIf(k -> k.startsWith(originVo.getContent() + "\n"));
    }
  }

  /**
   * Carries no session or authorization annotation. A cache hit answers before realm routing, so
   * cached remote verdicts are served without contacting the remote server; a cached failure is
   * rethrown with its code only.
   */
  public AccessTokenVo verifyAccessToken(AccessTokenVo accessTokenVo) throws GuardianException {
    String content = accessTokenVo.getContent();

    if (tokenCacheEnabled) {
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
    if (localRealm.equals(realm)) {
      LOG.info("Will verify access token [{}] in local realm", StringUtils.hidden(content));
      return verifyLocal(accessTokenVo);
    } else {
      LOG.info("Will verify access token [{}] in remote realm [{}]", StringUtils.hidden(content), realm);
      return verifyRemote(realm, accessTokenVo);
    }
  }

  /**
   * Checks run in a fixed order, and the first failure wins: unknown content 63101, inactive
   * 63102, expired 63103, source mismatch 63104, destination mismatch 63105.
   */
  private AccessTokenVo verifyLocal(AccessTokenVo accessTokenVo) throws GuardianException {
    String token = accessTokenVo.getContent();
    AccessTokenVo originToken = tokenDao.getAccessTokenByContent(token);

    try {
      if (originToken == null) {
        throw new GuardianException(63101);
      }

      if (originToken.getStatus() != AccessTokenStatus.ACTIVE) {
        throw new GuardianException(63102);
      }

      // A null expiry time means the token never expires.
      if (originToken.getExpiredTime() != null
          && originToken.getExpiredTime().before(new Timestamp(System.currentTimeMillis()))) {
        throw new GuardianException(63103);
      }

      if (StringUtils.isNotEmpty(originToken.getSrcPattern())
          && StringUtils.isNotEmpty(accessTokenVo.getSrcPattern())) {
        // An invalid stored regex throws PatternSyntaxException, which is not a GuardianException,
        // so it passes the catch below and is not cached.
        Pattern pattern = Pattern.compile(originToken.getSrcPattern());
        Matcher matcher = pattern.matcher(accessTokenVo.getSrcPattern());
        if (!matcher.matches()) {
          throw new GuardianException(63104);
        }
      }

      if (StringUtils.isNotEmpty(originToken.getDstPattern())
          && StringUtils.isNotEmpty(accessTokenVo.getDstPattern())) {
        Pattern pattern = Pattern.compile(originToken.getDstPattern());
        Matcher matcher = pattern.matcher(accessTokenVo.getDstPattern());
        if (!matcher.matches()) {
          throw new GuardianException(63105);
        }
      }

    } catch (GuardianException e) {
      // cache error code if exists
      if (tokenCacheEnabled) {
        // Only these five verdict codes are cached; any other GuardianException is rethrown
        // uncached and retried on the next call.
        switch (e.getReturnCode()) {
          case 63101:
          case 63102:
          case 63103:
          case 63104:
          case 63105:
            tokenCache.put(cacheKey(accessTokenVo), new TokenResult(e.getReturnCode()));
            break;
        }
      }
      throw e;
    }

    // Content is cleared before caching, so both the cached and the returned token lack it.
    originToken.setContent(null);
    if (tokenCacheEnabled) {
      tokenCache.put(cacheKey(accessTokenVo), new TokenResult(originToken));
    }
    return originToken;
  }

  /**
   * Needs an outgoing trust to the realm, a stored domain with at least one server and a built
   * client; each missing piece fails with 63106, which is never cached, so such failures retry on
   * every call.
   */
  private AccessTokenVo verifyRemote(String realm, AccessTokenVo accessTokenVo) throws GuardianException {
    LOG.info("Cache miss. Try to delegate the token to remote server.");
    if (trustRelationManager.isOutgoingTrusted(realm)) {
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
      GuardianClientRestImpl impl = RestClientUtil.createRestClient(remoteServers);
      if (impl != null) {
        try {
          LOG.info("Try to verify the token from remote server.");
          // The remote result is cached under the local key built from the caller's content,
          // source and destination.
          AccessTokenVo tokenVo = impl.verifyAccessToken(accessTokenVo);
          if (tokenCacheEnabled) {
            tokenCache.put(cacheKey(accessTokenVo), new TokenResult(tokenVo));
          }

          LOG.info("Token verify successfully.");
          return tokenVo;
        } catch (GuardianClientException e) {
          if (tokenCacheEnabled) {
            // Mirrors verifyLocal: only the five verdict codes returned by the remote server are
            // cached.
            switch (e.getReturnCode()) {
              case 63101:
              case 63102:
              case 63103:
              case 63104:
              case 63105:
                tokenCache.put(cacheKey(accessTokenVo), new TokenResult(e.getReturnCode()));
                break;
            }
          }

          throw e;
        }
      } else {
        throw new GuardianException(63106,
            "HttpClient is null");
      }
    } else {
      throw new GuardianException(63106,
          String.format("Outgoing trust relation between local realm and [%s] isn't established", realm));
    }
  }

  private String cacheKey(AccessTokenVo accessTokenVo) {
    return accessTokenVo.getContent() + "\n" + accessTokenVo.getSrcPattern() + "\n" + accessTokenVo.getDstPattern();
  }

  private String generateContent() {
    // With start and end both 0, no char set, and both letters and numbers set, the 20 characters
    // are letters and digits drawn from the SecureRandom.
    return RandomStringUtils.random(RAW_LENGTH, 0, 0, true, true, null, RANDOM) + AT_DELIMITER + localRealm;
  }

  /**
   * Content without "-" is treated as local. Splitting at the first "-" keeps a realm that itself
   * contains "-" whole: "x1y2-A-B" yields "A-B".
   */
  private String extractRealm(String content) {
    String realm = localRealm;
    int index = content.indexOf(AT_DELIMITER);
    if (index != -1) {
      realm = content.substring(index + 1);
    }
    return realm;
  }

  /**
   * Both the configuration switch and the session's authorization for the named permission must
   * hold.
   */
  private boolean checkTokenAdminPerm(SessionVo sessionVo, String adminPerm) {
    return enableTokenAdminPerm && AuthUtil.checkAuthorized(sessionVo, adminPerm);
  }

}
