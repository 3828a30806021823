/*
 * Converts between a list of data source segments and a dotted queue name.
 */
package io.zennenex.guardian.plugins.common.utils;

import io.zennenex.guardian.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class QueueUtil {
    public static String queueName(final List<String> dataSource) {
        StringBuilder sb = new StringBuilder();
        // Element 0 is skipped and the rest are joined with dots, so ["X", "root", "a"] gives
        // "root.a". A null list or a list with one element gives "".
        if (dataSource != null && dataSource.size() > 1) {
            sb.append(dataSource.get(1));
            for (int i = 2; i < dataSource.size(); ++i) {
                sb.append(".");
                sb.append(dataSource.get(i));
            }
        }
        return sb.toString();
    }

    public static List<String> toDataSource(final String queueName) {
        List<String> dataSource = new ArrayList<>();
        if (!StringUtils.isEmpty(queueName)) {
            // Splits on literal dots and drops empty segments, so "root..a." gives ["root", "a"].
            // No leading element is added, so this is not the exact inverse of queueName.
            String[] queueSegs = queueName.split("\\.");
            for (String seg : queueSegs) {
                if (StringUtils.isNotEmpty(seg)) {
                    dataSource.add(seg);
                }
            }
        }
        return dataSource;
    }
}
