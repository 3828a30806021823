/*
 * Declares one operation that converts a value into the requested target class.
 */
package io.zennenex.guardian.federation.org.apache.commons.beanutils;

public abstract interface Converter
{
  public abstract Object convert(Class type, Object value);
}
