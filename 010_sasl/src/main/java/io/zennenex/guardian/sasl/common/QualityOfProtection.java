package io.zennenex.guardian.sasl.common;

/**
 * The quality of protection asked of the SASL mechanism, as the value of {@link javax.security.sasl.Sasl#QOP}.
 */
public enum QualityOfProtection {
    AUTHENTICATION("auth"),
    INTEGRITY("auth-int"),
    PRIVACY("auth-conf");

    private final String saslQop;

    QualityOfProtection(String saslQop) {
        this.saslQop = saslQop;
    }

    public String getSaslQop() {
        return saslQop;
    }
}
