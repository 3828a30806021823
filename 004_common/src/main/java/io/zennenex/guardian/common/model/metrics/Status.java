/*
 * Three-valued status; UNKNOWN sits beside UP and DOWN.
 */
package io.zennenex.guardian.common.model.metrics;

public enum Status {
  UP,
  DOWN,
  UNKNOWN
}
