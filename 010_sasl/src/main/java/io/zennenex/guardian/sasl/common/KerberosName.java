package io.zennenex.guardian.sasl.common;

/**
 * A Kerberos principal of the form name[/host][@REALM].
 */
public class KerberosName {
    private final String name;

    public KerberosName(String principal) {
        this.name = principal.split("[/@]", 2)[0];
    }

    /**
     * The short name: the principal's first part, without host and realm.
     */
    public String getName() {
        return name;
    }
}
