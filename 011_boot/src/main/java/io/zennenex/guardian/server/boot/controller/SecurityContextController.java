/*
 * Serves one REST endpoint under /api/v1/securityContext that returns a subject view for a user.
 * It reads the Fortress Session from the HTTP session and hands it, with the optional user
 * parameter, to the injected SecurityContextManager.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.SubjectVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.core.manager.SecurityContextManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;

import javax.servlet.http.HttpServletRequest;

import org.apache.directory.fortress.core.model.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/securityContext")
@Api(tags = "securityContext", description = "SecurityContext")
public class SecurityContextController {

    /**
     * Set once through the constructor and used only by getSubject.
     */
    private SecurityContextManager securityContextManager;

    @Autowired
    public SecurityContextController(SecurityContextManager securityContextManager) {
        this.securityContextManager = securityContextManager;
    }

    @GetMapping("/subject")
    @ApiOperation(value = "Get subject for user", notes = "login is needed")
    @Auditable(field = AuditField.SECURITY_CONTEXT, requestClass = "GetSubjectRequest", level = AuditLevel.LOGIN, operationFormat = "Request for Security subject for user [%s]")
    public SubjectVo getSubject(HttpServletRequest request, @RequestParam(name = "user", required = false) String user) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // When the user parameter is absent, user is null and is passed to the manager together
        // with a session that may also be null.
        return securityContextManager.getSubjetVo(session, user);
    }

}
