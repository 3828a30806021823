/*
 * Subtype of MalformedChunkCodingException that adds no fields and only passes its message to the
 * parent constructor.
 */
package io.zennenex.guardian.federation.org.apache.http;

public class TruncatedChunkException extends MalformedChunkCodingException {

    private static final long serialVersionUID = -23506263930279460L;

    public TruncatedChunkException(final String message) {
        super(message);
    }

}
