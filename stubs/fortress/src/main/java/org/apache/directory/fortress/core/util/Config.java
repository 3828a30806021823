/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's settings, read from fortress.properties on the classpath: host, port, admin.user,
 * admin.pw, suffix, krb5.realm, enable.ldap.ssl, ldap.slaves, crypto.prop (the key of an encrypted
 * admin.pw).
 */
public final class Config {
    private static final Logger LOG = LoggerFactory.getLogger(Config.class);
    private static final String FILE = "fortress.properties";
    private static final Config INSTANCE = new Config();

    private volatile Properties properties;

    private Config() {
        properties = load();
    }

    public static Config getInstance() {
        return INSTANCE;
    }

    /**
     * Reloads the settings. The library keeps no configuration node in the directory here, so
     * this re-reads fortress.properties.
     */
    public void loadRemoteConfig() {
        properties = load();
    }

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public int getInt(String name) {
        return Integer.parseInt(properties.getProperty(name).trim());
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        String value = properties.getProperty(name);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    private static Properties load() {
        Properties props = new Properties();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Config.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(FILE)) {
            if (in == null) {
                LOG.error("{} not found on the classpath", FILE);
            } else {
                props.load(in);
            }
        } catch (IOException e) {
            LOG.error("Cannot read {}", FILE, e);
        }
        return props;
    }
}
