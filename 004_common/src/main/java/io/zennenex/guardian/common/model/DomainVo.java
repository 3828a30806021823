/*
 * Value object describing a domain: its realm, an optional LDAP suffix and a list of server
 * entries. Identity rests on the realm alone, so equals and hashCode ignore the servers and the
 * suffix. The copy constructor and clone both build a new list of cloned servers, while the
 * list-taking constructors and setServers keep the caller's list itself.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

@Api(value = "DomainVo",
     description = "Domain info")
public class DomainVo {

  @ApiModelProperty(required = true, value = "Guardian server info")
  private List<GuardianServerVo> servers;

  @ApiModelProperty(required = true, value = "Realm")
  private String realm;

  @ApiModelProperty(required = false, value = "Ldap domain, eg. dc=tdh")
  private String ldapSuffix;

  public DomainVo() {
  }

  public DomainVo(String realm) {
    this.realm = realm;
  }

  /**
   * Copies the domain as clone does: each server is copied too, so changing the copy's servers
   * leaves the original untouched.
   */
  public DomainVo(DomainVo other) {
    this.realm = other.realm;
    this.ldapSuffix = other.ldapSuffix;
    if (other.servers != null) {
      this.servers = new ArrayList<>();
      for (GuardianServerVo server : other.servers) {
        this.servers.add(server.clone());
      }
    }
  }

  /**
   * Stores the given list as is, so later changes the caller makes to it show through this object.
   */
  public DomainVo(List<GuardianServerVo> servers, String realm) {
    this.servers = servers;
    this.realm = realm;
  }

  public DomainVo(List<GuardianServerVo> servers, String realm, String ldapSuffix) {
    this.servers = servers;
    this.realm = realm;
    this.ldapSuffix = ldapSuffix;
  }

  public List<GuardianServerVo> getServers() {
    return servers;
  }

  public void setServers(List<GuardianServerVo> servers) {
    this.servers = servers;
  }

  public String getRealm() {
    return realm;
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }

  public String getLdapSuffix() {
    return ldapSuffix;
  }

  public void setLdapSuffix(String ldapSuffix) {
    this.ldapSuffix = ldapSuffix;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DomainVo domainVo = (DomainVo) o;

    // Only the realm is compared: two domains with realm "A" but different servers are equal,
    // which matches hashCode below.
    return realm != null ? realm.equals(domainVo.realm) : domainVo.realm == null;

  }

  @Override
  public int hashCode() {
    return realm != null ? realm.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "DomainVo{"
        + "servers="
        + StringUtils.asString(servers)
        + ", realm='"
        + realm
        + '\''
        + ", ldapSuffix='"
        + ldapSuffix
        + '\''
        + '}';
  }

  @Override
  public DomainVo clone() {
    // A null server list stays null in the copy rather than becoming an empty list.
    if (this.servers != null) {
      List<GuardianServerVo> servers = new ArrayList<>();
      for (GuardianServerVo server : this.servers) {
        servers.add(server.clone());
      }
      // Passes the new list to the three-argument constructor, which stores it without copying
      // again.
      return new DomainVo(servers, realm, ldapSuffix);
    }
    else {
      return new DomainVo(null, realm, ldapSuffix);
    }
  }

}
