package io.zennenex.guardian.server.boot.entity.request;

import java.util.List;

/**
 * Request body naming the principals whose keys go into one keytab.
 */
public class KeytabPrincipalEntity {

    private List<String> principals;

    public List<String> getPrincipals() {
        return principals;
    }

    public void setPrincipals(List<String> principals) {
        this.principals = principals;
    }

    @Override
    public String toString() {
        return String.valueOf(principals);
    }
}
