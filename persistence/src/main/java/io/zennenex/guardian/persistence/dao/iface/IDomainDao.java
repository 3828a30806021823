package io.zennenex.guardian.persistence.dao.iface;

import io.zennenex.guardian.common.exception.GuardianException;

/**
 * Trusted domains, as JSON under their realm.
 */
public interface IDomainDao {

    /**
     * Stores the domain of the realm, replacing one stored before.
     */
    void addDomain(String realm, String domainJson) throws GuardianException;

    void updateDomain(String realm, String domainJson) throws GuardianException;

    void deleteDomain(String realm) throws GuardianException;

    /**
     * The JSON of the realm's domain, or null when none is stored.
     */
    String getDomain(String realm) throws GuardianException;
}
