/*
 * Extends Converter with an overload that also takes a pattern string for the conversion.
 */
package io.zennenex.guardian.federation.org.apache.commons.beanutils.locale;

import io.zennenex.guardian.federation.org.apache.commons.beanutils.Converter;

public abstract interface LocaleConverter extends Converter
{
  public abstract Object convert(Class type, Object value, String pattern);
}
