/*
 * Carries the address, port, TLS flag and credentials for reaching a Guardian server, as a
 * Swagger-described bean with plain getters and setters. The model annotations describe the access
 * token as an alternative to user and password. The five-argument constructor fills everything
 * except the token, which is why clone copies the token separately.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "GuardianServerVo", description = "Guardian server info")
public class GuardianServerVo {

  @ApiModelProperty(required = true, value = "guardian server address")
  private String serverAddr;

  @ApiModelProperty(required = true, value = "guardian server port")
  private int serverPort;

  @ApiModelProperty(required = false, value = "whether tls is enabled")
  private boolean tlsEnabled;

  @ApiModelProperty(required = true, value = "user used to connect to guardian")
  private String user;

  @ApiModelProperty(required = true, value = "user's password")
  private String password;

  @ApiModelProperty(required = false, value = "access token used to connect to guardian instead of user and password")
  private String accessToken;

  public GuardianServerVo() {
  }

  /**
   * Leaves accessToken null; a caller that connects with a token has to call setAccessToken after
   * construction.
   */
  public GuardianServerVo(String serverAddr, int serverPort, boolean tlsEnabled, String user, String password)
  {
    this.serverAddr = serverAddr;
    this.serverPort = serverPort;
    this.tlsEnabled = tlsEnabled;
    this.user = user;
    this.password = password;
  }

  public String getServerAddr() {
    return serverAddr;
  }

  public void setServerAddr(String serverAddr) {
    this.serverAddr = serverAddr;
  }

  public int getServerPort() {
    return serverPort;
  }

  public void setServerPort(int serverPort) {
    this.serverPort = serverPort;
  }

  public boolean isTlsEnabled() {
    return tlsEnabled;
  }

  public void setTlsEnabled(boolean tlsEnabled) {
    this.tlsEnabled = tlsEnabled;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  /**
   * Prints only the address, port and TLS flag; user, password and accessToken never appear in the
   * returned string.
   */
  @Override
  public String toString() {
    return "GuardianServerVo{" +
        "serverAddr='" + serverAddr + '\'' +
        ", serverPort=" + serverPort +
        ", tlsEnabled=" + tlsEnabled +
        '}';
  }

  /**
   * Builds the copy through the five-argument constructor, then assigns accessToken directly
   * because that constructor has no token parameter; dropping that assignment would give copies a
   * null token. The String fields are shared, and since Strings are immutable, changing a field on
   * one object through a setter never affects the other.
   */
  @Override
  public GuardianServerVo clone(){

    GuardianServerVo copy = new GuardianServerVo(this.serverAddr, this.serverPort, this.tlsEnabled, this.user, this.password);
    copy.accessToken = this.accessToken;
    return copy;
  }
}
