/*
 * Builds the process's MyBatis SqlSessionFactory once, from the bundled mybatis-config.xml and the
 * connection properties taken from the Guardian configuration. The getter is synchronized and
 * keeps the factory in a static field. If building fails, the field stays null and the caller gets
 * GuardianException code 70000, so the next call tries again. connectionProperties can also be
 * called on its own with any GuardianConfiguration.
 */
package io.zennenex.guardian.persistence.dao;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.util.KeyStoreUtil;
import io.zennenex.guardian.common.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * The one MyBatis SqlSessionFactory of the process, on the database guardian-site.xml names:
 * guardian.database.driver, guardian.txsql.connection.url, .username and .password, or the
 * password kept in the key store guardian.txsql.connection.password.store names.
 */
public class SqlSessionFactoryProvider {

    /**
     * A classpath resource path, loaded through MyBatis Resources.
     */
    static final String MYBATIS_CONFIG = "io/zennenex/guardian/persistence/mybatis-config.xml";

    private static SqlSessionFactory instance;

    private SqlSessionFactoryProvider() {
    }

    public static synchronized SqlSessionFactory getSqlSessionFactoryInstance() throws GuardianException {
        if (instance == null) {
            // The properties are gathered before the config is opened, so a missing url fails with
            // its own message before MyBatis is involved.
            Properties properties = connectionProperties(new GuardianConfiguration());
            // try-with-resources closes the stream once the build returns or throws.
            try (InputStream config = Resources.getResourceAsStream(MYBATIS_CONFIG)) {
                instance = new SqlSessionFactoryBuilder().build(config, properties);
            } catch (IOException | RuntimeException e) {
                // IOException covers a config resource that cannot be found or read; a
                // GuardianException from connectionProperties is thrown before this try and passes
                // through unwrapped.
                throw new GuardianException(70000, e, "cannot build the MyBatis session factory: " + e.getMessage());
            }
        }
        return instance;
    }

    /**
     * driver, url, username and password of the database from the configuration.
     */
    public static Properties connectionProperties(GuardianConfiguration conf) throws GuardianException {
        String url = conf.get(GuardianVars.GUARDIAN_TXSQL_CONNECTION_URL.varname,
                GuardianVars.GUARDIAN_TXSQL_CONNECTION_URL.defaultVal);
        // Without a url no connection can be made, so the build stops here with code 70000.
        if (StringUtils.isEmpty(url)) {
            throw new GuardianException(70000, GuardianVars.GUARDIAN_TXSQL_CONNECTION_URL.varname + " is not set");
        }
        String password;
        // When a key store is named, it takes precedence, and the plain password setting is then
        // ignored.
        String passwordStore = conf.get(GuardianVars.GUARDIAN_TXSQL_CONNECTION_PASSWORD_STORE.varname);
        if (StringUtils.isEmpty(passwordStore)) {
            password = conf.get(GuardianVars.GUARDIAN_TXSQL_CONNECTION_PASSWORD.varname,
                    GuardianVars.GUARDIAN_TXSQL_CONNECTION_PASSWORD.defaultVal);
        } else {
            password = KeyStoreUtil.read(passwordStore, GuardianVars.GUARDIAN_TXSQL_CONNECTION_PASSWORD_STORE.varname);
        }
        Properties properties = new Properties();
        properties.setProperty("driver", conf.get(GuardianVars.GUARDIAN_DATABASE_DRIVER.varname,
                GuardianVars.GUARDIAN_DATABASE_DRIVER.defaultVal));
        properties.setProperty("url", url);
        properties.setProperty("username", conf.get(GuardianVars.GUARDIAN_TXSQL_CONNECTION_USERNAME.varname,
                GuardianVars.GUARDIAN_TXSQL_CONNECTION_USERNAME.defaultVal));
        // Properties rejects null values with NullPointerException, so a missing password becomes
        // an empty string.
        properties.setProperty("password", password == null ? "" : password);
        return properties;
    }
}
