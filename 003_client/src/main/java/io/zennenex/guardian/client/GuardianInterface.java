package io.zennenex.guardian.client;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.exception.GuardianClientException;

/**
 * GuardianInterface presents all the common method for GuardianAdmin and GuardianClient
 */
public interface GuardianInterface<GI extends GuardianInterface> {

  /**
   * Returns the self type GI, so GuardianAdmin and GuardianClient each get their own type back and
   * can chain calls without a cast. Unlike the login methods, it declares no checked exception.
   */
  GI authWithAccessToken(String accessToken);
  /**
   * login as the user specified in the config
   */
  void login() throws GuardianClientException;

  /**
   * login as the accessToken user specified in the config
   */
  void authWithAccessToken() throws GuardianClientException;

  /**
   * login as the user specified in the config
   *
   * @param keytab     use keytab if true
   */
  void login(boolean keytab) throws GuardianClientException;

  /**
   * Login as given user.
   *
   * @param userName          name of user to log in as
   * @param keytabOrPassword  keytab or password of the user
   */
  void login(String userName, String keytabOrPassword) throws GuardianClientException;

  /**
   * log in as the user specified
   *
   * @param userName   login user
   * @param password   login password
   * @param createUgi  create temporary UGI
   */
  void login(String userName, String password, boolean createUgi)
      throws GuardianClientException;

  /**
   * Login as the user specified in the config.
   */
  void loginSpnego() throws GuardianClientException;

  /**
   * Logout from Guardian Server.
   */
  void logout() throws GuardianClientException;
  /**
   * get the component that the client belongs to.
   * @return component name
   * @throws GuardianClientException
   */
  String getComponent() throws GuardianClientException;

  /**
   * Declares no checked exception, unlike getComponent.
   */
  GuardianConfiguration getConf();
}
