/*
 * Provides REST endpoints that create, list, read, update and delete access tokens. Each handler
 * takes the Fortress Session stored in the HTTP session under "FORTRESS_SESSION" and passes it to
 * AccessTokenManager along with the request data, and the manager does the actual work. The
 * Auditable annotations describe how an aspect records each call. An optional revision parameter,
 * 0 by default, decides whether the hidden flag stays in responses. Below 1 it is set to null on
 * every returned token; at 1 or more it is kept.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.AccessTokenVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.core.manager.AccessTokenManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.directory.fortress.core.model.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/accessToken")
@Api(tags = "accessToken", description = "AccessToken")
public class AccessTokenController {

  /**
   * Injected once through the constructor and shared by all request threads handling this
   * controller.
   */
  private AccessTokenManager accessTokenManager;

  @Autowired
  public AccessTokenController(AccessTokenManager accessTokenManager) {
    this.accessTokenManager = accessTokenManager;
  }

  @PostMapping
  @ApiOperation(value = "Create an access token", notes = "login is needed")
  @Auditable(
    field = AuditField.ACCESS_TOKEN,
    requestClass = "CreateAccessTokenRequest",
    level = AuditLevel.ADD,
    operationFormat = "Add access token [%s]"
  )
  public AccessTokenVo createAccessToken(
      HttpServletRequest request,
      @RequestBody AccessTokenVo accessTokenVo,
      @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision)
      throws GuardianException {

    // request.getSession() creates a new HTTP session when none exists, and in that case the
    // attribute is absent and session is null.
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");

    // The manager never receives a null hidden flag: an omitted value becomes false before
    // creation.
    if (accessTokenVo.isHidden() == null) accessTokenVo.setHidden(false);

    AccessTokenVo tokenVo = accessTokenManager.createAccessToken(session, accessTokenVo);

    // With the default revision 0, the returned token's hidden flag is cleared. With revision=1,
    // it is returned as stored.
    if (tokenVo != null && revision < 1) tokenVo.setHidden(null);

    return tokenVo;
  }

  @GetMapping
  @ApiOperation(value = "Get access tokens by owner", notes = "login is needed")
  @Auditable(
    field = AuditField.ACCESS_TOKEN,
    requestClass = "GetAccessTokenByOwnerRequest",
    level = AuditLevel.READ,
    operationFormat = "Get access tokens of owner [%s], including hidden tokens: [%s]"
  )
  public List<AccessTokenVo> getAccessTokenByOwner(
      HttpServletRequest request,
      @RequestParam(name = "owner", required = false) String owner,
      @RequestParam(name = "getAll", defaultValue = "false", required = false) Boolean getAll,
      @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision)
      throws GuardianException {

    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");

    // Both owner and getAll pass straight through; owner may be null because the parameter is
    // optional.
    List<AccessTokenVo> tokenVos = accessTokenManager.getAccessTokenByOwner(session, owner, getAll);

    if (tokenVos != null && revision < 1) {
      // Mutates each token in the list returned by the manager before it is serialized.
      for (AccessTokenVo tokenVo : tokenVos) tokenVo.setHidden(null);
    }

    return tokenVos;
  }

  @GetMapping("/{id}")
  @ApiOperation(value = "Get access token by id", notes = "login is needed")
  @Auditable(
    field = AuditField.ACCESS_TOKEN,
    requestClass = "GetAccessTokenByIdRequest",
    level = AuditLevel.READ,
    operationFormat = "Get access token [%s]"
  )
  public AccessTokenVo getAccessTokenById(
      HttpServletRequest request,
      @PathVariable("id") Long id,
      @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");

    // A null result passes through and is returned as is.
    AccessTokenVo tokenVo = accessTokenManager.getAccessTokenById(session, id);

    if (tokenVo != null && revision < 1) tokenVo.setHidden(null);

    return tokenVo;
  }

  @PutMapping("/{id}")
  @ApiOperation(value = "Update access token by id", notes = "login is needed")
  @Auditable(
    field = AuditField.ACCESS_TOKEN,
    requestClass = "UpdateAccessTokenRequest",
    level = AuditLevel.UPDATE,
    operationFormat = "Update access token [%s] to [%s]"
  )
  public AccessTokenVo updateAccessTokenById(
      HttpServletRequest request,
      @PathVariable("id") Long id,
      @RequestBody AccessTokenVo accessTokenVo,
      @RequestParam(name = "revision", defaultValue = "0", required = false) Integer revision)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");

    // The path id overwrites any id in the body, so the URL always decides which token is updated.
    accessTokenVo.setId(id);
    AccessTokenVo tokenVo = accessTokenManager.updateAccessToken(session, accessTokenVo);

    if (tokenVo != null && revision < 1) tokenVo.setHidden(null);

    return tokenVo;
  }

  @DeleteMapping("/{id}")
  @ApiOperation(value = "Delete access token by id", notes = "login is needed")
  @Auditable(
    field = AuditField.ACCESS_TOKEN,
    requestClass = "DeleteAccessTokenByIdRequest",
    level = AuditLevel.DELETE,
    operationFormat = "Delete access token [%s]"
  )
  public void deleteAccessTokenById(HttpServletRequest request, @PathVariable("id") Long id)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    // Returns nothing, so a successful delete produces an empty response, and failures surface as
    // GuardianException.
    accessTokenManager.deleteAccessToken(session, id);
  }
}
