package io.zennenex.guardian.persistence.flyway;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.persistence.dao.SqlSessionFactoryProvider;

import java.util.Properties;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.flywaydb.core.Flyway;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brings the server's database schema up to date with the Flyway scripts at a location, on the
 * database guardian-site.xml names. Runs before Spring's environment exists, so it reads
 * guardian-site.xml itself.
 */
public class Migrator {

    private static final Logger LOG = LoggerFactory.getLogger(Migrator.class);

    private Migrator() {
    }

    /**
     * A failure is logged, not thrown: the server still starts and reports the database as down.
     */
    public static void migrate(String location) {
        try {
            Properties db = SqlSessionFactoryProvider.connectionProperties(new GuardianConfiguration());
            int applied = Flyway.configure()
                    .dataSource(new UnpooledDataSource(db.getProperty("driver"), db.getProperty("url"),
                            db.getProperty("username"), db.getProperty("password")))
                    .locations(location)
                    .load()
                    .migrate()
                    .migrationsExecuted;
            LOG.info("Database schema is up to date, {} migration(s) applied from {}", applied, location);
        } catch (Exception e) {
            LOG.error("Failed to migrate the database schema from {}", location, e);
        }
    }
}
