/*
 * Exposes REST endpoints under /api/v1/labels to create, read, update and delete labels, tag or
 * untag principals, and list or clear the principals a label holds. Each handler takes the
 * Fortress Session stored under the HTTP session attribute FORTRESS_SESSION and delegates to
 * LabelManager. The controller itself only chooses which manager overload to call, based on which
 * optional query parameters are non-empty. Principals arrive either as a PrincipalVo body or as a
 * pair of type and name strings.
 */
package io.zennenex.guardian.server.boot.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.LabelVo;
import io.zennenex.guardian.common.model.PrincipalVo;
import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.core.manager.LabelManager;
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
@RequestMapping("/api/v1/labels")
@Api(tags = "labels", description = "Label")
public class LabelController {

    /**
     * The only collaborator; every endpoint delegates here.
     */
    @Autowired
    private LabelManager labelManager;

    /**
     * Despite the method name, this lists labels for any principal type. principalType and
     * principal must be given together or not at all.
     */
    @GetMapping
    @ApiOperation(value = "Return labels", notes = "login is needed")
    @Auditable(field = AuditField.LABEL, requestClass = "GetAllLabelsRequest", level = AuditLevel.READ,
            operationFormat = "Get all labels with parameters principalType [%s] and principal [%s]")
    public List<LabelVo> getUserLabels(HttpServletRequest request,
                                       @RequestParam(name = "principalType", defaultValue = "", required = false) String principalType,
                                       @RequestParam(name = "principal", defaultValue = "", required = false) String principal)
            throws GuardianException {
        // When the attribute is absent, the cast gives null, which is forwarded as the session.
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Both query parameters default to an empty string, so omitting both lands here and
        // returns every label.
        if (StringUtils.isEmpty(principalType) && StringUtils.isEmpty(principal)) {
            return labelManager.getAllLabels(session);
        } else if (StringUtils.isNotEmpty(principalType) && StringUtils.isNotEmpty(principal)) {
            // principalType is forwarded as a raw string. For example,
            // principalType=GROUP&principal=admins asks the manager for the labels of that group.
            return labelManager.getLabelByPrincipal(session, principalType, principal);
        } else {
            // Giving exactly one of the two, such as principalType=USER with no principal, is
            // rejected with GuardianException 70302 before the manager is called.
            throw new GuardianException(70302);
        }
    }

    @PostMapping
    @ApiOperation(value = "Create a label", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "CreateLabelRequest",
            level = AuditLevel.ADD,
            operationFormat = "Create a label [%s]")
    public LabelVo createLabel(HttpServletRequest request, @RequestBody LabelVo labelVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        return labelManager.createLabel(session, labelVo);
    }

    /**
     * There is no path variable, so the label to change is identified from the body alone. The
     * body must carry whatever LabelManager uses to find the existing label.
     */
    @PutMapping
    @ApiOperation(value = "Update a label by id", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "UpdateLabelRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "Update a label [%s]")
    public LabelVo updateLabel(HttpServletRequest request, @RequestBody LabelVo labelVo) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        return labelManager.updateLabel(session, labelVo);
    }

    @GetMapping("/{label}")
    @ApiOperation(value = "Get label by name", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "GetLabelByNameRequest",
            level = AuditLevel.READ,
            operationFormat = "Get a label by name [%s]")
    public LabelVo getLabel(HttpServletRequest request, @PathVariable("label") String label) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        return labelManager.getLabelByName(session, label);
    }

    @DeleteMapping("/{label}")
    @ApiOperation(value = "Delete Label by name", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "DeleteLabelByNameRequest",
            level = AuditLevel.DELETE,
            operationFormat = "Delete a label by name [%s]")
    public void deleteLabel(HttpServletRequest request, @PathVariable("label") String label) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        labelManager.deleteLabelByName(session, label);
    }

    @GetMapping("/{label}/principals")
    @ApiOperation(value = "Return principals by label", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "GetPrincipalsByLabelRequest",
            level = AuditLevel.READ,
            operationFormat = "Get principals belongs to the label [%s] with principalType [%s]")
    public List<PrincipalVo> getLabelPrincipals(HttpServletRequest request, @PathVariable("label") String label,
                                                @RequestParam(name = "principalType", defaultValue = "", required = false) String principalType)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // An omitted or empty principalType selects the two-argument overload. Otherwise the
        // three-argument overload is called, with the type passed before the label.
        if (StringUtils.isEmpty(principalType)) {
            return labelManager.getPrincipalsByLabel(session, label);
        } else {
            return labelManager.getPrincipalsByLabel(session, principalType, label);
        }
    }

    @DeleteMapping("/{label}/principals")
    @ApiOperation(value = "Remove all principals from label", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "ClearLabelPrincipalsRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "Clear all principals from the label [%s] with principalType [%s]")
    public void clearLabelPrincipals(HttpServletRequest request, @PathVariable("label") String label,
                                     @RequestParam(name = "principalType", defaultValue = "", required = false) String principalType)
            throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        // Unlike getLabelPrincipals, there is no branch here. An omitted principalType reaches the
        // manager as an empty string, and the manager decides what that means.
        labelManager.clearLabelPrincipals(session, label, principalType);
    }

    /**
     * The principal comes from the JSON body and the label from the path. This is the reverse of
     * GroupController.tagGroup, where the principal is in the path and the label is in the body.
     */
    @PostMapping("/{label}/tag")
    @ApiOperation(value = "Tag a principal with a label", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "TagPrincipalRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "Tag a principal [%s] with a label [%s]")
    public void tagPrincipal(HttpServletRequest request, @RequestBody PrincipalVo principalVo,
                             @PathVariable("label") String label) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        labelManager.tagPrincipal(session, principalVo, label);
    }

    /**
     * Uses POST to the /untag sub-path rather than DELETE, with the principal in the request body
     * and the label in the path.
     */
    @PostMapping("/{label}/untag")
    @ApiOperation(value = "Untag a principal from a label", notes = "login is needed")
    @Auditable(field = AuditField.LABEL,
            requestClass = "UntagPrincipalRequest",
            level = AuditLevel.UPDATE,
            operationFormat = "Untag a principal [%s] from a label [%s]")
    public void untagPrincipal(HttpServletRequest request, @RequestBody PrincipalVo principalVo,
                               @PathVariable("label") String label) throws GuardianException {
        Session session = (Session) request.getSession().getAttribute("FORTRESS_SESSION");
        labelManager.untagPrincipal(session, principalVo, label);
    }
}
