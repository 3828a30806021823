/*
 * Gives out one cached GuardianClient for each distinct configuration and creates it on first use.
 * Callers without a configuration get one built by the GuardianConfiguration no-argument
 * constructor. A lock-free map read serves the common case. A synchronized recheck makes sure that
 * threads racing on equal configurations share one RestClientImpl. Any other value of the
 * client-implementation setting ends in error 50110.
 */
package io.zennenex.guardian.client;

import io.zennenex.guardian.client.impl.ClientImpl;
import io.zennenex.guardian.client.impl.rest.RestClientImpl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardianClientFactory {

	private static final Logger LOG = LoggerFactory.getLogger(GuardianClientFactory.class);
	/**
	 * The map is keyed by configuration equality, and entries stay for the life of the class,
	 * since nothing here removes them.
	 */
	private static ConcurrentHashMap<GuardianConfiguration, GuardianClient> clientsMap =
			new ConcurrentHashMap<>();

	/**
	 * get default GuardianClient instance by using a new GuardianConfiguration
	 *
	 * @throws GuardianClientException
	 */
	public static GuardianClient getInstance() throws GuardianClientException {
		GuardianConfiguration conf = new GuardianConfiguration();
		return getInstance(conf);
	}

	/**
	 * get a GuardianClient instance
	 *
	 * @param conf GuardianConfiguration used to create guardian client
	 * @throws GuardianClientException
	 */
	public static GuardianClient getInstance(GuardianConfiguration conf) throws GuardianClientException {

		if (null == clientsMap.get(conf)) {
			GuardianClient client;
			ClientImpl type;
			synchronized (GuardianClientFactory.class) {
				// Without this recheck, two threads that both missed the unlocked read would each
				// build and store a client.
				if (clientsMap.get(conf) != null) {
					return clientsMap.get(conf);
				} else {
					try {
						type = conf.getEnum(GuardianVars
								.GUARDIAN_CONNECTION_CLIENT_IMPL.varname, ClientImpl.REST);
					} catch (RuntimeException re) {
						// A RuntimeException from getEnum, such as an unknown name, becomes code
						// 50110 carrying the configured text.
						throw new GuardianClientException(50110, conf.get(GuardianVars.GUARDIAN_CONNECTION_CLIENT_IMPL.varname));
					}

					switch (type) {
						case REST:
							client = new RestClientImpl(conf);
							LOG.info("Create a new instance of RestClientImpl");
							//copy the configuration as hash key
							GuardianConfiguration confCopy = new GuardianConfiguration(conf);
							// The stored key is a separate object from the one the caller keeps
							// and may go on changing.
							clientsMap.put(confCopy, client);
							return client;
						default:
							// Reached for any ClientImpl constant other than REST, and reports
							// that constant's name.
							throw new GuardianClientException(50110, type.name());
					}
				}
			}
		} else {
			return clientsMap.get(conf);
		}
	}
}
