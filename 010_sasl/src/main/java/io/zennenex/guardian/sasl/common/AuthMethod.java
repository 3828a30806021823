package io.zennenex.guardian.sasl.common;

/**
 * The authentication methods of the SASL handshake, each with the SASL mechanism it runs.
 * SIMPLE runs no mechanism, its name is empty.
 */
public enum AuthMethod {
    SIMPLE(""),
    KERBEROS("GSSAPI"),
    TOKEN("DIGEST-MD5"),
    PLAIN("PLAIN");

    private final String mechanismName;

    AuthMethod(String mechanismName) {
        this.mechanismName = mechanismName;
    }

    public String getMechanismName() {
        return mechanismName;
    }
}
