/*
 * Drops every table of the test schema, history table included, and migrates from scratch. The
 * test checks the resulting table set and the 10 seeded condition key ops. A second test runs the
 * dummy MyBatis select through the shared session factory.
 */
package io.zennenex.guardian.persistence.flyway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.zennenex.guardian.persistence.TestDb;
import io.zennenex.guardian.persistence.dao.SqlSessionFactoryProvider;
import io.zennenex.guardian.persistence.mapper.DummyMapper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;

class MigratorTest {

    @Test
    void migratesAnEmptyDatabase() throws Exception {
        try (Connection connection = TestDb.connect(); Statement statement = connection.createStatement()) {
            // With foreign key checks off, the tables can be dropped in name order whatever they
            // reference.
            statement.execute("SET FOREIGN_KEY_CHECKS = 0");
            for (String table : tables(statement)) {
                statement.execute("DROP TABLE " + table);
            }
            statement.execute("SET FOREIGN_KEY_CHECKS = 1");

            // Dropping flyway_schema_history as well makes migrate run every script from the
            // start.
            Migrator.migrate("classpath:flyway");

            assertEquals(Arrays.asList("abac_condition_key", "abac_condition_key_op", "abac_condition_op",
                    "abac_condition_qualifier", "abac_policy", "abac_service", "abac_statement", "access_token",
                    "audit_record", "change_list", "domain", "flyway_schema_history", "label", "label_principal",
                    "service", "service_conf", "service_host"), tables(statement));
            try (ResultSet rs = statement.executeQuery("SELECT COUNT(*) FROM abac_condition_key_op")) {
                rs.next();
                assertEquals(10, rs.getInt(1));
            }
        }
    }

    @Test
    void dummySelectAnswersOnTheDatabase() throws Exception {
        try (SqlSession session = SqlSessionFactoryProvider.getSqlSessionFactoryInstance().openSession()) {
            // The dummy select returns 1 when the configured database answers.
            assertEquals(Integer.valueOf(1), session.getMapper(DummyMapper.class).dummySelect());
        }
    }

    private static List<String> tables(Statement statement) throws Exception {
        List<String> tables = new ArrayList<>();
        // Lists the current schema's tables sorted by name, the order the expected list above
        // uses.
        try (ResultSet rs = statement.executeQuery("SELECT table_name FROM information_schema.tables "
                + "WHERE table_schema = DATABASE() ORDER BY table_name")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }
}
