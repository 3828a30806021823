package io.zennenex.guardian.common.util;

import io.zennenex.guardian.common.model.v2.NodeVo;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for data sources in the v2 form, a list of NodeVo from the top of the resource path
 * down.
 */
public class DataSourceUtil {

  /**
   * A node value ending with this marks a search by prefix on that level; "*" alone matches every
   * value, as in the GLOBAL node.
   */
  public static final String PREFIX_WILDCARD = "*";

  private DataSourceUtil() {
  }

  /**
   * The v1 form of a v2 data source: the node values in order, for example [db:d1, table:t1]
   * gives [d1, t1]. Null gives null.
   */
  public static List<String> toV1(List<NodeVo> dataSource) {
    if (dataSource == null) {
      return null;
    }
    List<String> v1 = new ArrayList<>(dataSource.size());
    for (NodeVo node : dataSource) {
      v1.add(node.getValue());
    }
    return v1;
  }

  /**
   * Whether the data source asks for a search by prefix: its last node's value ends with "*".
   */
  public static boolean isSearchByPrefix(List<NodeVo> dataSource) {
    if (dataSource == null || dataSource.isEmpty()) {
      return false;
    }
    NodeVo last = dataSource.get(dataSource.size() - 1);
    return last != null && last.getValue() != null && last.getValue().endsWith(PREFIX_WILDCARD);
  }
}
