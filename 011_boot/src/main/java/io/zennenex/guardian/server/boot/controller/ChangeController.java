/*
 * Serves REST endpoints over ChangeManager for internal clients: reading a component's change list
 * from a start time and a requested version, reading the change keeper's start time, and
 * invalidating client caches for all components or for one. The two invalidate endpoints take the
 * Fortress Session that a login stored under FORTRESS_SESSION in the HTTP session and pass it to
 * ChangeManager. They therefore rely on an earlier login in the same HTTP session, and
 * ChangeManager decides what a null session means.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.internal.ChangeListVo;
import io.zennenex.guardian.core.manager.ChangeManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;

import javax.servlet.http.HttpServletRequest;

import org.apache.directory.fortress.core.model.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/v1/changes")
@Api(tags = "changes", description = "Changes")
public class ChangeController {
  private ChangeManager changeManager;

  @Autowired
  public ChangeController(ChangeManager changeManager) {
    this.changeManager = changeManager;
  }

  @GetMapping
  @ApiOperation(value = "List permission/quota change list", notes = "Internal Use")
  @Auditable(field = AuditField.GUARDIAN, requestClass = "ChangeListRequest",
      level = AuditLevel.READ, operationFormat = "list changes")
  public ChangeListVo getChangList(
      @RequestParam("component") String component,
      @RequestParam("startTime") Long startTime,
      @RequestParam("reqVersion") Long reqVersion) {
    // All three query parameters are required by @RequestParam, so Spring rejects a request
    // missing any of them before this runs.
    return changeManager.getChangeList(component, startTime, reqVersion);
  }

  @GetMapping(value = "/startTime")
  @ApiOperation(value = "Get the start time of Change keeper", notes = "Internal Use")
  @Auditable(field = AuditField.GUARDIAN, requestClass = "ChangesStartTimeRequest",
      level = AuditLevel.READ, operationFormat = "get change start time")
  public long getChangeStartTime() {
    // Delegates straight to ChangeManager; clients can compare this value with the startTime they
    // send to the list endpoint.
    return changeManager.getStartTime();
  }

  @PostMapping(value = "/invalidate")
  @ApiOperation(value = "Invalidate all client caches", notes = "Login is needed")
  @Auditable(field = AuditField.GUARDIAN, requestClass = "InvalidateChangeListRequest",
      level = AuditLevel.UPDATE, operationFormat = "invalidate change list")
  public void invalidateChange(HttpServletRequest request) throws GuardianException {
    // getSession() creates a new empty session when none exists; the attribute is then null, and
    // that null session is passed on to ChangeManager.invalidate.
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    changeManager.invalidate(session);
  }

  @PostMapping(value = "/invalidate/{component}")
  @ApiOperation(value = "Invalidate all client caches of component",
      notes = "Login is needed")
  @Auditable(field = AuditField.GUARDIAN, requestClass = "InvalidateComponentChangeListRequest",
      level = AuditLevel.UPDATE,
      operationFormat = "invalidate change list for component [%s]")
  public void invalidateComponent(HttpServletRequest request,
      @PathVariable("component") String component) throws GuardianException {
    // Same session lookup as invalidateChange; the path segment names the single component whose
    // client caches are invalidated.
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    changeManager.invalidate(session, component);
  }
}
