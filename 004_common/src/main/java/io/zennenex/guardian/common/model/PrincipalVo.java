/*
 * Identifies a principal by its kind and its name. The static factories user, role and group fix
 * the kind, so callers pass only the name. equals and hashCode use both fields and compare the
 * name case-sensitively, so a user and a role with the same name stay distinct. The object can
 * serve as a map key or set element as long as it is not changed.
 */
package io.zennenex.guardian.common.model;

public class PrincipalVo {
    private PrincipalType principalType;
    private String principal;

    public PrincipalVo() {
    }

    public PrincipalVo(PrincipalType principalType, String principal) {
        this.principalType = principalType;
        this.principal = principal;
    }

    public static PrincipalVo user(String username) {
        return new PrincipalVo(PrincipalType.USER, username);
    }

    public static PrincipalVo role(String roleName) {
        return new PrincipalVo(PrincipalType.ROLE, roleName);
    }

    public static PrincipalVo group(String groupName) {
        return new PrincipalVo(PrincipalType.GROUP, groupName);
    }

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public PrincipalType getPrincipalType() {
        return principalType;
    }

    public void setPrincipalType(PrincipalType principalType) {
        this.principalType = principalType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Requires an exact class match, so a subclass instance never equals a PrincipalVo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PrincipalVo that = (PrincipalVo) o;

        if (principalType != that.principalType) {
            return false;
        }
        return principal != null ? principal.equals(that.principal) : that.principal == null;
    }

    @Override
    public int hashCode() {
        int result = principalType != null ? principalType.hashCode() : 0;
        // Combines the fields with the usual 31 multiplier; a null field adds 0, so two all-null
        // instances both hash to 0 and are equal.
        result = 31 * result + (principal != null ? principal.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PrincipalVo{" +
                "principal='" + principal + '\'' +
                ", principalType=" + principalType +
                '}';
    }
}
