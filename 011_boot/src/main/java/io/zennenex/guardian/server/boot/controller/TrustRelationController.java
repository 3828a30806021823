/*
 * Exposes REST endpoints for krbtgt principals in the local KDC, for trust relations (add, delete,
 * list) and for domains (add, update, delete, read the local one). Every handler except
 * getLocalDomainInfo takes the Fortress Session from the FORTRESS_SESSION HTTP-session attribute
 * and passes it, with the request's body or path value, to TrustRelationManager, which does all
 * the work. Apart from decoding the krbtgt principal name, the controller adds no validation or
 * transformation of its own. Each endpoint is annotated with @Auditable, with its own request
 * class and level.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.DomainVo;
import io.zennenex.guardian.common.model.Krb5PrincipalVo;
import io.zennenex.guardian.common.model.TrustRelationVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.core.manager.TrustRelationManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;
import io.zennenex.guardian.server.boot.aspect.pathresolver.ResolvePath;
import io.zennenex.guardian.server.boot.aspect.pathresolver.ResolveValue;
import io.zennenex.guardian.server.boot.util.RestUtil;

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
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping("/api/v1/trustRelations")
@Api(tags = "trustRelations", description = "TrustRelation")
public class TrustRelationController {

  /**
   * Set once by the constructor and used by every handler; the controller holds no other state, so
   * each call depends only on the session and the request's arguments.
   */
  private TrustRelationManager trustRelationManager;

  @Autowired
  public TrustRelationController(TrustRelationManager trustRelationManager) {
    this.trustRelationManager = trustRelationManager;
  }

  /**
   * add krbtgt principal to local kdc.
   */
  @PostMapping("/krbtgtPrincipals")
  @ApiIgnore
  @Auditable(field = AuditField.TRUST_RELATION, requestClass = "AddKrbtgtPrincRequest",
      level = AuditLevel.ADD, operationFormat = "add krbtgt principal [%s]")
  public void addKrbtgtPrinc(HttpServletRequest request,
      @RequestBody Krb5PrincipalVo krb5PrincipalVo) throws GuardianException {
    // request.getSession() creates an HTTP session when none exists, so a caller without a login
    // gets a null attribute here; casting null does not fail, and the null Session goes to the
    // manager unchanged.
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    trustRelationManager.addKrbtgtPrincLocal(session, krb5PrincipalVo);
  }

  /**
   * delete krbtgt principal from local kdc.
   */
  @DeleteMapping("/krbtgtPrincipals/**")
  @ResolvePath
  @ApiIgnore
  @Auditable(field = AuditField.TRUST_RELATION, requestClass = "DelKrbtgtPrincRequest",
      level = AuditLevel.DELETE, operationFormat = "delete krbtgt principal [%s]")
  public void delKrbtgtPrinc(HttpServletRequest request, @ResolveValue String resolvedParam)
      throws GuardianException {
    // The principal name arrives through @ResolveValue rather than @PathVariable because the
    // mapping ends in **, which spans several path segments, so a name containing '/', as krbtgt
    // principals do, still reaches this method; it goes through RestUtil.decode before the manager
    // sees it.
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    trustRelationManager.delKrbtgtPrincLocal(session, RestUtil.decode(resolvedParam));
  }

  /**
   * Add and delete both take the whole TrustRelationVo as the request body; the DELETE identifies
   * its target by that body, not by the path, so clients must send one.
   */
  @PostMapping
  @ApiOperation(value = "Add a trust relation", notes = "login is needed")
  @Auditable(field = AuditField.TRUST_RELATION, requestClass = "AddTrustRelationRequest",
      level = AuditLevel.ADD, operationFormat = "add trust relation [%s]")
  public void addTrustRelation(HttpServletRequest request,
      @RequestBody TrustRelationVo trustRelationVo) throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    trustRelationManager.addTrustRelation(session, trustRelationVo);
  }

  @DeleteMapping
  @ApiOperation(value = "Delete a trust relation", notes = "login is needed")
  @Auditable(field = AuditField.TRUST_RELATION, requestClass = "DelTrustRelationRequest",
      level = AuditLevel.DELETE, operationFormat = "delete trust relation [%s]")
  public void deleteTrustRelation(HttpServletRequest request,
      @RequestBody TrustRelationVo trustRelationVo) throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    trustRelationManager.delTrustRelation(session, trustRelationVo);
  }

  @GetMapping
  @ApiOperation(value = "List trust relations", notes = "login is needed")
  @Auditable(field = AuditField.TRUST_RELATION, requestClass = "ListTrustRelationsRequest",
      level = AuditLevel.READ, operationFormat = "list trust relations")
  public List<TrustRelationVo> getTrustRelations(HttpServletRequest request)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    return trustRelationManager.listTrustRelations(session);
  }

  /**
   * Unlike every other handler here, this one reads no Fortress session and passes nothing to the
   * manager, so its result does not depend on who is logged in.
   */
  @GetMapping("/localDomain")
  @ApiOperation(value = "Get local domain info", notes = "login is needed")
  @Auditable(field = AuditField.TRUST_RELATION, requestClass = "GetLocalDomainRequest",
      level = AuditLevel.READ, operationFormat = "get local domain")
  public DomainVo getLocalDomainInfo() {
    return this.trustRelationManager.getLocalDomain();
  }

  @PostMapping("/domains")
  @ApiOperation(value = "Add a domain", notes = "login is needed")
  @Auditable(field = AuditField.TRUST_RELATION, requestClass = "AddDomainRequest",
      level = AuditLevel.ADD, operationFormat = "add domain [%s]")
  public void addDomain(HttpServletRequest request, @RequestBody DomainVo domainVo)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    trustRelationManager.addDomainLocal(session, domainVo);
  }

  /**
   * Add and update take the same DomainVo body; only the HTTP method and the manager call differ.
   */
  @PutMapping("/domains")
  @ApiOperation(value = "update a domain", notes = "login is needed")
  @Auditable(field = AuditField.TRUST_RELATION, requestClass = "UpdateDomainRequest",
      level = AuditLevel.UPDATE, operationFormat = "update domain [%s]")
  public void updateDomain(HttpServletRequest request, @RequestBody DomainVo domainVo)
      throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    trustRelationManager.updateDomainLocal(session, domainVo);
  }

  /**
   * Overloads the earlier deleteTrustRelation by parameter list; Spring routes by the DELETE
   * /domains/{domainName} mapping, not the Java name, and this handler removes the domain named in
   * the path.
   */
  @DeleteMapping("/domains/{domainName}")
  @ApiOperation(value = "Delete a domain", notes = "login is needed")
  @Auditable(field = AuditField.TRUST_RELATION, requestClass = "DelDomainRequest",
      level = AuditLevel.DELETE, operationFormat = "delete domain [%s]")
  public void deleteTrustRelation(HttpServletRequest request,
      @PathVariable("domainName") String domainName) throws GuardianException {
    Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
    trustRelationManager.delDomainLocal(session, domainName);
  }
}
