/*
 * Builds permission data sources in the two shapes the class Javadoc lists and checks the global
 * ACCESS permission through a GuardianClient. A GLOBAL data source is the one-entry list
 * ["GLOBAL"]; convertHdfsPath produces ["PATH", "/", segment, ...]. Each checkGlobalAccess
 * overload wraps a GLOBAL data source in a PermissionVo with action "ACCESS" and asks the client.
 * A null client or a disabled configuration flag gives true, and a GuardianClientException is
 * logged and gives false.
 */
package io.zennenex.guardian.plugins.common.utils;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.plugins.common.constants.PluginConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Source format:
 * 
 * 1. GLOBAL
 * 
 * 2. PATH, and follows paths of the resource
 */
public class PermUtil {
    private static final Logger LOG           = LoggerFactory.getLogger(PermUtil.class);

    public static final String  PATH_TYPE     = "PATH";

    /**
     * Created on the first global() call and then shared by all callers; singletonList is
     * immutable, so no caller can change another's list.
     */
    private static List<String> GLOBAL_DS     = null;

    /**
     * Builds a new singleton list on each call instead of reusing GLOBAL_DS, and passes component,
     * data source and action to PermissionVo in that order.
     */
    public static PermissionVo global(final String component, final String action) {
        List<String> dataSource = Collections.singletonList("GLOBAL");
        return new PermissionVo(component, dataSource, action);
    }

    public static List<String> global() {
        // The outer check skips the lock once the list is set. The inner check under the class
        // lock stops two threads that both saw null from each assigning a list.
        if (GLOBAL_DS == null) {
            synchronized (PermUtil.class) {
                if (GLOBAL_DS == null) {
                    GLOBAL_DS = Collections.singletonList("GLOBAL");
                }
            }
        }
        return GLOBAL_DS;
    }

    /**
     * convert HDFS path to guardian paths
     */
    public static List<String> convertHdfsPath(final String path) {
        String newPath = path;
        // Strips trailing slashes but stops at length 1, so "/" stays "/" and "/a/b//" becomes
        // "/a/b". A null path fails here on length().
        while (newPath.length() > 1 && newPath.endsWith(PluginConstants.FILE_SEPARATOR)) {
            newPath = newPath.substring(0, newPath.length() - 1);
        }
        // "/a/b" splits to ["", "a", "b"]; the filter below drops that leading empty piece and any
        // empty pieces from doubled slashes, giving ["PATH", "/", "a", "b"]. "/" yields ["PATH",
        // "/"], and a relative "a/b" gives the same list as "/a/b".
        String[] paths = newPath.split(PluginConstants.FILE_SEPARATOR);
        List<String> dataSource = new ArrayList<>();
        dataSource.add(PATH_TYPE); // Data Source Type PATH
        dataSource.add(PluginConstants.FILE_SEPARATOR);
        for (String p : paths) {
            if (StringUtils.isNotEmpty(p)) {
                dataSource.add(p);
            }
        }
        return dataSource;
    }

    public static boolean checkGlobalAccess(final GuardianClient client, final String username) {
        // With no client there is nothing to ask, so access is granted.
        if (client == null) {
            return true;
        }
        final GuardianConfiguration conf = client.getConf();
        // The flag is read from the client's configuration on every call, falling back to the
        // variable's default boolean.
        final boolean checkPermission = conf.getBoolean(
                GuardianVars.GUARDIAN_PLUGIN_CHECK_ACCESS_PERMISSION.varname,
                GuardianVars.GUARDIAN_PLUGIN_CHECK_ACCESS_PERMISSION.defaultBoolVal);
        if (checkPermission) {
            try {
                // The component comes from the client itself; the overload below takes it from the
                // caller instead.
                return client.checkAccess(username, PermUtil.global(client.getComponent(), "ACCESS"));
            } catch (final GuardianClientException e) {
                LOG.error("Check ACCESS permission failed", e);
                // A failed check denies access rather than granting it.
                return false;
            }
        }
        return true;
    }

    /**
     * Same flow as the overload above, but the PermissionVo uses the component passed in rather
     * than client.getComponent().
     */
    public static boolean checkGlobalAccess(final GuardianClient client, final String component,
                                            final String username) {
        if (client == null) {
            return true;
        }
        final GuardianConfiguration conf = client.getConf();
        final boolean checkPermission = conf.getBoolean(
                GuardianVars.GUARDIAN_PLUGIN_CHECK_ACCESS_PERMISSION.varname,
                GuardianVars.GUARDIAN_PLUGIN_CHECK_ACCESS_PERMISSION.defaultBoolVal);
        if (checkPermission) {
            try {
                return client.checkAccess(username, PermUtil.global(component, "ACCESS"));
            } catch (final GuardianClientException e) {
                LOG.error("Check ACCESS permission failed", e);
                return false;
            }
        }
        return true;
    }
}
