/*
 * Checks arrays for emptiness, counting both null and zero length as empty.
 */
package io.zennenex.guardian.common.util;

/**
 * Static array helpers.
 */
public class ArrayUtils {

  private ArrayUtils() {
  }

  public static <T> boolean isNotEmpty(T[] array) {
    return array != null && array.length > 0;
  }
}
