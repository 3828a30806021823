/*
 * Generic contract that turns a value into the requested type T.
 */
package io.zennenex.guardian.org.apache.commons.beanutils;

public interface Converter {
    <T> T convert(final Class<T> type, final Object value);
}
