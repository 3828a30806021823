/*
 * Value object carrying a Kerberos principal name, its password and the trusted realm it relates
 * to, with plain getters and setters.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Krb5PrincipalVo",
          description = "Principal object for cross-auth purpose")
public class Krb5PrincipalVo {

  @ApiModelProperty(required = true, value = "full principal")
  private String principal;

  @ApiModelProperty(required = true, value = "principal's password")
  private String password;

  @ApiModelProperty(required = true, value = "trusted realm")
  private String realm;

  public Krb5PrincipalVo() {
  }

  /**
   * Stores all three strings as given; no format check is made on the principal or the realm.
   */
  public Krb5PrincipalVo(String principal, String password, String realm) {
    this.principal = principal;
    this.password = password;
    this.realm = realm;
  }

  public void setPrincipal(String principal) {
    this.principal = principal;
  }

  public String getPrincipal() {
    return principal;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }

  public String getRealm() {
    return realm;
  }

  /**
   * The password field is left out of the text, so logging this object does not print it.
   */
  @Override
  public String toString() {
    return "Krb5PrincipalVo{"
        + "principal='"
        + principal
        + '\''
        + ", realm='"
        + realm
        + '\''
        + '}';
  }
}
