/*
 * Extends DynaClass with operations to add properties by name, optionally with a type and
 * readable/writeable flags, to remove them, and to read or set a restricted flag.
 */
package io.zennenex.guardian.federation.org.apache.commons.beanutils;

public abstract interface MutableDynaClass extends DynaClass
{
  public abstract void add(String name);

  public abstract void add(String name, Class type);

  public abstract void add(String name, Class type, boolean readable, boolean writeable);

  public abstract boolean isRestricted();

  public abstract void remove(String name);

  public abstract void setRestricted(boolean restricted);
}
