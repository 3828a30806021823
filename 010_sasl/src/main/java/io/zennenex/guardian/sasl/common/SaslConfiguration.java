/*
 * Holds the settings the SASL server reads: accepted auth methods, quality of protection, service
 * principal, fallback flag, renewal fraction and proxy-user policy. Instances come only from the
 * nested Builder. Its fields start at defaults and are overwritten by chained setters. build()
 * hands the builder to the private constructor, which copies each field across. The result exposes
 * getters only, though its fields stay visible inside the package.
 */
package io.zennenex.guardian.sasl.common;

import java.util.Collections;
import java.util.List;

public class SaslConfiguration {

    List<AuthMethod> authMethods;
    QualityOfProtection qop;
    String servicePrincipal;
    boolean allowFallbackToSimple;
    float percentageToRenew;
    ProxyUserPolicy proxyUserPolicy;

    private SaslConfiguration(Builder builder) {
        this.authMethods = builder.authMethods;
        this.qop = builder.qop;
        this.servicePrincipal = builder.servicePrincipal;
        this.allowFallbackToSimple = builder.allowFallbackToSimple;
        this.percentageToRenew = builder.percentageToRenew;
        this.proxyUserPolicy = builder.proxyUserPolicy;
    }

    public List<AuthMethod> getAuthMethods() {
        return authMethods;
    }

    public String getServicePrincipal() {
        return servicePrincipal;
    }

    public QualityOfProtection getQop() {
        return qop;
    }

    public float getPercentageToRenew() {
        return percentageToRenew;
    }

    public boolean isAllowFallbackToSimple() {
        return allowFallbackToSimple;
    }

    public ProxyUserPolicy getProxyUserPolicy() {
        return proxyUserPolicy;
    }

    public static class Builder {
        /**
         * Any setting left unset keeps these defaults: SIMPLE as the only method,
         * authentication-only QOP and no service principal, so the server skips principal parsing.
         * Fallback is off, the renewal fraction is 0.8, and the proxy policy list is empty, which
         * the policy class describes as letting no user impersonate another.
         */
        private List<AuthMethod> authMethods = Collections.singletonList(AuthMethod.SIMPLE);
        private QualityOfProtection qop = QualityOfProtection.AUTHENTICATION;
        private String servicePrincipal = null;
        private boolean allowFallbackToSimple = false;
        private float percentageToRenew = 0.8f;
        private ProxyUserPolicy proxyUserPolicy = new ProxyUserPolicy();

        public Builder authMethods(List<AuthMethod> authMethods) {
            this.authMethods = authMethods;
            return this;
        }

        public Builder qop(QualityOfProtection qop) {
            this.qop = qop;
            return this;
        }

        public Builder servicePrincipal(String servicePrincipal) {
            this.servicePrincipal = servicePrincipal;
            return this;
        }

        public Builder allowFallbackToSimple(boolean allowFallbackToSimple) {
            this.allowFallbackToSimple = allowFallbackToSimple;
            return this;
        }

        public Builder percentageToRenew(float percentageToRenew) {
            this.percentageToRenew = percentageToRenew;
            return this;
        }

        public Builder proxyUserPolicy(ProxyUserPolicy proxyUserPolicy) {
            this.proxyUserPolicy = proxyUserPolicy;
            return this;
        }

        /**
         * Each call makes a new configuration from the builder's current values. Fields are copied
         * as references, so a method list or policy object passed in is shared with every
         * configuration built from it, not copied.
         */
        public SaslConfiguration build() {
            return new SaslConfiguration(this);
        }
    }

    @Override
    public String toString() {
        return "SaslConfiguration{" +
                "allowFallbackToSimple=" + allowFallbackToSimple +
                ", authMethods=" + authMethods +
                ", qop=" + qop +
                ", servicePrincipal='" + servicePrincipal + '\'' +
                ", percentageToRenew=" + percentageToRenew +
                ", proxyUserPolicy=" + proxyUserPolicy +
                '}';
    }
}
