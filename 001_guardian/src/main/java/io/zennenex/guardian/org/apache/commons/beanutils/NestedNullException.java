/*
 * Subclass of BeanAccessLanguageException with the same two constructors, so callers can catch it
 * separately.
 */
package io.zennenex.guardian.org.apache.commons.beanutils;

public class NestedNullException extends BeanAccessLanguageException {
    public NestedNullException() {
    }

    public NestedNullException(final String msg) {
        super(msg);
    }
}
