package io.zennenex.guardian.sasl;

import javax.security.sasl.SaslException;

/**
 * The basic SASL Endpoint, regardless of client and server, used to do the SASL handshake actually
 */
public interface GuardianSaslEndpoint {

    /**
     * Used as the SaslException message when the server lists SIMPLE, no other offered method
     * matches the client's configured methods, and fallback to SIMPLE is disabled. Keep the
     * wording stable, because callers may compare against this constant to tell this case apart
     * from other handshake failures.
     */
    String NOT_ALLOW_FALLBACK_TO_SIMPLE = "Server supports SIMPLE authentication, but client is not allow to fall back to SIMPLE";
    /**
     * The actual handshake phase
     * <p/>
     * The handshake handler should invoke the function {@link #isComplete()}
     * firstly, if it returns true, then do not invoke this function
     *
     * @param message The message to handle in current state
     * @param offset  The offset in the message
     * @param len     The length of the message to be handled
     * @return If complete, return null. Otherwise, return the message should be sent to the
     * other part of this handshake process
     * @throws SaslException If the current handshake cannot proceed, then throws a SaslException to identify the error
     */
    byte[] handshake(byte[] message, int offset, int len) throws SaslException;

    /**
     * Return true if the handshake process is complete
     */
    boolean isComplete();

    /**
     * Encrypts the outgoing bytes to a safe transport
     *
     * @return the encrypted bytes
     */
    byte[] wrap(byte[] outgoing, int offset, int len) throws SaslException;

    /**
     * Decrypts the incoming bytes which have been received from the other part of the SASL handshake process
     *
     * @return the decrypted bytes
     */
    byte[] unwrap(byte[] incoming, int offset, int len) throws SaslException;

    /**
     * Disposes any system resources or security-sensitive information
     */
    void dispose() throws SaslException;
}
