/*
 * Static helpers that read Kerberos kadmin credentials from a GuardianConfiguration held for the
 * life of the class. The username is read directly from configuration. The password comes from
 * KeyStoreUtil when a password-store setting is non-empty, and otherwise from the plain password
 * setting with its declared default. Both accessors throw GuardianException, wrapping an
 * explanatory Exception with no message arguments, when the value they end with is empty.
 */
package io.zennenex.guardian.core.entity;

import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.util.KeyStoreUtil;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class GuardianCredentials {

    /**
     * Created at class initialisation and shared by both accessors; it is a separate instance from
     * any GuardianConfiguration Spring bean.
     */
    private static GuardianConfiguration conf = new GuardianConfiguration();

    private GuardianCredentials() {}

    public static String getKadminName() throws GuardianException {
        String kadminName = conf.get(GuardianVars.GUARDIAN_KERBEROS_KADMIN_NAME.varname);
        if (StringUtils.isEmpty(kadminName)) {
            throw new GuardianException(50101,
                    new Exception("Kerberos kadmin username is not found, " +
                            "should be specified in guardian-site.xml"),
                    new String[0]);
        }
        return kadminName;
    }

    public static String getKadminPwd() throws GuardianException {
        String kadminPwd;
        String passwordStore = conf.get(GuardianVars.GUARDIAN_KERBEROS_KADMIN_PWD_STORE.varname);
        // A non-empty store setting takes priority, and the plain password setting is then never
        // read.
        if (StringUtils.isEmpty(passwordStore)) {
            kadminPwd = conf.get(GuardianVars.GUARDIAN_KERBEROS_KADMIN_PWD.varname,
                    GuardianVars.GUARDIAN_KERBEROS_KADMIN_PWD.defaultVal);
        }
        else {
            kadminPwd = KeyStoreUtil.read(passwordStore, GuardianVars.GUARDIAN_KERBEROS_KADMIN_PWD_STORE.varname);
        }
        // This check covers both branches, so an empty keystore result fails the same way as a
        // missing configured password.
        if (StringUtils.isEmpty(kadminPwd)) {
            throw new GuardianException(50102,
                    new Exception("Kerberos kadmin password is not found, " +
                            "should be specified in guardian-site.xml"),
                    new String[0]);
        }
        return kadminPwd;
    }
}
