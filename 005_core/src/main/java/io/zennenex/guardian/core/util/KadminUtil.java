/*
 * Builds a Kadmin client from fortress configuration. It reads the admin DN and password,
 * decrypting the password when fortress encryption is enabled, along with the LDAP host, port, TLS
 * flag, Kerberos realm and directory suffix.
 */
package io.zennenex.guardian.core.util;

import io.zennenex.guardian.utils.Kadmin;

import org.apache.directory.fortress.core.util.Config;
import org.apache.directory.fortress.core.util.crypto.EncryptUtil;

@Deprecated
public class KadminUtil {

    public static Kadmin createKadminLocal() {
        Config config = Config.getInstance();
        // Loads the remote configuration before any property is read, so the reads below see it.
        config.loadRemoteConfig();
        String adminDn = config.getProperty("admin.user");
        String adminPw;
        if(EncryptUtil.isEnabled())
            adminPw = EncryptUtil.decrypt(config.getProperty("admin.pw"));
        else
            adminPw = config.getProperty("admin.pw");
        String host = config.getProperty("host");
        int port = config.getInt("port");
        // TLS stays off when enable.ldap.ssl is absent.
        boolean tlsEnabled = config.getBoolean("enable.ldap.ssl", false);
        String realm = config.getProperty("krb5.realm");
        String domain = config.getProperty("suffix");
        // The directory suffix is passed as the domain, and it comes before realm in the argument
        // order.
        return new Kadmin(adminDn, adminPw, host, port, tlsEnabled, domain, realm);
    }
}
