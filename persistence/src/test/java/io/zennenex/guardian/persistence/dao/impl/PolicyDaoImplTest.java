/*
 * Exercises the policy DAO: policies with several statements are stored and read back, and the
 * statements that cover a given resource are found. Updates replace a policy's statements and move
 * the service's update time, and deletes are checked as well. Each test starts from a migrated
 * database whose abac_service table was emptied. Statements name the service inceptor1, so the
 * service must be created on first use, and that fails without a type.
 */
package io.zennenex.guardian.persistence.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.v2.ActionContainerVo;
import io.zennenex.guardian.common.model.v2.PolicyVo;
import io.zennenex.guardian.common.model.v2.PrincipalContainerVo;
import io.zennenex.guardian.common.model.v2.ResourceContainerVo;
import io.zennenex.guardian.common.model.v2.ResourceVo;
import io.zennenex.guardian.common.model.v2.StatementVo;
import io.zennenex.guardian.persistence.TestDb;
import io.zennenex.guardian.persistence.dao.GuardianDaoFactory;
import io.zennenex.guardian.persistence.dao.iface.IPolicyDao;
import io.zennenex.guardian.persistence.model.abac.Policy;
import io.zennenex.guardian.persistence.model.abac.Resource;
import io.zennenex.guardian.persistence.model.abac.Service;
import io.zennenex.guardian.persistence.model.abac.Statement;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PolicyDaoImplTest {

    private IPolicyDao dao;

    @BeforeEach
    void setUp() throws Exception {
        // Only abac_service is emptied here, before each test.
        TestDb.migrateAndClear("abac_service");
        dao = GuardianDaoFactory.getPolicyDao();
    }

    /**
     * The resource path is INCEPTOR/inceptor1, then the database, then the table when one is
     * given.
     */
    private static ResourceVo table(String db, String table) {
        ResourceVo.Builder builder = new ResourceVo.Builder().serviceType("INCEPTOR").serviceName("inceptor1")
                .addNode("DATABASE", db);
        return (table == null ? builder : builder.addNode("TABLE", table)).build();
    }

    /**
     * Each statement allows or denies SELECT for a negated user container on bob, with the
     * heritable and negative flags set on the resource container.
     */
    private static StatementVo statement(String effect, ResourceVo resource, boolean heritable, boolean negative) {
        StatementVo vo = new StatementVo();
        vo.setEffect(effect);
        vo.setActions(Collections.singletonList(new ActionContainerVo.Builder().action("SELECT").build()));
        vo.setUsers(Collections.singletonList(new PrincipalContainerVo.Builder().name("bob").negative(true).build()));
        vo.setResources(Collections.singletonList(new ResourceContainerVo.Builder().resourceVo(resource)
                .heritable(heritable).negative(negative).build()));
        return vo;
    }

    private static PolicyVo policy(StatementVo... statements) {
        PolicyVo vo = new PolicyVo();
        vo.setServiceName("inceptor1");
        vo.setStatements(Arrays.asList(statements));
        return vo;
    }

    @Test
    void storesPoliciesAndFindsTheStatementsOfAResource() throws Exception {
        // The three statements are: a heritable ALLOW on db1, a DENY on exactly db1.t1, and a
        // negated DENY on db1.t2.
        long id = dao.addPolicy(new Policy(policy(statement("ALLOW", table("db1", null), true, false),
                statement("DENY", table("db1", "t1"), false, false),
                statement("DENY", table("db1", "t2"), false, true))));

        // Statements read back in the order they were added, so the first is the ALLOW on db1.
        PolicyVo stored = dao.getPolicyById(id).toPolicyVo();
        assertEquals("inceptor1", stored.getServiceName());
        assertEquals(3, stored.getStatements().size());
        StatementVo first = stored.getStatements().get(0);
        assertEquals(id, first.getPolicyId());
        assertEquals("SELECT", first.getActions().get(0).getAction());
        assertTrue(first.getUsers().get(0).isNegative());
        assertEquals(table("db1", null), first.getResources().get(0).getResourceVo());

        // addPolicy created the service row inceptor1, taking its type from the statement's
        // resource.
        Service service = GuardianDaoFactory.getResourceServiceDao().getServiceByName("inceptor1");
        assertEquals(1, dao.getPoliciesByServiceId(service.getId()).size());
        assertEquals(3, dao.findStatements(service.getId()).size());
        // An unknown service id gives an empty list.
        assertEquals(0, dao.findStatements(-1L).size());

        // the database statement covers its tables; the negated one covers all but t2
        assertEquals(Arrays.asList("ALLOW", "DENY", "DENY"), effects(dao.findStatements(new Resource(table("db1", "t1")))));
        // For t2, the heritable ALLOW covers it, the exact t1 DENY does not, and the negated rule
        // excludes t2, which leaves only ALLOW.
        assertEquals(Collections.singletonList("ALLOW"), effects(dao.findStatements(new Resource(table("db1", "t2")))));
        // For db1 itself, the ALLOW matches directly and the negated rule covers it; the
        // non-heritable t1 DENY does not reach its parent.
        assertEquals(Arrays.asList("ALLOW", "DENY"), effects(dao.findStatements(new Resource(table("db1", null)))));
        // For db2, only the negated DENY matches; the heritable ALLOW stays under db1.
        assertEquals(Collections.singletonList("DENY"), effects(dao.findStatements(new Resource(table("db2", null)))));
    }

    @Test
    void updatesAndDeletesPoliciesMovingTheUpdateTime() throws Exception {
        long id = dao.addPolicy(new Policy(policy(statement("ALLOW", table("db1", null), true, false))));
        long serviceId = GuardianDaoFactory.getResourceServiceDao().getServiceByName("inceptor1").getId();
        // This is the update time recorded when the policy was added.
        Timestamp added = dao.getPolicyUpdateTime(serviceId);

        PolicyVo update = policy(statement("DENY", table("db2", null), false, false),
                statement("DENY", table("db3", null), false, false));
        update.setId(id);
        // The pause gives the clock time to move, so the update time can be strictly later than
        // the first one.
        Thread.sleep(5);
        assertEquals(2, dao.updatePolicy(new Policy(update)).getStatements().size());
        assertTrue(dao.getPolicyUpdateTime(serviceId).after(added));
        // The old ALLOW statement is gone; only the two replacement DENY statements remain.
        assertEquals(Arrays.asList("DENY", "DENY"), effects(dao.getStatements()));

        dao.deletePolicyById(id);
        assertNull(dao.getPolicyById(id));
        assertTrue(dao.getPolicies().isEmpty());
        update.setId(id);
        // Updating a policy id that no longer exists fails with return code 70102.
        assertEquals(70102, assertThrows(GuardianException.class, () -> dao.updatePolicy(new Policy(update))).getReturnCode());

        dao.clearPolicesAndServices();
        // After the clear, the service has no update time at all.
        assertNull(dao.getPolicyUpdateTime(serviceId));
        // The condition key ops and qualifiers survive the clear; they match the 10 rows the
        // migration seeds, counted in MigratorTest.
        assertEquals(10, dao.getConditionKeyOps().size());
        assertEquals("Contain_All_Values", dao.getConditionQualifiers().get(0).toConditionQualifierVo().getQualifier());
    }

    @Test
    void aNewServiceNeedsAType() {
        PolicyVo vo = policy(statement("ALLOW", new ResourceVo.Builder().addNode("GLOBAL", "*").build(), false, false));
        // The resource has no service type and the service does not exist yet, so the add fails
        // with return code 70101.
        assertEquals(70101, assertThrows(GuardianException.class, () -> dao.addPolicy(new Policy(vo))).getReturnCode());
    }

    private static List<String> effects(List<Statement> statements) {
        return statements.stream().map(Statement::getEffect).collect(Collectors.toList());
    }
}
