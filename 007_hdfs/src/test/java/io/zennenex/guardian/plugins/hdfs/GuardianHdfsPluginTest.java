/*
 * Tests the HDFS plug-in inside a MiniDFSCluster NameNode against a Guardian server. setUp makes
 * sure the server answers, creates a client, starts the cluster with
 * GuardianINodeAttributeProvider, and writes two files as the superuser. Each test creates
 * Guardian users with a run-unique suffix. It then acts on the file system as those users and
 * expects access to follow Guardian grants. tearDown shuts the cluster down and deletes every user
 * created.
 */
package io.zennenex.guardian.plugins.hdfs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zennenex.guardian.client.GuardianAdmin;
import io.zennenex.guardian.client.GuardianAdminFactory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.model.EntityPermissionVo;
import io.zennenex.guardian.common.model.PermissionVo;
import io.zennenex.guardian.common.model.UserVo;
import io.zennenex.guardian.plugins.common.utils.PermUtil;
import io.zennenex.guardian.server.boot.GuardianServerBootApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.DFSConfigKeys;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;

/**
 * The plug-in in a NameNode (a MiniDFSCluster configured with GuardianINodeAttributeProvider)
 * against the Guardian server that guardian-site.xml in src/test/resources names; the server is
 * started in this JVM unless something answers there already.
 */
class GuardianHdfsPluginTest {
    /**
     * The current milliseconds in base 36 make each run's user names different from earlier runs.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * The posixFirst test sets this property to "false" and then expects a read that POSIX allows
     * to be refused.
     */
    private static final String POSIX_FIRST = "guardian.test.hdfs.posix.first";
    /**
     * Collects every created user name so tearDown can delete it from the server.
     */
    private static final List<String> USERS = new ArrayList<>();

    private static GuardianAdmin admin;
    private static String component;
    private static MiniDFSCluster cluster;

    @BeforeAll
    static void setUp() throws Exception {
        // The server is made to answer before the admin client and the cluster are created.
        GuardianConfiguration conf = server();
        // Tests grant on this component and expect it to be registered as an HDFS service.
        component = conf.get(GuardianVars.GUARDIAN_PERMISSION_COMPONENT.varname);
        admin = GuardianAdminFactory.getInstance(conf);

        Configuration hdfsConf = new HdfsConfiguration();
        // Makes the NameNode load the Guardian provider for inode attributes.
        hdfsConf.set(DFSConfigKeys.DFS_NAMENODE_INODE_ATTRIBUTES_PROVIDER_KEY,
                GuardianINodeAttributeProvider.class.getName());
        // The cluster keeps its data under target/minidfs and has one DataNode, so files can be
        // written.
        cluster = new MiniDFSCluster.Builder(hdfsConf, new File("target/minidfs")).numDataNodes(1).build();
        // written by the NameNode's superuser, whom no enforcer is asked about
        DistributedFileSystem fs = cluster.getFileSystem();
        write(fs, "/secret/f");
        // 0700 leaves /secret to its owner, so POSIX alone refuses the test users.
        fs.setPermission(new Path("/secret"), new FsPermission((short) 0700));
        // /public keeps default permissions, which the posixFirst test expects a user to be able
        // to read.
        write(fs, "/public/f");
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The cluster is still null if setUp failed before building it.
        if (cluster != null) {
            cluster.shutdown();
        }
        for (String user : USERS) {
            admin.delUser(new UserVo(user));
        }
    }

    @Test
    void startRegistersTheHdfsService() throws Exception {
        assertTrue(admin.listRegisteredServices().stream().anyMatch(
                s -> "HDFS".equals(s.getServiceType()) && component.equals(s.getServiceName())));
    }

    @Test
    void readGrantLetsUserReadA0700Directory() throws Exception {
        String user = user("reader", true);
        FileSystem fs = fs(user);
        // Before any path grant, ACCESS alone does not let the user read under 0700.
        assertThrows(AccessControlException.class, () -> read(fs, "/secret/f"));

        // The READ grant is made on the directory, and reading the file under it then succeeds.
        grant(user, HdfsPermUtil.convert(component, "/secret", "READ"));
        assertEquals("data", read(fs, "/secret/f"));
        // a listing asks READ and EXECUTE, and each needs its own grant
        assertThrows(AccessControlException.class, () -> fs.listStatus(new Path("/secret")));
        grant(user, HdfsPermUtil.convert(component, "/secret", "EXECUTE"));
        assertTrue(names(fs, "/secret").contains("f"));
    }

