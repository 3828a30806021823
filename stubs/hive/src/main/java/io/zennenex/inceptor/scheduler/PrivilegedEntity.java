/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package io.zennenex.inceptor.scheduler;

/**
 * A scheduler object permissions are checked on: a pool (queue), named by its dotted path.
 */
public class PrivilegedEntity {

  public enum EntityType {
    QUEUE
  }

  private final EntityType type;
  private final String name;

  public PrivilegedEntity(EntityType type, String name) {
    this.type = type;
    this.name = name;
  }

  public EntityType getType() {
    return type;
  }

  public String getName() {
    return name;
  }
}
