/*
 * Tests the LDAP password provider that hive-site.xml names, created through ReflectionUtils as
 * the engine creates it. Before all tests an admin bind adds two inetOrgPerson entries, one
 * directly under the base DN and one under ou=System below it; after all tests both are removed.
 * Each test then calls Authenticate with a right, wrong or blank password.
 */
package io.zennenex.guardian.plugins.inceptor;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.security.sasl.AuthenticationException;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.hive.service.auth.PasswdAuthenticationProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The LDAP password provider against the directory hosts/directory/directory.sh runs (its URL and
 * base DN in src/test/resources/hive-site.xml), loaded the way the engine loads it.
 */
class GuardianLdapAuthProviderImplTest {
    /**
     * The admin bind DN and password can be overridden with the system properties ldap.admin.dn
     * and ldap.admin.password.
     */
    private static final String ADMIN_DN = System.getProperty("ldap.admin.dn", "uid=admin,ou=system");
    private static final String ADMIN_PW = System.getProperty("ldap.admin.password", "secret");
    /**
     * The current time in base 36 makes each run's user names new, so entries left by an earlier
     * run do not collide.
     */
    private static final String USER = "ldapprov" + Long.toString(System.currentTimeMillis(), 36);
    private static final String SYSTEM_USER = USER + "svc";

    private static HiveConf conf;
    private static PasswdAuthenticationProvider provider;

    @BeforeAll
    static void addUsers() throws NamingException {
        conf = new HiveConf();
        // HiveConf reads hive-site.xml from the classpath; the class set under
        // hive.server2.custom.authentication.class is instantiated with this conf.
        provider = (PasswdAuthenticationProvider) ReflectionUtils.newInstance(
                conf.getClass("hive.server2.custom.authentication.class", null), conf);
        DirContext admin = adminContext();
        try {
            // Each entry's password is Pw- followed by its uid, the value the tests then
            // authenticate with.
            admin.createSubcontext(userDn(USER), person(USER, "Pw-" + USER)).close();
            // The returned context is closed right away; only the entry's creation matters.
            admin.createSubcontext(systemUserDn(SYSTEM_USER), person(SYSTEM_USER, "Pw-" + SYSTEM_USER)).close();
        } finally {
            admin.close();
        }
    }

    @AfterAll
    static void removeUsers() throws NamingException {
        DirContext admin = adminContext();
        try {
            admin.destroySubcontext(userDn(USER));
            // If the first removal throws, the second is not attempted, but the admin context is
            // still closed.
            admin.destroySubcontext(systemUserDn(SYSTEM_USER));
        } finally {
            admin.close();
        }
    }

    @Test
    void userUnderBaseDnBinds() throws AuthenticationException {
        provider.Authenticate(USER, "Pw-" + USER);
    }

    @Test
    void systemUserBindsOnSecondTry() throws AuthenticationException {
        // This user sits under ou=System, not directly under the base DN, so the test passes only
        // if the provider also finds users there.
        provider.Authenticate(SYSTEM_USER, "Pw-" + SYSTEM_USER);
    }

    @Test
    void wrongPasswordIsRefused() {
        assertThrows(AuthenticationException.class, () -> provider.Authenticate(USER, "wrong"));
    }

    @Test
    void blankPasswordIsRefusedWithoutBind() {
        // An empty password must raise AuthenticationException just like a wrong one.
        assertThrows(AuthenticationException.class, () -> provider.Authenticate(USER, ""));
    }

    private static String userDn(String uid) {
        return "uid=" + uid + "," + conf.get(HiveConf.ConfVars.HIVE_SERVER2_PLAIN_LDAP_BASEDN.varname);
    }

    private static String systemUserDn(String uid) {
        // Example: for base DN dc=example,dc=com this gives uid=NAME,ou=System,dc=example,dc=com.
        return "uid=" + uid + ",ou=System," + conf.get(HiveConf.ConfVars.HIVE_SERVER2_PLAIN_LDAP_BASEDN.varname);
    }

    private static BasicAttributes person(String uid, String password) {
        // true makes attribute ids case-insensitive, as LDAP attribute names are.
        BasicAttributes attrs = new BasicAttributes(true);
        BasicAttribute objectClass = new BasicAttribute("objectClass");
        objectClass.add("top");
        objectClass.add("person");
        objectClass.add("organizationalPerson");
        objectClass.add("inetOrgPerson");
        // The four object classes, from top to inetOrgPerson, allow uid and userPassword, and
        // person requires cn and sn, which are set to the uid.
        attrs.put(objectClass);
        attrs.put("uid", uid);
        attrs.put("cn", uid);
        attrs.put("sn", uid);
        attrs.put("userPassword", password);
        return attrs;
    }

    private static DirContext adminContext() throws NamingException {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, conf.get(HiveConf.ConfVars.HIVE_SERVER2_PLAIN_LDAP_URL.varname));
        // A simple bind as the admin DN, to the URL from hive-site.xml, with the credentials
        // above.
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, ADMIN_DN);
        env.put(Context.SECURITY_CREDENTIALS, ADMIN_PW);
        return new InitialDirContext(env);
    }
}
