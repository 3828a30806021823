/*
 * Describes a dynamic bean type: its name, its DynaProperty entries singly or all, and new
 * DynaBean instances.
 */
package io.zennenex.guardian.org.apache.commons.beanutils;

public interface DynaClass {
    String getName();

    DynaProperty getDynaProperty(final String name);

    DynaProperty[] getDynaProperties();

    DynaBean newInstance() throws IllegalAccessException, InstantiationException;
}
