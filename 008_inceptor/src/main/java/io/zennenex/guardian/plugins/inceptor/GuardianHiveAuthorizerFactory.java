/*
 * Registers this service with a Guardian server once per JVM and then builds one authorizer for
 * each Hive session. The constructor uses double-checked locking on a static volatile flag. It
 * copies every HiveConf entry into a map and resolves the component name. It then adds the host,
 * startup user, YARN queue, default permission switches and version, and sends the map through a
 * GuardianClient. createHiveAuthorizer wires a new access controller and validator to the shared
 * static guardianConf, so at least one factory must be constructed before any authorizer is
 * created.
 */
package io.zennenex.guardian.plugins.inceptor;

import io.zennenex.guardian.client.GuardianClient;
import io.zennenex.guardian.client.GuardianClientFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.plugins.common.utils.VersionUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.security.HiveAuthenticationProvider;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthorizer;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthorizerFactory;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzPluginException;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveAuthzSessionContext;
import org.apache.hadoop.hive.ql.security.authorization.plugin.HiveMetastoreClientFactory;
import org.apache.hive.common.util.HiveVersionInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuardianHiveAuthorizerFactory implements HiveAuthorizerFactory {

    private static final Logger LOG = LoggerFactory.getLogger(GuardianHiveAuthorizerFactory.class);

    private static final String SPARK_YARN_QUEUE_ENV = "SPARK_YARN_QUEUE";
    private static final String SPARK_YARN_QUEUE = "spark.yarn.queue";

    /**
     * Set to true only after a successful register call or the compactor skip. After a caught
     * exception it stays false, so a later construction tries to register again.
     */
    private static volatile boolean registered = false;
    /**
     * Shared by every authorizer this factory creates. It is reassigned on each registration
     * attempt inside the lock, including attempts that fail.
     */
    private static GuardianConfiguration guardianConf;

    public GuardianHiveAuthorizerFactory() {
        if (!registered) {
            synchronized (GuardianHiveAuthorizerFactory.class) {
                if (!registered) {
                    HiveConf hiveConf = new HiveConf();
                    guardianConf = new GuardianConfiguration();
                    try {
                        // Every HiveConf entry is copied into a plain map, which becomes the
                        // service configuration sent to the server.
                        Iterator<Map.Entry<String, String>> it = hiveConf.iterator();
                        Map<String, String> configs = new HashMap<>();
                        while (it.hasNext()) {
                            Map.Entry<String, String> entry = it.next();
                            configs.put(entry.getKey(), entry.getValue());
                        }
                        boolean ifRegister =
                                HiveConf.getBoolVar(hiveConf, HiveConf.ConfVars.INCEPTOR_COMPACTOR_GUARDIAN_REGISTER_ENABLED, false);
                        // The hive.service.id entry wins. Otherwise the Guardian component setting
                        // or its default is used. If both are empty, the code only logs an error
                        // and carries on with that empty value.
                        String component = configs.get("hive.service.id");
                        if (StringUtils.isEmpty(component)) {
                            component = guardianConf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname,
                                    GuardianVars.GUARDIAN_PERMISSION_COMPONENT.defaultVal);
                            if (StringUtils.isEmpty(component)) {
                                LOG.error("Configuration {} or {} must be set when initializing GuardianHiveAuthorizerFactory",
                                        "hive.service.id", GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname);
                            }
                        }
                        // On a compactor JVM with registration disabled, the factory counts as
                        // registered and returns without contacting the server. guardianConf has
                        // still been assigned for createHiveAuthorizer.
                        boolean isCompactService = "true".equalsIgnoreCase(System.getProperty("isCompactorServer"));
                        if (isCompactService && !ifRegister) {
                            registered = true;
                            LOG.info("Skip register {} to guardian server", component);
                            return;
                        }
                        String serviceType = configs.get("hive.service.type");
                        if (StringUtils.isEmpty(serviceType)) {
                            serviceType = "INCEPTOR";
                            LOG.warn("Configuration hive.service.type is not set, use INCEPTOR as default");
                        }
                        // The local host name is stored under two keys. If it cannot be resolved,
                        // the UnknownHostException is caught below and nothing is registered.
                        InetAddress host = InetAddress.getLocalHost();
                        configs.put("hive.server2.hostname", host.getHostName());
                        configs.put("service.register.host", host.getHostName());

                        String username = System.getProperty("user.name");
                        LOG.info("Service {} startup username obtained: {}", component, username);
                        // The startup user name of the service
                        configs.put("service.startup.user", username);

                        // 1. 环境变量SPARK_YARN_QUEUE优先
                        // 2. 当1没有设置，取hiveConf "spark.yarn.queue"
                        // 3. 当2也没有，设置为default
                        String incompleteQueueName = System.getenv(SPARK_YARN_QUEUE_ENV);
                        // Example: with SPARK_YARN_QUEUE unset and spark.yarn.queue set to "etl",
                        // the queue is "etl" and the source is "spark.yarn.queue". With both
                        // unset, the queue is "default".
                        String source = SPARK_YARN_QUEUE_ENV;
                        if (StringUtils.isEmpty(incompleteQueueName)) {
                            incompleteQueueName = configs.get(SPARK_YARN_QUEUE);
                            source = SPARK_YARN_QUEUE;
                            if (StringUtils.isEmpty(incompleteQueueName)) {
                                incompleteQueueName = "default";
                                source = "auto set to default";
                            }
                        }

                        LOG.info("Yarn leaf queues to which hive submits job to obtained: {} from {}", incompleteQueueName, source);
                        configs.put("hive.yarn.queue", incompleteQueueName);

                        // A value already present in HiveConf is kept. Only a missing key gets
                        // "true".
                        if (!configs.containsKey("hive.dblink.permission.check.enabled")) {
                            configs.put("hive.dblink.permission.check.enabled", "true");
                        }

                        if (!configs.containsKey("stellardb.graph.permission.check.enabled")) {
                            configs.put("stellardb.graph.permission.check.enabled", "true");
                        }

                        VersionUtil.putVersion(configs, "INCEPTOR", HiveVersionInfo.getVersion());

                        // The resolved component is written back so that the client and later
                        // controllers see the same name.
                        guardianConf.set(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname, component);
                        GuardianClient guardianClient = GuardianClientFactory.getInstance(guardianConf);
                        guardianClient.register(serviceType, component, "description", configs);
                        registered = true;
                    } catch (GuardianClientException | UnknownHostException e) {
                        LOG.error("Error occurred when registering inceptor service.", e);
                    }
                }
            }
        }
    }

    @Override
    public HiveAuthorizer createHiveAuthorizer(HiveMetastoreClientFactory hiveMetastoreClientFactory, HiveConf hiveConf,
                                               HiveAuthenticationProvider hiveAuthenticationProvider, HiveAuthzSessionContext hiveAuthzSessionContext)
            throws HiveAuthzPluginException {

        // Each call builds a fresh controller and validator pair, and both receive the same static
        // guardianConf.
        GuardianHiveAccessControllerWrapper accessControllerWrapper
                = new GuardianHiveAccessControllerWrapper(hiveMetastoreClientFactory, hiveConf, guardianConf, hiveAuthenticationProvider, hiveAuthzSessionContext);
        GuardianHiveAuthorizationValidator authorizationValidator
                = new GuardianHiveAuthorizationValidator(hiveMetastoreClientFactory, hiveConf, guardianConf, hiveAuthenticationProvider, hiveAuthzSessionContext);
        return new GuardianHiveAuthorizer(accessControllerWrapper, authorizationValidator);
    }

    public GuardianConfiguration getGuardianConf() {
        return guardianConf;
    }
}
