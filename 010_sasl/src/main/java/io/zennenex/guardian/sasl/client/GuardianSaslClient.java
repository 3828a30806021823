package io.zennenex.guardian.sasl.client;

import io.zennenex.guardian.sasl.GuardianSaslEndpoint;

/**
 * The guardian sasl client, which should support customized authenticate functions
 */
public interface GuardianSaslClient extends GuardianSaslEndpoint{
}
