/*
 * DynaClass whose properties can be added, with an optional type and indexed or mapped flags, or
 * removed, plus a restricted flag.
 */
package io.zennenex.guardian.org.apache.commons.beanutils;

public interface MutableDynaClass extends DynaClass {
    void add(final String name);

    void add(final String name, final Class<?> type);

    void add(final String name, final Class<?> type, final boolean isIndexed, final boolean isMapped);

    boolean isRestricted();

    void remove(final String name);

    void setRestricted(final boolean restricted);
}
