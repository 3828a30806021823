/*
 * Puts a short-lived, process-wide cache in front of the user-info validation done by
 * OAuth2TokenValidator, keyed by the access token string. On a cache miss the parent validate runs
 * once and its Assertion is stored. Later calls with the same token, from any instance, reuse that
 * Assertion until it expires, so repeated checks of one token skip the remote call.
 */
package io.zennenex.guardian.federation.utils.oauth2.common.validator;

import io.zennenex.guardian.federation.com.google.common.cache.Cache;
import io.zennenex.guardian.federation.com.google.common.cache.CacheBuilder;
import io.zennenex.guardian.federation.utils.common.Assertion;
import io.zennenex.guardian.federation.utils.common.AuthException;
import io.zennenex.guardian.federation.utils.oauth2.client.OAuth2Client;
import io.zennenex.guardian.federation.utils.oauth2.common.OAuth2Credential;
import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2TokenWrapper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class OAuth2TokenCacheableValidator extends OAuth2TokenValidator {
    private static final long MAXIMUM_SIZE = 200L;
    private static final long DEFAULT_EXPIRE_AFTER_WRITE = 60;
    private static final long DEFAULT_EXPIRE_AFTER_ACCESS = 20;

    /**
     * Static, so all instances share it. It holds at most 200 entries, each dropped 20 seconds
     * after its last read or 60 seconds after it was stored, whichever comes first. An empty
     * assertion returned for an invalid token is cached the same way as any other result.
     */
    private static final Cache<String, Assertion> LOCAL_CACHE = CacheBuilder.newBuilder()
            .maximumSize(MAXIMUM_SIZE)
            .expireAfterAccess(DEFAULT_EXPIRE_AFTER_ACCESS, TimeUnit.SECONDS)
            .expireAfterWrite(DEFAULT_EXPIRE_AFTER_WRITE, TimeUnit.SECONDS)
            .build();


    public OAuth2TokenCacheableValidator(String[] baseUrls, String userInfoEndpoint, OAuth2Credential credential) {
        super(baseUrls, userInfoEndpoint, credential);
    }

    public OAuth2TokenCacheableValidator(OAuth2Client client, String userInfoEndpoint, OAuth2TokenWrapper tokenWrapper) {
        super(client, userInfoEndpoint, tokenWrapper);
    }

    @Override
    public Assertion validate() throws AuthException {
        try {
            // Guava runs the callable only when the key is absent. A checked AuthException thrown
            // by the parent arrives wrapped in ExecutionException, is not stored in the cache, and
            // is wrapped once more below.
            return LOCAL_CACHE.get(computeKey(), new Callable<Assertion>() {
                @Override
                public Assertion call() throws AuthException {
                    return OAuth2TokenCacheableValidator.super.validate();
                }
            });
        } catch (ExecutionException e) {
            throw new AuthException(e);
        }
    }

    private String computeKey() {
        StringBuilder accessTokenKey = new StringBuilder();
        accessTokenKey.append(tokenWrapper.getAccessToken());
        return accessTokenKey.toString();
    }
}
