/*
 * Bean whose properties are addressed by name, read and written whole, by int index or by String
 * key, with key-based contains and remove; getDynaClass supplies its description.
 */
package io.zennenex.guardian.org.apache.commons.beanutils;

public interface DynaBean {
    boolean contains(final String name, final String key);

    Object get(final String name);

    Object get(final String name, final int index);

    Object get(final String name, final String key);

    void set(final String name, final Object value);

    void set(final String name, final int index, final Object value);

    void set(String name, String key, Object value);

    void remove(final String name, final String key);

    DynaClass getDynaClass();
}
