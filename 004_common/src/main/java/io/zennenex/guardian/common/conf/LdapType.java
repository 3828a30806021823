/*
 * Lists the two LDAP server kinds, OpenLDAP and ApacheDS, as enum constants.
 */
package io.zennenex.guardian.common.conf;

public enum LdapType {
    OPENLDAP,
    APACHEDS;
}
