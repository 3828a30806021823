/*
 * Shared string constants for plugin code, of three kinds: upper-case component and resource type
 * names, dotted lower-case configuration keys, and fully qualified scheduler class names. As
 * interface fields, they are implicitly public, static and final, so any implementing or importing
 * class can use them without an instance. Two values may look alike while still being distinct
 * strings, so code has to compare against the exact constant it means.
 */
package io.zennenex.guardian.plugins.common.constants;

public  interface PluginConstants {
    /**
     * PermUtil.convertHdfsPath uses this value in three roles: to trim trailing slashes, as the
     * split pattern, and as the root entry of a PATH data source. A slash has no special meaning
     * in a regular expression, so it also works as a split pattern.
     */
    String  FILE_SEPARATOR                               = "/";
    String  HDFS                                         = "HDFS";
    String  HDFS_SERVICE_ID                              = "hdfs.service.id";
    String  HYPERBASE                                    = "HYPERBASE";
    String  HYPERBASE_SERVICE_ID                         = "hbase.service.id";
    String  INCEPTOR                                     = "INCEPTOR";
    String  SLIPSTREAM                                   = "SLIPSTREAM";

    String  HIVE_METASTORE_SERVICE_ID                    = "hive.metastore.service.id";
    String  HIVE_SERVICE_ID                              = "hive.service.id";
    String  HIVE_SERVICE_TYPE                            = "hive.service.type";
    String  HIVE_SERVER2_HOSTNAME                        = "hive.server2.hostname";
    String  HIVE_METASTORE_WAREHOUSE_DIR                 = "hive.metastore.warehouse.dir";
    String  HIVE_EXEC_SCRATCH_DIR                        = "hive.exec.scratchdir";
    String  HIVE_YARN_QUEUE                              = "hive.yarn.queue";

    String  FURION_SCHEDULER                             = "FURION_SCHEDULER";
    String  YARN                                         = "YARN";
    String  YARN_SERVICE_ID                              = "yarn.service.id";
    /**
     * This is a property name; the two constants after it hold class names, which are values of a
     * different kind.
     */
    String  YARN_SCHEDULER                               = "yarn.resourcemanager.scheduler.class";
    String  CAPACITY_SCHEDULER_CLASS                     = "org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler";
    String  FAIR_SCHEDULER_CLASS                         = "org.apache.hadoop.yarn.server.resourcemanager.scheduler.fair.FairScheduler";
    /**
     * Each scheduler has two spellings, an upper-case one here and a camel-case one in the *_TYPE
     * constants below; these are different strings, so a check against one never matches the
     * other.
     */
    String  CAPACITY_SCHEDULER                           = "CAPACITY_SCHEDULER";
    String  FAIR_SCHEDULER                               = "FAIR_SCHEDULER";
    String  CAPACITY_SCHEDULER_TYPE                      = "capacityScheduler";
    String  FAIR_SCHEDULER_TYPE                          = "fairScheduler";
    String  USER_ELEMENT                                 = "USER_ELEMENT";
    String  YARN_SITE_SCHEDULER_CONF                     = "YARN_SITE_SCHEDULER_CONF";
    String  YARN_SITE_FAIR_SCHEDULER_CONF                = "YARN_SITE_FAIR_SCHEDULER_CONF";

    String  ZOOKEEPER                                    = "ZOOKEEPER";
    String  ZOOKEEPER_SERVICE_ID                         = "zookeeper.service.id";

    String  SOPHON                                       = "SOPHON";
    String  WORKFLOW                                     = "WORKFLOW";
    String  WORKFLOW_SERVICE_ID                          = "workflow.service.id";

    String  PILOT                                        = "PILOT";
    String  PILOT_SERVICE_ID                             = "pilot.service.id";
    String  RUBIK                                        = "RUBIK";
    String  RUBIK_SERVICE_ID                             = "rubik.service.id";
    String  DOMAIN                                       = "DOMAIN";
    String  PROJECT                                      = "PROJECT";
    String  DIMENSION                                    = "DIMENSION";
    String  CUBE_MODEL                                   = "CUBE_MODEL";
    String  CUBE                                         = "CUBE";

    String  TRANSPORTER                                  = "TRANSPORTER";
    String  TRANSPORTER_SERVICE_ID                       = "transporter.service.id";
    String  KAFKA                                        = "KAFKA";
    String  KAFKA_SERVICE_ID                             = "kafka.service.id";
    /**
     * This value is just "CLUSTER", with no KAFKA prefix, and the action below is "CLUSTERACTION".
     * The resource name in between is lower-case and hyphenated instead.
     */
    String KAFKA_CLUSTER                      = "CLUSTER";
    String  KAFKA_CLUSTER_RESOURCE_NAME                  = "kafka-cluster";
    String KAFKA_CLUSTER_ACTION               = "CLUSTERACTION";
    //access dataSource
    String DISCOVER                                      = "DISCOVER";

    //slipstream
    String  SLIPSTREAM_SERVICE_ID                        = "slipstream.service.id";
    String  SLIPSTREAMSTUDIO                             = "SLIPSTREAMSTUDIO";
    String  SLIPSTREAM_STUDIO_RULES_RESOURCE_DIR         = "slipstream.studio.rules.resource.dir";
    String  SLIPSTREAM_STUDIO_ALGORITHM_HDFS_JAR_DIR     = "slipstream.studio.algorithm.hdfs.jar.dir";
    //hdfs tmp dir path
    String  SLIPSTREAM_SUTDIO_ALGORITHM_HDFS_TMP_JAR_DIR = "slipstream.studio.algorithm.hdfs.tmp.jar.dir";
}
