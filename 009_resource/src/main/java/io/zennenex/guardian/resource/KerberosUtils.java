/*
 * Builds the Hadoop identity used to reach a service, chosen by that service's
 * "hadoop.security.authentication" setting. For Kerberos, it logs in the server's own principal
 * from its keytab, both read from the server configuration. It then acts either as that principal
 * or as a proxy for the given user. For any other setting it creates a plain remote user with no
 * login.
 */
package io.zennenex.guardian.resource;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;

public class KerberosUtils {

    public static final String KERBEROS = "kerberos";

    public static UserGroupInformation login(
            String user, Map<String, String> configs, GuardianConfiguration conf) throws GuardianException {
        UserGroupInformation ugi = null;
        String auth = configs.get("hadoop.security.authentication");
        // The match is case-insensitive, so "KERBEROS" also selects this branch. A missing key
        // falls through to the plain remote user.
        if (auth != null && auth.equalsIgnoreCase(KERBEROS)) {
            Configuration hadoopConf = new Configuration(false);
            hadoopConf.set("hadoop.security.authentication", KERBEROS);
            // Switch Hadoop security to Kerberos before logging in from the keytab
            UserGroupInformation.setConfiguration(hadoopConf);

            String principal = conf.get(GuardianVars.GUARDIAN_SERVER_PRINCIPAL.varname);
            if (StringUtils.isEmpty(principal)) {
                // 56003 means no server principal is configured, and 56004 means no keytab. Both
                // are checked before any login is tried.
                throw new GuardianException(56003);
            }
            String keytab = conf.get(GuardianVars.GUARDIAN_SERVER_KEYTAB.varname);
            if (StringUtils.isEmpty(keytab)) {
                throw new GuardianException(56004);
            }
            try {
                UserGroupInformation realUser = UserGroupInformation.loginUserFromKeytabAndReturnUGI(principal, keytab);
                if (StringUtils.isEmpty(user)) {
                    ugi = realUser;
                } else {
                    ugi = UserGroupInformation.createProxyUser(user, realUser);
                }
            } catch (IOException e) {
                // The principal and keytab are passed along with the cause as the error's
                // arguments.
                throw new GuardianException(56005, e, principal, keytab);
            }
        } else {
            ugi = UserGroupInformation.createRemoteUser(user);
        }
        return ugi;
    }
}
