/*
 * State passed to a BeanIntrospector: the target class plus PropertyDescriptor objects keyed by
 * name, which can be queried, added singly or in bulk, removed, or listed by name.
 */
package io.zennenex.guardian.org.apache.commons.beanutils;

import java.beans.PropertyDescriptor;
import java.util.Set;

public interface IntrospectionContext {
    Class<?> getTargetClass();

    void addPropertyDescriptor(final PropertyDescriptor pd);

    void addPropertyDescriptors(final PropertyDescriptor[] descriptors);

    boolean hasProperty(final String name);

    PropertyDescriptor getPropertyDescriptor(final String name);

    void removePropertyDescriptor(final String name);

    Set<String> propertyNames();
}
