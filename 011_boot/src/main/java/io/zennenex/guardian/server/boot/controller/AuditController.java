/*
 * Serves audit configuration and audit record search over REST. Callers can change or read the
 * active audit levels, list every AuditField and AuditLevel constant to build search filters, and
 * page through stored audit records. Handlers that need a session take the Fortress Session from
 * the HTTP session attribute FORTRESS_SESSION and hand it, with the request data, to the injected
 * AuditManager.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.model.audit.AuditRecord;
import io.zennenex.guardian.common.model.query.SearchResult;
import io.zennenex.guardian.common.model.query.params.StatelessPagedAuditFilterParams;
import io.zennenex.guardian.core.manager.AuditManager;
import io.zennenex.guardian.server.boot.aspect.audit.Auditable;
import io.zennenex.guardian.server.boot.entity.request.ChangeAuditLevelRequestEntity;

import java.util.EnumSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.directory.fortress.core.model.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@RestController
@RequestMapping("/api/v1/audit")
@Api(tags = "audit", description = "Audit")
public class AuditController {
    /**
     * Set once through constructor injection and shared by all requests.
     */
    private AuditManager auditManager;

    @Autowired
    public AuditController(AuditManager auditManager) {
        this.auditManager = auditManager;
    }

    @PutMapping("/auditLevel")
    @ApiOperation(value = "Change audit level", notes = "login is needed")
    @Auditable(field = AuditField.AUDIT, requestClass = "ChangeAuditLevelRequest", level = AuditLevel.UPDATE, operationFormat = "change audit level to [%s]")
    public void changeAuditLevel(HttpServletRequest request,
        @RequestBody ChangeAuditLevelRequestEntity entity) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // The whole set of levels from the body is handed over in one call; the session is null if
        // nothing is stored under FORTRESS_SESSION.
        auditManager.changeAuditLevel(session, entity.getAuditLevels());
    }

    @GetMapping("/auditLevel")
    public Set<AuditLevel> getActiveAuditLevel() {
        return auditManager.getAuditLevel();
    }

    @GetMapping("/auditSearchFilter/auditField")
    @ApiIgnore
    public Set<AuditField> getAllAuditField() {
        // EnumSet.allOf holds every constant of the enum and iterates in declaration order, so the
        // list grows automatically when a constant is added.
        return EnumSet.allOf(AuditField.class);
    }

    @GetMapping("/auditSearchFilter/auditLevel")
    @ApiIgnore
    public Set<AuditLevel> getAllAuditLevel() {
        return EnumSet.allOf(AuditLevel.class);
    }

    /**
     * When omitted, from, to, pageSize and pageNumber default to 0 and the string filters to null;
     * all are forwarded unchanged, so their meaning is decided by the manager's search.
     */
    @GetMapping("/auditRecord")
    @Auditable(field = AuditField.AUDIT, requestClass = "GetAuditRecordRequest", level = AuditLevel.READ, operationFormat = "get audit records, filter: from [%s] to [%s], field [%s], requestClass [%s], user [%s], level [%s], operation [%s], pageSize [%s], pageNumber: [%s]")
    public SearchResult<AuditRecord> getAuditRecords(HttpServletRequest request,
        @RequestParam(name = "from", defaultValue = "0", required = false) Long from,
        @RequestParam(name = "to", defaultValue = "0", required = false) Long to,
        @RequestParam(name = "field", required = false) String field,
        @RequestParam(name = "requestClass", required = false) String requestClass,
        @RequestParam(name = "user", required = false) String user,
        @RequestParam(name = "level", required = false) String level,
        @RequestParam(name = "operation", required = false) String operation,
        @RequestParam(name = "order", required = false) String order,
        @RequestParam(name = "pageSize", defaultValue = "0", required = false) Integer pageSize,
        @RequestParam(name = "pageNumber", defaultValue = "0", required = false) Integer pageNumber) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Each request parameter maps one-to-one onto the builder method of the same name, so
        // adding a filter needs both a new @RequestParam and a matching builder call before
        // build().
        return auditManager.search(session,
            new StatelessPagedAuditFilterParams.Builder()
                .from(from)
                .to(to)
                .field(field)
                .requestClass(requestClass)
                .user(user)
                .level(level)
                .operation(operation)
                .order(order)
                .pageSize(pageSize)
                .pageNumber(pageNumber)
                .build()
        );
    }
}
