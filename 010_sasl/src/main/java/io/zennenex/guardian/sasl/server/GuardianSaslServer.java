package io.zennenex.guardian.sasl.server;

import io.zennenex.guardian.sasl.GuardianSaslEndpoint;

public interface GuardianSaslServer extends GuardianSaslEndpoint {

    /**
     * After successful auth, returns the auth user.
     *
     * @return auth user
     */
    String getAuthUser();

    /**
     * Sets the remote address of client which sends the Sasl message.
     * @param remoteAddress remote address of the given connection.
     */
    void setRemoteAddress(String remoteAddress);
}
