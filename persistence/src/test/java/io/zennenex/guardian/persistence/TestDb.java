/*
 * Prepares the test database: migrate applies the Flyway scripts under classpath:flyway, then
 * every row of each named table is deleted. connect opens a plain JDBC connection from the same
 * connection properties the DAO layer reads.
 */
package io.zennenex.guardian.persistence;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.persistence.dao.SqlSessionFactoryProvider;
import io.zennenex.guardian.persistence.flyway.Migrator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

/**
 * The test database named by src/test/resources/guardian-site.xml, migrated, with tables emptied.
 */
public final class TestDb {

    private TestDb() {
    }

    public static void migrateAndClear(String... tables) throws Exception {
        // Migrating first makes sure every table exists before the deletes run against it.
        Migrator.migrate("classpath:flyway");
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            for (String table : tables) {
                statement.execute("DELETE FROM " + table);
            }
        }
    }

    public static Connection connect() throws Exception {
        // Only the url, username and password entries are used here.
        Properties db = SqlSessionFactoryProvider.connectionProperties(new GuardianConfiguration());
        return DriverManager.getConnection(db.getProperty("url"), db.getProperty("username"), db.getProperty("password"));
    }
}
