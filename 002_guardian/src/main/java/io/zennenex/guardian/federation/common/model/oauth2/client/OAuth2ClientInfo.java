/*
 * Carries the settings of an OAuth2 client registration: type, application name, tenant, redirect
 * URIs, token lifetimes and extra info. These are assembled through the nested Builder, and the
 * client id and secret are attached afterwards by withCredential or the setters. Getters for the
 * redirect URI set and the additional-info map return fresh copies, whereas the setters and the
 * builder store the caller's collections directly. toString prints every field but passes the
 * secret through Utils.hide.
 */
package io.zennenex.guardian.federation.common.model.oauth2.client;

import io.zennenex.guardian.federation.common.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class OAuth2ClientInfo {

    private OAuth2ClientType type;
    private String appName;
    private String tenant;
    private Set<String> redirectUris;
    /**
     * Boxed, so these stay null when the builder never set them, which keeps that case apart from
     * zero.
     */
    private Integer accessTokenValiditySeconds;
    private Integer refreshTokenValiditySeconds;
    private Map<String, Object> additionalInfo;

    // after created
    private String clientId;
    /**
     * Both constructors leave this null; only withCredential or setClientSecret fill it.
     */
    private String clientSecret;

    private OAuth2ClientInfo() {
    }

    /**
     * Takes the builder's redirect URI set and additional-info map by reference. Further
     * addRedirectUri or addAdditionalInfo calls on the same builder therefore change this object
     * too.
     */
    private OAuth2ClientInfo(Builder builder) {
        this.type = builder.type;
        this.appName = builder.appName;
        this.tenant = builder.tenant;
        this.redirectUris = builder.redirectUris;
        this.accessTokenValiditySeconds = builder.accessTokenValiditySeconds;
        this.refreshTokenValiditySeconds = builder.refreshTokenValiditySeconds;
        this.additionalInfo = builder.additionalInfo;
    }


    /**
     * Mutates and returns this same instance rather than a copy. That lets a freshly built object
     * be chained, as in new Builder().appName(a).build().withCredential(id, secret).
     */
    public OAuth2ClientInfo withCredential(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        return this;
    }

    public OAuth2ClientType getType() {
        return type;
    }

    public String getAppName() {
        return appName;
    }

    public String getTenant() {
        return tenant;
    }

    public Set<String> getRedirectUris() {
        // Hands back a new HashSet on each call, so callers editing the result do not change this
        // object. A null field is returned as null rather than as an empty set.
        return redirectUris == null ? null : new HashSet<>(redirectUris);
    }

    public Integer getAccessTokenValiditySeconds() {
        return accessTokenValiditySeconds;
    }

    public Integer getRefreshTokenValiditySeconds() {
        return refreshTokenValiditySeconds;
    }

    public Map<String, Object> getAdditionalInfo() {
        // Shallow copy: the map is new, but the values inside are the same objects, so mutating a
        // value still affects this object.
        return additionalInfo == null ? null : new HashMap<>(additionalInfo);
    }

    public void setType(OAuth2ClientType type) {
        this.type = type;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public void setRedirectUris(Set<String> redirectUris) {
        // Stores the given set itself; only the getter makes a copy.
        this.redirectUris = redirectUris;
    }

    public void setAccessTokenValiditySeconds(Integer accessTokenValiditySeconds) {
        this.accessTokenValiditySeconds = accessTokenValiditySeconds;
    }

    public void setRefreshTokenValiditySeconds(Integer refreshTokenValiditySeconds) {
        this.refreshTokenValiditySeconds = refreshTokenValiditySeconds;
    }

    public void setAdditionalInfo(Map<String, Object> additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("OAuth2ClientInfo{");
        sb.append("type=").append(type);
        sb.append(", appName='").append(appName).append('\'');
        sb.append(", tenant='").append(tenant).append('\'');
        sb.append(", redirectUris=").append(redirectUris);
        sb.append(", accessTokenValiditySeconds=").append(accessTokenValiditySeconds);
        sb.append(", refreshTokenValiditySeconds=").append(refreshTokenValiditySeconds);
        sb.append(", additionalInfo=").append(additionalInfo);
        sb.append(", clientId='").append(clientId).append('\'');
        // Only the secret goes through Utils.hide; the client id and every other field are printed
        // as stored.
        sb.append(", clientSecret='").append(Utils.hide(clientSecret)).append("'");
        sb.append('}');
        return sb.toString();
    }

    public static class Builder {
        private OAuth2ClientType type;
        private String appName;
        private String tenant;
        /**
         * Empty by default so addRedirectUri can be used on its own. Adding the same URI twice
         * keeps one entry, and redirectUris(null) makes a later addRedirectUri throw
         * NullPointerException.
         */
        private Set<String> redirectUris = new HashSet<>();
        private Integer accessTokenValiditySeconds;
        private Integer refreshTokenValiditySeconds;
        /**
         * Empty by default for addAdditionalInfo. A repeated key replaces the earlier value, and
         * additionalInfo(null) makes a later addAdditionalInfo throw NullPointerException.
         */
        private Map<String, Object> additionalInfo = new HashMap<>();

        public Builder type(OAuth2ClientType type) {
            this.type = type;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder tenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder redirectUris(Set<String> redirectUris) {
            this.redirectUris = redirectUris;
            return this;
        }

        public Builder addRedirectUri(String redirectUri) {
            this.redirectUris.add(redirectUri);
            return this;
        }

        public Builder accessTokenValiditySeconds(Integer accessTokenValiditySeconds) {
            this.accessTokenValiditySeconds = accessTokenValiditySeconds;
            return this;
        }

        public Builder refreshTokenValiditySeconds(Integer refreshTokenValiditySeconds) {
            this.refreshTokenValiditySeconds = refreshTokenValiditySeconds;
            return this;
        }

        public Builder additionalInfo(Map<String, Object> additionalInfo) {
            this.additionalInfo = additionalInfo;
            return this;
        }

        public Builder addAdditionalInfo(String key, Object value) {
            this.additionalInfo.put(key, value);
            return this;
        }

        /**
         * Does not set clientId or clientSecret; they stay null until withCredential or the
         * setters run.
         */
        public OAuth2ClientInfo build() {
            return new OAuth2ClientInfo(this);
        }
    }
}
