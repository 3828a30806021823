/*
 * Answers resource lookups for a Kafka service: given a resource type name and optional user
 * input, it returns matching topic, consumer group or cluster entries. Topics come from ZooKeeper
 * through ZkUtil and groups from the Kafka admin API through KafkaUtil. Both helpers are created
 * together in the constructor and closed together by destroy. Topic and group results always end
 * with a "*" wildcard entry, while the cluster type always yields the one fixed kafka-cluster
 * entry.
 */
package io.zennenex.guardian.resource.kafka;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaResourceMgr {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaResourceMgr.class);

    protected static final String TOPIC = "TOPIC";
    protected static final String GROUP = "GROUP";
    protected static final String CLUSTER = "CLUSTER";

    protected static final String CLUSTER_RESOURCE_NAME = "kafka-cluster";
    /**
     * These entries are static and shared across calls. The cluster name here must match the one
     * KafkaResourceSvc uses when it grants cluster permissions.
     */
    private static final ResourceEntry clusterEntry = new ResourceEntry(CLUSTER_RESOURCE_NAME, CLUSTER_RESOURCE_NAME, ResourceEntry.Type.CLUSTER);
    private static final ResourceEntry topicWildcardEntry = new ResourceEntry("*", "*", ResourceEntry.Type.TOPIC);
    private static final ResourceEntry groupWildCardEntry = new ResourceEntry("*", "*", ResourceEntry.Type.GROUP);

    private final ZkUtil zkUtil;
    private final KafkaUtil kafkaUtil;
    private final String component;

    public KafkaResourceMgr(Map<String, String> configs, String component) {
        this.zkUtil = new ZkUtil(configs);
        this.kafkaUtil = new KafkaUtil(configs);
        this.component = component;
    }

    public List<ResourceEntry> getKafkaResources(ResourceLookupContext context) throws GuardianException {
        String userInput = context.getUserInput();
        String resource = context.getResourceName();
        List<ResourceEntry> resultList = new ArrayList<>();

        if (StringUtils.isNotEmpty(resource)) {
            // Type matching ignores case, so "topic" and "Topic" both reach the TOPIC branch. An
            // empty or unknown type leaves the list empty.
            switch (resource.toUpperCase()) {
                case TOPIC:
                    List<String> topics;
                    if (StringUtils.isEmpty(userInput)) {
                        // Guardian admin page browser resource tree
                        topics = zkUtil.getAllTopics();
                    } else {
                        // wait for user input to trigger auto complete
                        topics = zkUtil.getTopicsWithPrefix(userInput);
                    }

                    for (String topic : topics) {
                        // skip __consumer_offsets
                        if ("__consumer_offsets".equals(topic)) {
                            continue;
                        }
                        ResourceEntry newEntry = new ResourceEntry(topic, topic, ResourceEntry.Type.TOPIC);
                        resultList.add(newEntry);
                    }
                    // The wildcard is appended after the filtered topics even when none match, so
                    // a prefix like "zz" with no matching topics still returns just "*".
                    resultList.add(topicWildcardEntry);
                    break;
                case GROUP:
                    if (StringUtils.isEmpty(userInput)) {
                        // The list returned by KafkaUtil replaces resultList, so the wildcard
                        // below is added to that freshly built list.
                        resultList = kafkaUtil.getAllGroups();
                    } else {
                        resultList = kafkaUtil.getGroupsWithPrefix(userInput);
                    }
                    resultList.add(groupWildCardEntry);
                    break;
                case CLUSTER:
                    resultList.add(clusterEntry);
                    break;
                default:
                    break;
            }
        }

        return resultList;
    }

    /**
     * Closes the ZooKeeper helper first, then the admin client. KafkaResourceSvc calls this only
     * if a lookup has created the manager.
     */
    void destroy(){
        this.zkUtil.close();
        this.kafkaUtil.close();
    }
}
