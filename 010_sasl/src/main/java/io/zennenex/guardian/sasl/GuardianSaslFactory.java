/*
 * Builds the handshake endpoints from a SaslConfiguration: the client or the server
 * implementation. Each call constructs a fresh object, so nothing is cached or shared between the
 * endpoints it returns.
 */
package io.zennenex.guardian.sasl;

import io.zennenex.guardian.sasl.client.GuardianSaslClient;
import io.zennenex.guardian.sasl.client.impl.GuardianSaslClientImpl;
import io.zennenex.guardian.sasl.common.SaslConfiguration;
import io.zennenex.guardian.sasl.server.GuardianSaslServer;
import io.zennenex.guardian.sasl.server.impl.GuardianSaslServerImpl;

/**
 * The sasl endpoint factory
 */
public class GuardianSaslFactory {

    public static GuardianSaslClient createSaslClient(SaslConfiguration conf) {
        return new GuardianSaslClientImpl(conf);
    }

    public static GuardianSaslServer createSaslServer(SaslConfiguration conf) {
        return new GuardianSaslServerImpl(conf);
    }
}
