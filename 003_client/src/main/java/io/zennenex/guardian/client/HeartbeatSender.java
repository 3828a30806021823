package io.zennenex.guardian.client;

/**
 * Client can send heartbeat to Guardian server
 */
public interface HeartbeatSender {
  /**
   * send heartbeat to guardian server to declare status of a service
   */
  void sendHeartbeat();
}
