/*
 * Describes a policy: its id, the service it belongs to and its list of StatementVo entries.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "PolicyVo", description = "An ABAC policy")
public class PolicyVo {

    /**
     * A primitive long marked read-only, so a policy built without an id reads 0 here.
     */
    @ApiModelProperty(readOnly = true, value = "policy id")
    private long id;

    @ApiModelProperty(required = true, value = "service the policy belongs to")
    private String serviceName;

    /**
     * May be null, which is distinct from an empty list. The list is stored by reference.
     */
    @ApiModelProperty(value = "statements")
    private List<StatementVo> statements;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public List<StatementVo> getStatements() {
        return statements;
    }

    public void setStatements(List<StatementVo> statements) {
        this.statements = statements;
    }
}
