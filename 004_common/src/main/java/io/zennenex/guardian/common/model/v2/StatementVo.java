/*
 * Describes one statement of an ABAC policy: an effect, plus lists of actions, users, groups,
 * roles, resources and conditions. The statement id and the owning policy's id are marked
 * read-only in the API model, and as primitive longs they stay 0 until set. The effect is a free
 * String documented as ALLOW or DENY and is not checked here. Each list is stored and returned as
 * given, not copied, and is null if it was never set.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "StatementVo", description = "A statement of an ABAC policy")
public class StatementVo {

    @ApiModelProperty(readOnly = true, value = "statement id")
    private long id;

    @ApiModelProperty(readOnly = true, value = "policy id")
    private long policyId;

    @ApiModelProperty(required = true, value = "ALLOW or DENY")
    private String effect;

    @ApiModelProperty(value = "actions")
    private List<ActionContainerVo> actions;

    /**
     * Users, groups and roles share the PrincipalContainerVo type but are kept in separate lists.
     * Filling one must not be taken to fill the others.
     */
    @ApiModelProperty(value = "users")
    private List<PrincipalContainerVo> users;

    @ApiModelProperty(value = "groups")
    private List<PrincipalContainerVo> groups;

    @ApiModelProperty(value = "roles")
    private List<PrincipalContainerVo> roles;

    @ApiModelProperty(value = "resources")
    private List<ResourceContainerVo> resources;

    /**
     * Null when no conditions were given. Nothing here tells a null list apart from an empty one.
     */
    @ApiModelProperty(value = "conditions")
    private List<ConditionVo> conditions;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPolicyId() {
        return policyId;
    }

    public void setPolicyId(long policyId) {
        this.policyId = policyId;
    }

    public String getEffect() {
        return effect;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    public List<ActionContainerVo> getActions() {
        return actions;
    }

    public void setActions(List<ActionContainerVo> actions) {
        this.actions = actions;
    }

    public List<PrincipalContainerVo> getUsers() {
        return users;
    }

    public void setUsers(List<PrincipalContainerVo> users) {
        this.users = users;
    }

    public List<PrincipalContainerVo> getGroups() {
        return groups;
    }

    public void setGroups(List<PrincipalContainerVo> groups) {
        this.groups = groups;
    }

    public List<PrincipalContainerVo> getRoles() {
        return roles;
    }

    public void setRoles(List<PrincipalContainerVo> roles) {
        this.roles = roles;
    }

    public List<ResourceContainerVo> getResources() {
        return resources;
    }

    public void setResources(List<ResourceContainerVo> resources) {
        this.resources = resources;
    }

    public List<ConditionVo> getConditions() {
        return conditions;
    }

    public void setConditions(List<ConditionVo> conditions) {
        this.conditions = conditions;
    }
}