    @Test
    void writeGrantOnAnAncestorLetsUserCreateBelowIt() throws Exception {
        String user = user("writer", true);
        FileSystem fs = fs(user);
        // mkdirs has to create both the user directory and d under /secret.
        assertThrows(AccessControlException.class, () -> fs.mkdirs(new Path("/secret/" + user + "/d")));

        grant(user, HdfsPermUtil.convert(component, "/secret", "WRITE"));
        // One WRITE grant on /secret is enough to create two levels below it.
        assertTrue(fs.mkdirs(new Path("/secret/" + user + "/d")));
    }

    @Test
    void userWithoutGlobalAccessIsRefusedWherePosixAllows() throws Exception {
        // the server grants ACCESS to the role every user holds when the service registers
        admin.revoke(EntityPermissionVo.RolePerm("public", PermUtil.global(component, "ACCESS")));
        FileSystem fs = fs(user("outsider", false));
        // POSIX allows the read, yet it is refused.
        AccessControlException e = assertThrows(AccessControlException.class, () -> read(fs, "/public/f"));
        assertTrue(e.getMessage().contains("has no ACCESS permission"), e.getMessage());
    }

    @Test
    void globalAdminPassesEveryCheck() throws Exception {
        String user = user("hdfsadmin", false);
        // Global ADMIN is granted without ACCESS or any path grant.
        grant(user, PermUtil.global(component, "ADMIN"));
        FileSystem fs = fs(user);
        // Both listing and reading work under 0700 with ADMIN alone.
        assertTrue(names(fs, "/secret").contains("f"));
        assertEquals("data", read(fs, "/secret/f"));
    }

    @Test
    void posixFirstAllowsWhatPosixAllowsAndOffLeavesItToGuardian() throws Exception {
        // This user has ACCESS but no path grant, so the first read depends on POSIX.
        FileSystem fs = fs(user("posix", true));
        assertEquals("data", read(fs, "/public/f"));
        // The property is set while the cluster runs, so the test expects the plug-in to read it
        // at check time.
        System.setProperty(POSIX_FIRST, "false");
        try {
            assertThrows(AccessControlException.class, () -> read(fs, "/public/f"));
        } finally {
            // Cleared even on failure, so the other tests keep the default.
            System.clearProperty(POSIX_FIRST);
        }
    }

    /** A new Guardian user, with the global ACCESS grant on the component or without. */
    private static String user(String prefix, boolean access) throws Exception {
        String name = prefix + RUN;
        UserVo user = new UserVo(name);
        // The password is derived from the name.
        user.setUserPassword("Pw-" + name);
        admin.addUser(user);
        USERS.add(name);
        if (access) {
            grant(name, PermUtil.global(component, "ACCESS"));
        }
        return name;
    }

    private static void grant(String user, PermissionVo perm) throws Exception {
        admin.grant(EntityPermissionVo.UserPerm(user, perm));
    }

    /** The file system as the given user sees it through the NameNode. */
    private static FileSystem fs(String user) throws Exception {
        // doAs makes the new client act as the remote user. newInstance skips FileSystem's cache,
        // so each user gets a separate client.
        return UserGroupInformation.createRemoteUser(user).doAs((PrivilegedExceptionAction<FileSystem>)
                () -> FileSystem.newInstance(cluster.getURI(), cluster.getConfiguration(0)));
    }

    private static void write(FileSystem fs, String path) throws IOException {
        // Closing the stream completes the file, so it can be read later.
        try (OutputStream out = fs.create(new Path(path))) {
            out.write("data".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(FileSystem fs, String path) throws IOException {
        try (InputStream in = fs.open(new Path(path))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> names(FileSystem fs, String dir) throws IOException {
        List<String> names = new ArrayList<>();
        for (FileStatus status : fs.listStatus(new Path(dir))) {
            names.add(status.getPath().getName());
        }
        return names;
    }

    /**
     * The tests' Guardian settings, after starting the server they name in this JVM unless
     * something answers there already.
     */
    static GuardianConfiguration server() throws Exception {
        GuardianConfiguration conf = new GuardianConfiguration();
        String address = conf.get(GuardianVars.GUARDIAN_SERVER_ADDRESS.varname).split(";")[0]
                .replaceFirst("^https?://", "");
        // A server that already answers is reused. Otherwise one is started here.
        if (!answers(address)) {
            // the realm and KDC of the directory, for the server's Kerberos logins
            System.setProperty("java.security.krb5.conf", new File("../hosts/directory/krb5.conf").getAbsolutePath());
            // Runs the server in this JVM, and the call returns once the application has started.
            SpringApplication.run(GuardianServerBootApplication.class);
        }
        return conf;
    }

    private static boolean answers(String address) {
        // The address must have the form host:port.
        String[] hostPort = address.split(":");
        try (Socket socket = new Socket()) {
            // Any connection failure within one second counts as no server.
            socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
