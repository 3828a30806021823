package io.zennenex.guardian.plugins.hdfs;

import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.plugins.common.utils.PermUtil;

import java.util.ArrayList;
import java.util.List;

public class HdfsPermUtil extends PermUtil {
    /**
     * convert the hdfs path to the permissionVo who support in guardian
     * @param component The hdfs service
     * @param path The hdfs path to convert
     * @param action The action is read, write or other action to check
     * @return The convert permission is the standard permission vo
     */
    public static PermissionVo convert(String component, String path, String action) {
        // Trailing slashes are dropped, except for the lone root "/".
        while (path.length() > 1 && path.endsWith("/")){
            path = path.substring(0, path.length() - 1);
        }
        // Empty pieces from leading or doubled slashes are skipped. For example, "/a//b/" gives
        // [PATH, /, a, b] and "/" gives [PATH, /].
        String[] paths = path.split("/");
        List<String> dataSource = new ArrayList<>();
        dataSource.add("PATH");
        dataSource.add("/");
        for (String sub: paths){
            if (StringUtils.isNotEmpty(sub)) {
                dataSource.add(sub);
            }
        }
        return new PermissionVo(component, dataSource, action);
    }
}
