/*
 * Builds a Kafka AdminClient from service configuration and uses it to list consumer groups as
 * resource entries, either all of them or those whose id starts with a prefix. The map constructor
 * derives the client properties. When keys are absent, it fills request timeout, security
 * protocol, Kerberos service name and idle timeout with defaults. The Properties constructor
 * passes its argument straight to the client. Both listing methods block until the broker answers
 * and wrap any failure in a GuardianException, and close releases the client once lookups are
 * done.
 */
package io.zennenex.guardian.resource.kafka;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.resource.ResourceEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.KafkaAdminClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class that retrieves kafka resources using kafka client
 */
class KafkaUtil {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaUtil.class);
    private static final String SASL_KERBEROS_SERVICE_NAME = "sasl.kerberos.service.name";

    private static final int DEFAULT_KAFKA_REQUEST_TIMEOUT_MS = 15000;
    private static final String DEFAULT_SECURITY_PROTOCOL_CONFIG = "SASL_PLAINTEXT";
    private static final String DEFAULT_SASL_KERBEROS_SERVICE_NAME = "kafka";
    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final int DEFAULT_CONNECTION_MAX_IDLE_MS = 10 * 60 * 1000;

    private AdminClient kafkaAdminClient;

    KafkaUtil(Map<String, String> configs) {
        Properties props = new Properties();
        // bootstrap servers
        props.put("bootstrap.servers",
                configs.get("listeners").substring(
                        configs.get("listeners").lastIndexOf("//") + 2
                )
        );

        // request timeout
        String kafkaRequsestTimeConfig = configs.get("request.timeout.ms");
        // A non-numeric value makes Integer.parseInt throw NumberFormatException and the
        // constructor fails; the same holds for the idle timeout below.
        int kafkaRequsestTimeoutMs = kafkaRequsestTimeConfig != null ? Integer.parseInt(kafkaRequsestTimeConfig) : DEFAULT_KAFKA_REQUEST_TIMEOUT_MS;
        props.put("request.timeout.ms", kafkaRequsestTimeoutMs);

        // security protocol
        String kafkaSecurityConfig = configs.get("security.protocol") != null ?
                configs.get("security.protocol") : DEFAULT_SECURITY_PROTOCOL_CONFIG;
        props.put("security.protocol", kafkaSecurityConfig);

        // kerberos service name
        String saslServiceConfig = configs.get(SASL_KERBEROS_SERVICE_NAME) != null ?
                configs.get(SASL_KERBEROS_SERVICE_NAME) : DEFAULT_SASL_KERBEROS_SERVICE_NAME;
        props.put(SASL_KERBEROS_SERVICE_NAME, saslServiceConfig);

        // connection timeout
        String connMaxIdleTimeConfig = configs.get("connections.max.idle.ms");
        int connMaxIdleTimeoutMs = connMaxIdleTimeConfig != null ?
                Integer.parseInt(connMaxIdleTimeConfig) : DEFAULT_CONNECTION_MAX_IDLE_MS;
        props.put("connections.max.idle.ms", connMaxIdleTimeoutMs);

        this.kafkaAdminClient = KafkaAdminClient.create(props);
    }

    KafkaUtil(Properties props) {
        this.kafkaAdminClient = KafkaAdminClient.create(props);
    }

    List<ResourceEntry> getAllGroups() throws GuardianException {
        try {
            List<ResourceEntry> resultList = new ArrayList<>();
            // all().get() blocks until the listing future completes, and the whole group list is
            // fetched on each call.
            for (ConsumerGroupListing groupListing: this.kafkaAdminClient.listConsumerGroups().all().get()) {
                resultList.add(new ResourceEntry(groupListing.groupId(), groupListing.groupId(), ResourceEntry.Type.GROUP));
            }
            return resultList;
        } catch (Exception e) {
            LOG.error("Cannot connect to kafka server using kafka client", e);
            LOG.debug("kafka admin client info: {} ", this.kafkaAdminClient);
            throw new GuardianException(56050, e);
        }
    }

    List<ResourceEntry> getGroupsWithPrefix(String prefix) throws GuardianException {
        try {
            List<ResourceEntry> resultList = new ArrayList<>();
            for (ConsumerGroupListing groupListing: this.kafkaAdminClient.listConsumerGroups().all().get()) {
                String groupId = groupListing.groupId();
                // Matching is case-sensitive and done on the client side after every group is
                // fetched; an empty prefix would match all groups.
                if (groupId.startsWith(prefix)) {
                    resultList.add(new ResourceEntry(groupListing.groupId(), groupListing.groupId(), ResourceEntry.Type.GROUP));
                }
            }
            return resultList;
        } catch (Exception e) {
            LOG.error("Cannot connect to kafka server using kafka client", e);
            LOG.debug("kafka admin client info: {} ", this.kafkaAdminClient);
            throw new GuardianException(56050, e);
        }
    }


    /**
     * Failures while closing are logged, with the stack trace at debug level, and not rethrown, so
     * callers such as KafkaResourceMgr.destroy never see an exception from here.
     */
    void close() {
        try {
            this.kafkaAdminClient.close();
        } catch (Exception e) {
            LOG.error("Cannot close kafka connection");
            LOG.debug(e.getMessage(), e);
        }
    }
}
