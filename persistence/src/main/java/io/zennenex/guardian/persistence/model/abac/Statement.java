/*
 * Persistence-side form of a policy statement, converted from a StatementVo and back. The
 * constructor wraps each nested value object in its own type. toStatementVo reverses this through
 * the package-private conversion methods of ActionContainer, PrincipalContainer and Condition, and
 * stamps the statement's id on the entries that carry one.
 */
package io.zennenex.guardian.persistence.model.abac;

import io.zennenex.guardian.common.model.v2.ActionContainerVo;
import io.zennenex.guardian.common.model.v2.ConditionVo;
import io.zennenex.guardian.common.model.v2.PrincipalContainerVo;
import io.zennenex.guardian.common.model.v2.ResourceContainerVo;
import io.zennenex.guardian.common.model.v2.StatementVo;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement of a policy: its effect (ALLOW or DENY), the actions, users, groups and roles it
 * names, the resources it is on and its conditions. Lists the statement does not name are empty.
 */
public class Statement {

    private final long id;
    private final long policyId;
    private final String effect;
    /**
     * Final and filled only by the constructor; the getters hand out these lists themselves, so
     * callers see and can change them.
     */
    private final List<ActionContainer> actions = new ArrayList<>();
    private final List<PrincipalContainer> users = new ArrayList<>();
    private final List<PrincipalContainer> groups = new ArrayList<>();
    private final List<PrincipalContainer> roles = new ArrayList<>();
    private final List<ResourceContainerVo> resources = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();

    /**
     * Copies id, policy id and effect, then converts actions, principals and conditions entry by
     * entry; each list of the value object may be null and is then skipped.
     */
    public Statement(StatementVo vo) {
        this.id = vo.getId();
        this.policyId = vo.getPolicyId();
        this.effect = vo.getEffect();
        if (vo.getActions() != null) {
            for (ActionContainerVo action : vo.getActions()) {
                actions.add(new ActionContainer(action));
            }
        }
        // Users, groups and roles share one helper because all three arrive as lists of
        // PrincipalContainerVo.
        addPrincipals(vo.getUsers(), users);
        addPrincipals(vo.getGroups(), groups);
        addPrincipals(vo.getRoles(), roles);
        if (vo.getResources() != null) {
            // Resources are not wrapped: the ResourceContainerVo objects are only copied into this
            // statement's list.
            resources.addAll(vo.getResources());
        }
        if (vo.getConditions() != null) {
            for (ConditionVo condition : vo.getConditions()) {
                conditions.add(new Condition(condition));
            }
        }
    }

    private static void addPrincipals(List<PrincipalContainerVo> from, List<PrincipalContainer> to) {
        if (from != null) {
            for (PrincipalContainerVo principal : from) {
                to.add(new PrincipalContainer(principal));
            }
        }
    }

    public long getId() {
        return id;
    }

    public long getPolicyId() {
        return policyId;
    }

    public String getEffect() {
        return effect;
    }

    public List<ActionContainer> getActions() {
        return actions;
    }

    public List<PrincipalContainer> getUsers() {
        return users;
    }

    public List<PrincipalContainer> getGroups() {
        return groups;
    }

    public List<PrincipalContainer> getRoles() {
        return roles;
    }

    public List<ResourceContainerVo> getResources() {
        return resources;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    /**
     * Builds new outer lists on every call. Actions, principals and resources get this statement's
     * id, and conditions get none.
     */
    public StatementVo toStatementVo() {
        StatementVo vo = new StatementVo();
        vo.setId(id);
        vo.setPolicyId(policyId);
        vo.setEffect(effect);
        List<ActionContainerVo> actionVos = new ArrayList<>();
        for (ActionContainer action : actions) {
            actionVos.add(action.toActionContainerVo(id));
        }
        vo.setActions(actionVos);
        vo.setUsers(toPrincipalVos(users));
        vo.setGroups(toPrincipalVos(groups));
        vo.setRoles(toPrincipalVos(roles));
        List<ResourceContainerVo> resourceVos = new ArrayList<>();
        for (ResourceContainerVo resource : resources) {
            // Each resource entry is rebuilt rather than reused, so it carries this statement's
            // id; its ResourceVo and its heritable and negative flags are carried over unchanged.
            resourceVos.add(new ResourceContainerVo.Builder().statementId(id).resourceVo(resource.getResourceVo())
                    .heritable(resource.isHeritable()).negative(resource.isNegative()).build());
        }
        vo.setResources(resourceVos);
        List<ConditionVo> conditionVos = new ArrayList<>();
        for (Condition condition : conditions) {
            conditionVos.add(condition.toConditionVo());
        }
        vo.setConditions(conditionVos);
        return vo;
    }

    /**
     * Shared by users, groups and roles so that each entry gets the same statement id.
     */
    private List<PrincipalContainerVo> toPrincipalVos(List<PrincipalContainer> principals) {
        List<PrincipalContainerVo> vos = new ArrayList<>();
        for (PrincipalContainer principal : principals) {
            vos.add(principal.toPrincipalContainerVo(id));
        }
        return vos;
    }
}
