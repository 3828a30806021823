package io.zennenex.guardian.client.v2;

import io.zennenex.guardian.client.impl.rest.RestClientV2Impl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.exception.GuardianClientException;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches one GuardianClientV2 per equal GuardianConfiguration, as GuardianClientFactory does, so
 * callers that ask for a client on every operation share one logged-in client.
 */
public class GuardianClientV2Factory {

  private static final Logger LOG = LoggerFactory.getLogger(GuardianClientV2Factory.class);
  private static ConcurrentHashMap<GuardianConfiguration, GuardianClientV2> clientsMap =
      new ConcurrentHashMap<>();

  public static GuardianClientV2 getInstance(GuardianConfiguration conf) throws GuardianClientException {
    GuardianClientV2 client = clientsMap.get(conf);
    if (client != null) {
      return client;
    }
    synchronized (GuardianClientV2Factory.class) {
      client = clientsMap.get(conf);
      if (client == null) {
        client = new RestClientV2Impl(conf);
        LOG.info("Create a new instance of RestClientV2Impl");
        // copy the configuration as hash key
        clientsMap.put(new GuardianConfiguration(conf), client);
      }
      return client;
    }
  }
}
