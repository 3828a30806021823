/*
 * Validates an access token by calling a user-info endpoint and turns the response into a
 * TokenAssertion carrying the user name, the token and the remaining response attributes. The user
 * name comes from the first configured principal key present in the response, and a suffix can
 * optionally be removed from it. Both settings are changed through setters and take effect on the
 * next validate call. Failures other than an invalid token reach the caller as an AuthException.
 */
package io.zennenex.guardian.federation.utils.oauth2.common.validator;

import io.zennenex.guardian.federation.com.fasterxml.jackson.core.type.TypeReference;
import io.zennenex.guardian.federation.common.util.NamingUtil;
import io.zennenex.guardian.federation.org.apache.commons.lang.StringUtils;
import io.zennenex.guardian.federation.utils.common.Assertion;
import io.zennenex.guardian.federation.utils.common.AuthException;
import io.zennenex.guardian.federation.utils.common.CredentialValidator;
import io.zennenex.guardian.federation.utils.oauth2.client.OAuth2Client;
import io.zennenex.guardian.federation.utils.oauth2.client.OAuth2ClientBuilder;
import io.zennenex.guardian.federation.utils.oauth2.client.OAuth2ClientException;
import io.zennenex.guardian.federation.utils.oauth2.common.OAuth2Credential;
import io.zennenex.guardian.federation.utils.oauth2.common.TokenAssertion;
import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2TokenWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public class OAuth2TokenValidator implements CredentialValidator {
    /**
     * The keys are searched in this order, so for a response of {client_id: app, user: bob} the
     * user becomes app and user stays among the attributes.
     */
    private String[] principalKeys = {"user_name", "client_id", "user"};
    private String nameSuffix;
    private String userInfoEndpoint;
    private OAuth2Client client;
    private boolean nameSuffixCaseSensitive;
    protected OAuth2TokenWrapper tokenWrapper;

    public OAuth2TokenValidator(String[] baseUrls, String userInfoEndpoint, OAuth2Credential credential) {
        this.userInfoEndpoint = userInfoEndpoint;
        this.tokenWrapper = credential.getTokenWrapper();
        this.client = new OAuth2ClientBuilder()
                .baseUrls(baseUrls)
                .clientId(credential.getClientId())
                .clientSecret(credential.getClientSecret())
                .build();
    }

    public OAuth2TokenValidator(OAuth2Client client, String userInfoEndpoint, OAuth2TokenWrapper tokenWrapper) {
        this.client = client;
        this.userInfoEndpoint = userInfoEndpoint;
        this.tokenWrapper = tokenWrapper;
    }

    @Override
    public Assertion validate() throws AuthException {
        try {
            // The response is copied into a LinkedHashMap so the principal key can be removed
            // without changing the map the client returned, while the response's key order is
            // kept.
            Map<String, Object> responseMap = new LinkedHashMap<>(client.requestUserInfo(userInfoEndpoint,
                    tokenWrapper.getAccessToken(), new TypeReference<Map<String, Object>>() {}));

            // A principal value that is not a String fails this cast with a ClassCastException,
            // which the catch below turns into an AuthException.
            String user = (String) extractPrincipal(responseMap);
            if (user == null) {
                throw new AuthException("Failed to parse username from response");
            }
            // Suffix removal is skipped while no suffix has been set or the suffix is empty;
            // NamingUtil decides how the case flag is applied.
            user = StringUtils.isEmpty(nameSuffix) ?
                    user : NamingUtil.removeUserIdSuffix(user, nameSuffix, nameSuffixCaseSensitive);
            return new TokenAssertion(user, tokenWrapper, responseMap);
        } catch (Exception e) {
            // an invalid token yields an empty assertion instead of an error
            if (e instanceof OAuth2ClientException &&
                    "invalid_token".equals(((OAuth2ClientException) e).getErrorType())) {
                return new TokenAssertion();
            }
            throw e instanceof AuthException ? (AuthException) e : new AuthException(e);
        }
    }

    public void removeNameSuffix(String suffix, boolean caseSensitive) {
        this.nameSuffix = suffix;
        this.nameSuffixCaseSensitive = caseSensitive;
    }

    /**
     * A null or empty array is ignored, and the previous keys stay in effect.
     */
    public void setPrincipalKeys(String[] keys) {
        if (keys != null && keys.length > 0) {
            this.principalKeys = keys;
        }
    }

    // takes the first matching principal key out of the map, so it is not kept among the other attributes
    private Object extractPrincipal(Map<String, Object> map) {
        for (String key : principalKeys) {
            if (map.containsKey(key)) {
                return map.remove(key);
            }
        }

        return null;
    }
}
