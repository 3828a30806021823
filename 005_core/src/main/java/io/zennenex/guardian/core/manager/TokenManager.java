/*
 * Issues opaque login tokens. encode stores a username under a random UUID in an in-memory Guava
 * cache whose entries expire a fixed time after being written, decode maps the token back, and
 * removeToken drops it early. Tokens exist only in this process's memory, so they do not survive a
 * restart.
 */
package io.zennenex.guardian.core.manager;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class TokenManager {
    private static final Logger LOG = LoggerFactory.getLogger(TokenManager.class);

    private long timeout;

    private Cache<UUID, String> tokenCache;

    private TokenManager() {
        GuardianConfiguration conf = new GuardianConfiguration();

        // configured in milliseconds, kept in seconds
        this.timeout = conf.getLong(GuardianVars.GUARDIAN_SERVER_COOKIE_EXPIRED_TIME.varname,
                GuardianVars.GUARDIAN_SERVER_COOKIE_EXPIRED_TIME.defaultLongVal) / 1000;

        tokenCache = CacheBuilder.newBuilder().expireAfterWrite(timeout, TimeUnit.SECONDS).build();
    }

    private static TokenManager instance = new TokenManager();

    public static TokenManager getInstance() {
        return instance;
    }

    public String encode(String username) {
        UUID uuid = UUID.randomUUID();
        tokenCache.put(uuid, username);
        return uuid.toString();
    }

    /**
     * Malformed strings and unknown, removed or expired tokens all raise 54013, told apart only by
     * the message.
     */
    public String decode(String token) throws Exception {
        UUID uuid;
        try {
            uuid = UUID.fromString(token);
        } catch (IllegalArgumentException e) {
            LOG.warn("Invalid token format, {}", token);
            throw new GuardianException(54013, new String[]{"Invalid token format"});
        }

        String username = tokenCache.getIfPresent(uuid);
        if (username == null) {
            LOG.warn("Cannot get username from UUID {}", token);
            throw new GuardianException(54013, new String[]{"Token has expired"});
        }
        return username;
    }

    public void removeToken(String token) {
        try {
            // A malformed or null token is logged and ignored, so callers never see an exception
            // from this method.
            tokenCache.invalidate(UUID.fromString(token));
        } catch (Exception e) {
            LOG.warn("Exception occurred when remove token {}", token, e);
        }
    }

    /**
     * In seconds, after the truncation above.
     */
    public long getTimeout() {
        return timeout;
    }
}
