/*
 * Checked IOException subtype that adds no fields and only passes its message to the parent.
 */
package io.zennenex.guardian.federation.org.apache.http;

import java.io.IOException;

public class ContentTooLongException extends IOException {

    private static final long serialVersionUID = -924287689552495383L;

    public ContentTooLongException(final String message) {
        super(message);
    }

}
