/*
 * Value object for a principal name, password and realm, where the shorter constructors fill the
 * missing parts with empty strings. Equality and hashing use only the name and realm, treat null
 * and empty alike, and ignore the password. toString renders name@realm, or the bare name when the
 * realm is null or empty.
 */
package io.zennenex.guardian.core.entity;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class Principal {

    /**
     * The principal name.
     */
    private String principal;

    /**
     * The password.
     */
    private String password;

    /**
     * The realm.
     */
    private String realm;

    public Principal(String principal, String password, String realm) {
        this.principal = principal;
        this.password = password;
        this.realm = realm;
    }

    public Principal(String principal, String password) {
        this(principal, password, "");
    }

    public Principal(String principal) {
        this(principal, "", "");
    }

    public String getPrincipal() {
        return principal;
    }

    public String getPassword() {
        return password;
    }

    public String getRealm() {
        return realm;
    }

    /**
     * The realm is the only mutable field and feeds equals and hashCode, so changing it while the
     * object sits in a hash-based collection leaves it filed under its old hash.
     */
    public void setRealm(String realm) {
        this.realm = realm;
    }

    /**
     * Checks run in order: two empty names are equal whatever their realms, and one empty name is
     * unequal. Then two empty realms compare names only, one empty realm is unequal, and otherwise
     * name and realm must both match. Example: (svc, pw, null) equals (svc), since both realms are
     * empty, but not (svc, pw, CORP).
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Principal)) {
            return false;
        }
        Principal that = (Principal) obj;

        if (StringUtils.isEmpty(principal) && StringUtils.isEmpty(that.principal)) {
            return true;
        }
        if (StringUtils.isEmpty(principal) || StringUtils.isEmpty(that.principal)) {
            return false;
        }

        if (StringUtils.isEmpty(realm) && StringUtils.isEmpty(that.realm)) {
            return principal.equals(that.principal);
        }
        if (StringUtils.isEmpty(realm) || StringUtils.isEmpty(that.realm)) {
            return false;
        }

        return principal.equals(that.principal) && realm.equals(that.realm);
    }

    /**
     * Empty names all hash to 0, matching equals. Otherwise a null or empty realm contributes 0
     * either way to Objects.hash, so principals that equals treats alike also hash alike.
     */
    @Override
    public int hashCode() {
        if (StringUtils.isEmpty(principal)) {
            return 0;
        }
        return Objects.hash(principal, realm);
    }

    @Override
    public String toString() {
        if (realm == null || realm.equals("")) {
            return principal;
        }
        else {
            return principal + "@" + realm;
        }
    }
}
