/*
 * Checks HiveServer2 plain-password logins by attempting a simple LDAP bind. setConf reads the
 * URL, base DN and domain, and it must run before Authenticate, or the URL check fails. A user
 * without a domain gets the configured one appended. The bind is tried as uid=<user>,<baseDN> and
 * then as uid=<user>,ou=system,<baseDN>, and success on either one accepts the login.
 */
package io.zennenex.guardian.plugins.inceptor;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;
import javax.security.sasl.AuthenticationException;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hive.service.ServiceUtils;
import org.apache.hive.service.auth.PasswdAuthenticationProvider;

public class GuardianLdapAuthProviderImpl implements PasswdAuthenticationProvider, Configurable {

    private String ldapURL;
    private String baseDN;
    private String ldapDomain;
    private Configuration conf;

    /**
     * Package-private, so only code in this package or reflection can create the provider.
     */
    GuardianLdapAuthProviderImpl() {}

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
        ldapURL = conf.get(HiveConf.ConfVars.HIVE_SERVER2_PLAIN_LDAP_URL.varname,
                HiveConf.ConfVars.HIVE_SERVER2_PLAIN_LDAP_URL.defaultVal);
        baseDN = conf.get(HiveConf.ConfVars.HIVE_SERVER2_PLAIN_LDAP_BASEDN.varname,
                HiveConf.ConfVars.HIVE_SERVER2_PLAIN_LDAP_BASEDN.defaultVal);
        ldapDomain = conf.get(HiveConf.ConfVars.HIVE_SERVER2_PLAIN_LDAP_DOMAIN.varname,
                HiveConf.ConfVars.HIVE_SERVER2_PLAIN_LDAP_DOMAIN.defaultVal);
    }

    @Override
    public void Authenticate(String user, String password) throws AuthenticationException {

        // The URL is null when setConf was never called.
        if (ldapURL == null) {
            throw new AuthenticationException("Property hive.server2.authentication.ldap.url must be set");
        }

        if (password == null || password.isEmpty()) {
            throw new AuthenticationException("Error validating LDAP user: a null or blank password has been provided");
        }

        /*
         * env - environment for creating the Context object.
         * Hashtable is used because the javax.naming.Context constructors
         * require a Hashtable as the parameter.
         */
        Hashtable<String, Object> env = new Hashtable<String, Object>();

        // 设置创建Context对象的工厂类
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

        // ldap服务器的URL地址
        env.put(Context.PROVIDER_URL, ldapURL);

        // append the configured domain if the user name has none
        if (!hasDomain(user) && ldapDomain != null) {
            // Example: user "alice" with ldapDomain "corp" becomes "alice@corp". With a base DN
            // the bind DN is then "uid=alice@corp," followed by that base DN, with the value
            // escaped by Rdn.
            user = user + "@" + ldapDomain;
        }

        String bindDN;
        // Without a base DN the bind uses the user name itself as the principal.
        if (baseDN == null) {
            bindDN = user;
        } else {
            bindDN = "uid=" + Rdn.escapeValue(user) + "," + baseDN;
        }

        // "simple" is a scheme involving a clear-text password as the credentials,
        // principal即username
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, bindDN);
        env.put(Context.SECURITY_CREDENTIALS, password);

        try {
            // Create initial context
            Context ctx = new InitialDirContext(env);
            // Creating the context is the credential check itself, so it is closed at once.
            ctx.close();
        } catch (NamingException e) {
            // retry with the user under ou=system of the base DN
            try {
                // With no base DN the retry binds with the same principal again.
                if (baseDN == null) {
                    bindDN = user;
                } else {
                    bindDN = "uid=" + Rdn.escapeValue(user) + ",ou=system," + baseDN;
                }
                env.put(Context.SECURITY_PRINCIPAL, bindDN);
                // Create initial context
                Context ctx = new InitialDirContext(env);
                ctx.close();
            } catch (NamingException ne) {
                // Wrap the retry's exception, which keeps the original as suppressed
                ne.addSuppressed(e);
                // The retry's exception is the cause, and the first failure is attached to it as
                // suppressed.
                throw new AuthenticationException("Error validating LDAP user", ne);
            }
        }
    }

    private boolean hasDomain(String userName) {
        // Index 0 counts as no domain; a separator must come after at least one character.
        return (ServiceUtils.indexOfDomainMatch(userName) > 0);
    }

}
