package io.zennenex.guardian.resource.it;

import static io.zennenex.guardian.resource.it.GuardianServer.fullNames;
import static io.zennenex.guardian.resource.it.GuardianServer.lookup;
import static io.zennenex.guardian.resource.it.GuardianServer.sorted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;
import org.apache.curator.test.TestingServer;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import scala.Option;

/**
 * The Kafka service against a ZooKeeper (curator-test) and a broker in ZooKeeper mode: topics from
 * ZooKeeper, consumer groups from the broker.
 */
class KafkaResourceTest {
    private static final String SERVICE = "kafka-it";
    private static TestingServer zooKeeper;
    private static KafkaServer broker;

    @BeforeAll
    static void setUp() throws Exception {
        GuardianServer.start();
        zooKeeper = new TestingServer();
        Map<String, String> brokerConf = new HashMap<>();
        brokerConf.put("zookeeper.connect", zooKeeper.getConnectString());
        brokerConf.put("listeners", "PLAINTEXT://127.0.0.1:" + GuardianServer.freePort());
        // the listener's protocol for the service's admin client, which assumes SASL_PLAINTEXT otherwise
        brokerConf.put("security.protocol", "PLAINTEXT");
        brokerConf.put("broker.id", "0");
        // a new log directory: one a broker of an earlier run wrote holds that run's cluster id
        brokerConf.put("log.dirs", Files.createTempDirectory(Paths.get("target"), "kafka-logs").toAbsolutePath().toString());
        brokerConf.put("offsets.topic.replication.factor", "1");
        broker = new KafkaServer(new KafkaConfig(brokerConf), Time.SYSTEM, Option.empty(), false);
        broker.startup();

        Properties client = new Properties();
        client.put("bootstrap.servers", brokerConf.get("listeners").substring("PLAINTEXT://".length()));
        try (AdminClient admin = AdminClient.create(client)) {
            admin.createTopics(Arrays.asList(new NewTopic("orders", 1, (short) 1), new NewTopic("payments", 1, (short) 1)))
                    .all().get();
            // a consumer group, as the broker's group coordinator knows it
            admin.alterConsumerGroupOffsets("billing",
                    Collections.singletonMap(new TopicPartition("orders", 0), new OffsetAndMetadata(0))).all().get();
        }
        // the platform's user the service grants to
        // as the broker's plug-in registers its service: the broker's settings
        GuardianServer.client().register("KAFKA", SERVICE, "description", GuardianServer.configs(brokerConf.entrySet()));
    }

    @AfterAll
    static void tearDown() throws Exception {
        if (broker != null) {
            broker.shutdown();
        }
        if (zooKeeper != null) {
            zooKeeper.close();
        }
    }

    @Test
    void topicsAndConsumerGroups() throws Exception {
        // the broker's own __consumer_offsets is left out; "*" is always there
        assertEquals(Arrays.asList("*", "orders", "payments"), sorted(fullNames(lookup("KAFKA", SERVICE, "topic", "", null))));
        assertEquals(Arrays.asList("orders", "*"), fullNames(lookup("KAFKA", SERVICE, "TOPIC", "ord", null)));
        assertEquals(Arrays.asList("billing", "*"), fullNames(lookup("KAFKA", SERVICE, "group", "", null)));
        assertEquals(Collections.singletonList("*"), fullNames(lookup("KAFKA", SERVICE, "group", "x", null)));
        assertEquals(Collections.singletonList("kafka-cluster"), fullNames(lookup("KAFKA", SERVICE, "cluster", "", null)));
    }
}
