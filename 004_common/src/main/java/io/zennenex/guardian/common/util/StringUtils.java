package io.zennenex.guardian.common.util;

import io.zennenex.guardian.common.model.v2.NodeVo;

import java.util.Collection;
import java.util.List;

/**
 * Static string helpers shared by the client, the server and the plug-ins.
 */
public class StringUtils {

  private static final String MASK = "******";

  private StringUtils() {
  }

  public static boolean isEmpty(String str) {
    return str == null || str.isEmpty();
  }

  public static boolean isNotEmpty(String str) {
    return !isEmpty(str);
  }

  /**
   * Elements joined by commas, for example [db, tbl] gives "db,tbl". A null collection gives
   * "null" and an empty one "".
   */
  public static String asString(Collection<?> collection) {
    if (collection == null) {
      return "null";
    }
    StringBuilder sb = new StringBuilder();
    for (Object o : collection) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(o);
    }
    return sb.toString();
  }

  /**
   * Masks a secret for logging: the first and last three characters stay, with a fixed mask
   * between them, so the length is not shown. Six characters or fewer are masked whole; null and
   * "" are returned as they are.
   */
  public static String hidden(String secret) {
    if (isEmpty(secret)) {
      return secret;
    }
    if (secret.length() <= 6) {
      return MASK;
    }
    return secret.substring(0, 3) + MASK + secret.substring(secret.length() - 3);
  }

  /**
   * Joins the parts with the separator; a null part is written as "null".
   */
  public static String join(char separator, Object... parts) {
    if (parts == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        sb.append(separator);
      }
      sb.append(parts[i]);
    }
    return sb.toString();
  }

  /**
   * Whether some node value of the data source contains the keyword. An empty keyword matches any
   * data source; a null or empty data source matches only an empty keyword.
   */
  public static boolean containsKeyword(List<NodeVo> dataSource, String keyword) {
    if (isEmpty(keyword)) {
      return true;
    }
    if (dataSource == null) {
      return false;
    }
    for (NodeVo node : dataSource) {
      if (node != null && node.getValue() != null && node.getValue().contains(keyword)) {
        return true;
      }
    }
    return false;
  }
}
