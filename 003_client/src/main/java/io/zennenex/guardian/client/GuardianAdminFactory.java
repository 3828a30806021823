/*
 * Lazily creates and hands out one shared GuardianAdmin per configuration. The no-argument
 * getInstance builds a fresh configuration and passes it to the one-argument form. That form
 * checks the cache without a lock, then checks again under the class lock before creating
 * anything. The implementation type is read from the configuration and defaults to REST when
 * unset; only REST produces an instance.
 */
package io.zennenex.guardian.client;

import io.zennenex.guardian.client.impl.ClientImpl;
import io.zennenex.guardian.client.impl.rest.RestAdminImpl;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardianAdminFactory {

	private static final Logger LOG = LoggerFactory.getLogger(GuardianAdminFactory.class);
	/**
	 * Lookups depend on how GuardianConfiguration compares instances, and nothing in this class
	 * removes entries.
	 */
	private static ConcurrentHashMap<GuardianConfiguration, GuardianAdmin> adminsMap =
			new ConcurrentHashMap<>();

	/**
	 * get default GuardianAdmin instance by using a new GuardianConfiguration
	 *
	 * @throws GuardianClientException
	 */
	public static GuardianAdmin getInstance() throws GuardianClientException {
		GuardianConfiguration conf = new GuardianConfiguration();

		return getInstance(conf);
	}

	/**
	 * get a GuardianAdmin instance
	 *
	 * @param conf GuardianConfiguration used to create guardian admin
	 * @throws GuardianClientException
	 */
	public static GuardianAdmin getInstance(GuardianConfiguration conf) throws GuardianClientException {

		if (null == adminsMap.get(conf)) {
			GuardianAdmin admin;
			ClientImpl type;
			// Check again because another thread may have stored an instance between the unlocked
			// check and taking the lock.
			synchronized (GuardianAdminFactory.class) {
				if (adminsMap.get(conf) != null) {
					return adminsMap.get(conf);
				} else {
					try {
						type = conf.getEnum(GuardianVars.GUARDIAN_CONNECTION_CLIENT_IMPL.varname, ClientImpl.REST);
					}
					catch (RuntimeException re) {
						// A setting that getEnum cannot turn into a ClientImpl is reported as
						// error 50110 with the raw configured value.
						throw new GuardianClientException(50110, conf.get(GuardianVars.GUARDIAN_CONNECTION_CLIENT_IMPL.varname));
					}

					switch (type) {
						case REST:
							admin = new RestAdminImpl(conf);
							LOG.info("Create a new instance of RestAdminImpl");
							//copy the configuration as hash key
							GuardianConfiguration confCopy = new GuardianConfiguration(conf);
							adminsMap.put(confCopy, admin);
							return admin;
						default:
							throw new GuardianClientException(50110, type.name());
					}
				}
			}
		} else {
			return adminsMap.get(conf);
		}
	}
}
