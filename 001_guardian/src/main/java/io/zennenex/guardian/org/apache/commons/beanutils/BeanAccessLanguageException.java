/*
 * Unchecked exception for bean access errors, an IllegalArgumentException with an optional
 * message.
 */
package io.zennenex.guardian.org.apache.commons.beanutils;

public class BeanAccessLanguageException extends IllegalArgumentException {
    public BeanAccessLanguageException() {
    }

    public BeanAccessLanguageException(final String msg) {
        super(msg);
    }
}
