/*
 * Converter with an added overload that also takes a locality string.
 */
package io.zennenex.guardian.org.apache.commons.beanutils.locale;

import io.zennenex.guardian.org.apache.commons.beanutils.Converter;

public interface LocaleConverter extends Converter {
    <T> T convert(final Class<T> type, final Object value, final String locality);
}
