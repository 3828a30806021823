/*
 * Persistence-side policy, built either from a PolicyVo or from an id, a service name and
 * statements. Each StatementVo is turned into a Statement on the way in, and toPolicyVo turns them
 * back.
 */
package io.zennenex.guardian.persistence.model.abac;

import io.zennenex.guardian.common.model.v2.PolicyVo;
import io.zennenex.guardian.common.model.v2.StatementVo;

import java.util.ArrayList;
import java.util.List;

/**
 * A policy: the service it is for and its statements.
 */
public class Policy {

    private final long id;
    private final String serviceName;
    private final List<Statement> statements = new ArrayList<>();

    public Policy(PolicyVo vo) {
        // Chains to the other constructor with an empty list, then adds the converted statements;
        // a null statement list leaves the policy with none.
        this(vo.getId(), vo.getServiceName(), new ArrayList<Statement>());
        if (vo.getStatements() != null) {
            for (StatementVo statement : vo.getStatements()) {
                statements.add(new Statement(statement));
            }
        }
    }

    public Policy(long id, String serviceName, List<Statement> statements) {
        this.id = id;
        this.serviceName = serviceName;
        // Copies the given entries into this policy's own list, so later changes to the caller's
        // list do not reach it.
        this.statements.addAll(statements);
    }

    public long getId() {
        return id;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the live list; adding to it changes this policy.
     */
    public List<Statement> getStatements() {
        return statements;
    }

    public PolicyVo toPolicyVo() {
        PolicyVo vo = new PolicyVo();
        vo.setId(id);
        vo.setServiceName(serviceName);
        List<StatementVo> statementVos = new ArrayList<>();
        for (Statement statement : statements) {
            statementVos.add(statement.toStatementVo());
        }
        vo.setStatements(statementVos);
        return vo;
    }
}
