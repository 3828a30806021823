package io.zennenex.guardian.resource.it;

import static io.zennenex.guardian.resource.it.GuardianServer.fullNames;
import static io.zennenex.guardian.resource.it.GuardianServer.lookup;
import static io.zennenex.guardian.resource.it.GuardianServer.sorted;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HDFS service against a NameNode (MiniDFSCluster): path lookup through the server. */
class HdfsResourceTest {
    private static final String SERVICE = "hdfs-it";
    private static MiniDFSCluster cluster;

    @BeforeAll
    static void setUp() throws Exception {
        GuardianServer.start();
        cluster = new MiniDFSCluster.Builder(new HdfsConfiguration(), new File("target/minidfs"))
                .numDataNodes(1).build();
        FileSystem fs = cluster.getFileSystem();
        fs.mkdirs(new Path("/data/lake"));
        fs.mkdirs(new Path("/data/logs"));
        fs.create(new Path("/data/list.txt")).close();
        fs.mkdirs(new Path("/tmp"));
        // as the NameNode plug-in registers its service: the NameNode's settings
        GuardianServer.client().register("HDFS", SERVICE, "description",
                GuardianServer.configs(cluster.getConfiguration(0)));
    }

    @AfterAll
    static void tearDown() {
        if (cluster != null) {
            cluster.shutdown();
        }
    }

    @Test
    void pathLookupListsTheNameNodesEntries() throws Exception {
        assertEquals(Collections.singletonList("/"), fullNames(lookup("HDFS", SERVICE, "path", "", null)));
        assertEquals(Arrays.asList("/data", "/tmp"), sorted(fullNames(lookup("HDFS", SERVICE, "path", "/", null))));
        // a prefix of a name in a directory; repeated separators are collapsed
        assertEquals(Arrays.asList("/data/lake", "/data/list.txt", "/data/logs"),
                sorted(fullNames(lookup("HDFS", SERVICE, "path", "//data/l", null))));
        assertEquals(Collections.singletonList("/data/lake"), fullNames(lookup("HDFS", SERVICE, "path", "/data/la", null)));
        // a file lists nothing below it
        assertEquals(Collections.emptyList(), fullNames(lookup("HDFS", SERVICE, "path", "/data/list.txt/", null)));
    }
}
