/*
 * Operations on a property expression string: read its index, key or property name, test nesting,
 * indexing or mapping, and apply next and remove.
 */
package io.zennenex.guardian.org.apache.commons.beanutils.expression;

public interface Resolver {
    int getIndex(final String expression);

    String getKey(final String expression);

    String getProperty(final String expression);

    boolean hasNested(final String expression);

    boolean isIndexed(final String expression);

    boolean isMapped(final String expression);

    String next(final String expression);

    String remove(final String expression);
}
