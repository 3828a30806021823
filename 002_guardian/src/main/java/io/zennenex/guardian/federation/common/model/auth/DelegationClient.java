/*
 * Describes a client that delegates authorization for a tenant. It is built through the nested
 * Builder and compared by value. OAUTH2 is its only protocol type, and that type's settings live
 * in a string-to-string attribute map keyed by the OAuth2Attributes constants. equals compares
 * tenants through NamingUtil.isSameTenant, while hashCode lowercases the tenant before hashing.
 * toString replaces the value stored under the secret key with a mask, so that value is not
 * printed.
 */
package io.zennenex.guardian.federation.common.model.auth;

import io.zennenex.guardian.federation.common.util.NamingUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DelegationClient {
    public enum Type {
        /** The delegation authorization uses the oauth2 protocol. */
        OAUTH2
    }

    /**
     * Attribute keys used by delegation clients of type OAUTH2.
     */
    public static class OAuth2Attributes {
        public static final String ID = "id";
        public static final String SECRET = "secret";
        public static final String AUTH_URL = "authUrl";
        public static final String TOKEN_URL = "tokenUrl";
        public static final String TOKEN_PARAMETER_NAME = "tokenParameterName";
        public static final String PROFILE_URL = "profileUrl";
        public static final String PROFILE_PATH = "profilePath";
        public static final String PROFILE_ID_ATTR = "profileIdAttr";
        public static final String ACCESS_TOKEN_VERB = "accessTokenVerb";
        public static final String PROFILE_VERB = "profileVerb";
        public static final String CLIENT_CREDENTIALS_AS_HEADER = "clientCredentialsAsHeader";
        public static final String ACCESS_TOKEN_AS_HEADER = "accessTokenAsHeader";
        public static final String REDIRECT_URI = "redirectUri";
        public static final String WITH_STATE = "withState";
        /**
         * The private constructor leaves this class as a holder of key constants only.
         */
        private OAuth2Attributes() {}
    }

    private String clientName;
    private String tenant;
    private Type type;
    /**
     * For an OAUTH2 client this holds the values named by OAuth2Attributes. It is the map instance
     * the builder held, not a copy, and getAttributes returns that same instance.
     */
    private Map<String, String> attributes;

    private DelegationClient() {}

    /**
     * Copies the builder's fields one by one. The attributes map is shared by reference, so
     * addAttribute calls made on the same builder after build() also change this object.
     */
    public DelegationClient(Builder builder) {
        this.clientName = builder.clientName;
        this.tenant = builder.tenant;
        this.type = builder.type;
        this.attributes = builder.attributes;
    }

    public static class Builder {
        private String clientName;
        private String tenant;
        private Type type;
        /**
         * Starts as an empty HashMap so addAttribute works without a prior attributes call.
         * Passing null to attributes(...) makes a later addAttribute throw NullPointerException.
         * Adding an existing key replaces its value.
         */
        private Map<String, String> attributes = new HashMap<>();

        public Builder clientName(String clientName) {
            this.clientName = clientName;
            return this;
        }

        public Builder tenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder attributes(Map<String, String> attributes) {
            this.attributes = attributes;
            return this;
        }

        public Builder addAttribute(String k, String v) {
            this.attributes.put(k, v);
            return this;
        }

        public DelegationClient build() {
           return new DelegationClient(this);
        }
    }

    public String getClientName() {
        return clientName;
    }

    public String getTenant() {
        return tenant;
    }

    public Type getType() {
        return type;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DelegationClient)) {
            return false;
        }
        DelegationClient that = (DelegationClient) o;
        // Tenants go through NamingUtil.isSameTenant rather than Objects.equals. Attribute maps
        // use Map equality, so their insertion order does not matter.
        return Objects.equals(clientName, that.clientName) &&
                NamingUtil.isSameTenant(tenant, that.tenant) &&
                type == that.type &&
                Objects.equals(attributes, that.attributes);
    }

    @Override
    public int hashCode() {
        // Lowercasing makes tenant values that differ only by case hash alike, for example "Main"
        // and "main" both hash as "main". This must stay in line with isSameTenant, because equal
        // objects need equal hash codes.
        String finalTenant = tenant != null ? tenant.toLowerCase() : tenant;
        return Objects.hash(clientName, finalTenant, type, attributes);
    }

    @Override
    public String toString() {
        return "DelegationClient{" +
                "clientName='" + clientName + '\'' +
                ", tenant='" + tenant + '\'' +
                ", type=" + type +
                ", attributes='" + maskedAttributes() + "'" +
                '}';
    }

    /**
     * Returns the stored map unchanged when it is null or has no secret key, so no copy is made.
     * Otherwise it returns a copy with the secret set to ****. For example, {id=app, secret=x}
     * prints with secret=**** while the stored map keeps x.
     */
    private Map<String, String> maskedAttributes() {
        if (attributes == null || !attributes.containsKey(OAuth2Attributes.SECRET)) {
            return attributes;
        }
        Map<String, String> masked = new HashMap<>(attributes);
        masked.put(OAuth2Attributes.SECRET, "****");
        return masked;
    }
}
