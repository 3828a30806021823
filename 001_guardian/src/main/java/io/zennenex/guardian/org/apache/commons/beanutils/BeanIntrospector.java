/*
 * Single-method callback that inspects an IntrospectionContext and may throw
 * IntrospectionException.
 */
package io.zennenex.guardian.org.apache.commons.beanutils;

import java.beans.IntrospectionException;

public interface BeanIntrospector {
    void introspect(final IntrospectionContext context) throws IntrospectionException;
}
