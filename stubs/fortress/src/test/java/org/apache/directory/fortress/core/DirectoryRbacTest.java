/*
 * Tests of the stand-in for the directory/RBAC library (stubs/fortress), run against the directory
 * that hosts/directory/directory.sh starts (settings in src/test/resources/fortress.properties).
 */
package org.apache.directory.fortress.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.directory.api.ldap.model.entry.DefaultModification;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.ModificationOperation;
import org.apache.directory.api.ldap.model.exception.LdapEntryAlreadyExistsException;
import org.apache.directory.api.ldap.model.exception.LdapNoSuchObjectException;
import org.apache.directory.fortress.core.impl.params.PrincFilterParams;
import org.apache.directory.fortress.core.impl.params.QuotaFilterParams;
import org.apache.directory.fortress.core.ldap.connection.LdapConnectionProvider;
import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.GroupRole;
import org.apache.directory.fortress.core.model.PermObj;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.PwPolicy;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.Session;
import org.apache.directory.fortress.core.model.User;
import org.apache.directory.fortress.core.model.UserAdminRole;
import org.apache.directory.fortress.core.model.UserRole;
import org.apache.directory.fortress.core.model.quota.Quota;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LookupLdapConnectionValidator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DirectoryRbacTest {
    /**
     * Prefix of every user id, role, group, permission ou and quota component made in a run: "t"
     * plus the current milliseconds in base 36, so names from runs against the same directory do
     * not collide.
     */
    private static final String RUN = "t" + Long.toString(System.currentTimeMillis(), 36);
    private static final String PASSWORD = "Secret-123x";
    /**
     * Ids made through user(); deleteUsers removes each one after all tests have run.
     */
    private static final List<String> USERS = new ArrayList<>();
    private static AdminMgr admin;

    @BeforeAll
    static void directoryIsUp() throws Exception {
        LdapConnectionProvider provider = LdapConnectionProvider.getInstance();
        LdapConnection connection = provider.getAdminConnection();
        try {
            assertTrue(new LookupLdapConnectionValidator().validate(connection),
                "start the directory first: hosts/directory/directory.sh start");
        } finally {
            provider.closeAdminConnection(connection);
        }
        admin = AdminMgrFactory.createInstance();
    }

    @AfterAll
    static void deleteUsers() throws SecurityException {
        for (String user : USERS) {
            admin.deleteUser(new User(user));
        }
    }

    private static String user(String name) throws SecurityException {
        String id = RUN + name;
        User user = new User(id, PASSWORD.toCharArray());
        user.setOu("People");
        admin.addUser(user);
        USERS.add(id);
        return id;
    }

    private static Permission perm(String action, String... path) {
        Permission perm = new Permission(Arrays.asList(path), action);
        perm.setOu(RUN);
        return perm;
    }

    private static Permission addPerm(String action, String... path) throws SecurityException {
        Permission perm = perm(action, path);
        admin.addPermObj(new PermObj(perm.getObjName(), RUN));
        admin.addPermission(perm);
        return perm;
    }

    /**
     * Opens a session with the second argument true and no password (carol's test shows that such
     * a call skips the password check), then checks perm against that session's roles and groups.
     */
    private static boolean check(String user, Permission perm) throws SecurityException {
        AccessMgr access = AccessMgrFactory.createInstance();
        return access.checkAccess(access.createSession(new User(user), true), perm);
    }

    @Test
    void permissionThroughParentRoleOfGroupRoleAndHeritableGroupGrant() throws SecurityException {
        String alice = user("alice");
        GroupMgr groups = GroupMgrFactory.createInstance();
        groups.add(new Group(RUN + "parent"));
        groups.add(new Group(RUN + "child"));
        groups.addInheritance(new Group(RUN + "parent"), new Group(RUN + "child"));
        groups.assign(new Group(RUN + "child"), alice);
        admin.addRole(new Role(RUN + "senior"));
        admin.addRole(new Role(RUN + "junior"));
        admin.addInheritance(new Role(RUN + "senior"), new Role(RUN + "junior"));
        admin.assignGroup(new GroupRole(RUN + "child", RUN + "junior"), false);

        Permission read = addPerm("READ", "db", "t1");
        Permission write = addPerm("WRITE", "db", "t1");
        admin.grantPermission(read, new Role(RUN + "senior"));
        assertTrue(check(alice, read));
        assertFalse(check(alice, write));

        // A grant to the parent group reaches alice, who is only in the child group, only when it
        // is made heritable; the non-heritable grant leaves check false.
        write.setHeritable(false);
        admin.grantPermission(write, new Group(RUN + "parent"));
        assertFalse(check(alice, write));
        write.setHeritable(true);
        admin.grantPermission(write, new Group(RUN + "parent"));
        assertTrue(check(alice, write));

        admin.revokePermission(read, new Role(RUN + "senior"));
        assertFalse(check(alice, read));
    }

    @Test
    void sessionManagerChecksTheAdministrativePermissionsOfItsUser() throws SecurityException {
        String bob = user("bob");
        Session session = AccessMgrFactory.createInstance().createSession(new User(bob, PASSWORD.toCharArray()), false);
        AdminMgr scoped = AdminMgrFactory.createInstance(session);
        assertThrows(AuthorizationException.class, () -> scoped.addRole(new Role(RUN + "byBob")));

        DelAdminMgr delAdmin = DelAdminMgrFactory.createInstance();
        delAdmin.addRole(new AdminRole(RUN + "role-admin"));
        delAdmin.grantPermission(new Permission(Collections.singletonList(
            "org.apache.directory.fortress.core.impl.AdminMgrImpl"), "addRole", true), new AdminRole(RUN + "role-admin"));
        delAdmin.assignUser(new UserAdminRole(bob, RUN + "role-admin"));
        assertEquals(RUN + "byBob", scoped.addRole(new Role(RUN + "byBob")).getName());
        assertThrows(AuthorizationException.class, () -> scoped.deleteRole(new Role(RUN + "byBob")));
    }

    @Test
    void administrativeRolesAreReadFromAndWrittenToTheUserEntry() throws Exception {
        String hank = user("hank");
        String role = RUN + "user-admin";
        DelAdminMgr delAdmin = DelAdminMgrFactory.createInstance();
        delAdmin.addRole(new AdminRole(role));
        delAdmin.grantPermission(new Permission(Collections.singletonList(
            "org.apache.directory.fortress.core.impl.AdminMgrImpl"), "lockUserAccount", true), new AdminRole(role));
        String dn = "uid=" + hank + ",ou=People,dc=example,dc=com";
        LdapConnectionProvider provider = LdapConnectionProvider.getInstance();
        LdapConnection connection = provider.getAdminConnection();
        try {
            // put on the entry as the directory's own data holds it, not through a manager
            connection.modify(dn, new DefaultModification(ModificationOperation.ADD_ATTRIBUTE, "ftARA", role));
            Session session = AccessMgrFactory.createInstance().createSession(new User(hank), true);
            assertEquals(role, session.getAdminRoles().get(0).getName());
            AdminMgr scoped = AdminMgrFactory.createInstance(session);
            scoped.lockUserAccount(new User(hank));
            assertEquals(hank, DelReviewMgrFactory.createInstance().assignedUsers(new AdminRole(role)).get(0)
                .getUserId());

            delAdmin.deassignUser(new UserAdminRole(hank, role));
            assertNull(connection.lookup(dn, "ftARA").get("ftARA"));
            assertThrows(AuthorizationException.class, () -> scoped.lockUserAccount(new User(hank)));
            delAdmin.assignUser(new UserAdminRole(hank, role));
            assertEquals(role, connection.lookup(dn, "ftARA").get("ftARA").getString());
            delAdmin.deleteRole(new AdminRole(role));
            assertNull(connection.lookup(dn, "ftARA").get("ftARA"));
        } finally {
            provider.closeAdminConnection(connection);
        }
    }

    @Test
    void loginChecksThePasswordAgainstTheDirectory() throws SecurityException {
        String carol = user("carol");
        AccessMgr access = AccessMgrFactory.createInstance();
        PasswordException wrong = assertThrows(PasswordException.class,
            () -> access.createSession(new User(carol, "wrong-pw-1".toCharArray()), false, false));
        assertEquals(1013, wrong.getErrorId());
        Session session = access.createSession(new User(carol, PASSWORD.toCharArray()), false, false);
        assertTrue(session.isAuthenticated());
        assertNotNull(session.getInternalUserId());
        assertEquals(1005, assertThrows(FinderException.class,
            () -> access.createSession(new User(RUN + "nobody"), true)).getErrorId());
        assertNull(access.createSession(new User(RUN + "nobody"), true, false).getInternalUserId());
    }

    @Test
    void passwordChangeAndLockGoToTheDirectoryEntryAndItsKerberosKeys() throws Exception {
        String dave = user("dave");
        assertEquals(0, kinit(dave, PASSWORD));
        admin.changePassword(new User(dave, PASSWORD.toCharArray()), "Changed-456y".toCharArray());
        AccessMgr access = AccessMgrFactory.createInstance();
        assertEquals(1013, assertThrows(PasswordException.class,
            () -> access.createSession(new User(dave, PASSWORD.toCharArray()), false)).getErrorId());
        assertTrue(access.createSession(new User(dave, "Changed-456y".toCharArray()), false).isAuthenticated());
        assertEquals(0, kinit(dave, "Changed-456y"));

        admin.lockUserAccount(new User(dave));
        assertTrue(ReviewMgrFactory.createInstance().readUser(new User(dave)).isLocked());
        assertEquals(1016, assertThrows(PasswordException.class,
            () -> access.createSession(new User(dave, "Changed-456y".toCharArray()), false)).getErrorId());
        assertTrue(kinit(dave, "Changed-456y") != 0);
        admin.unlockUserAccount(new User(dave));
        assertTrue(access.createSession(new User(dave, "Changed-456y".toCharArray()), false).isAuthenticated());
    }

    @Test
    void addedUserIsAKerberosPrincipalWithDerivedKeys() throws Exception {
        String erin = user("erin");
        LdapConnectionProvider provider = LdapConnectionProvider.getInstance();
        LdapConnection connection = provider.getAdminConnection();
        try {
            Entry entry = connection.lookup("uid=" + erin + ",ou=People,dc=example,dc=com", "krb5Key",
                "krb5PrincipalName");
            assertEquals(erin + "@EXAMPLE.COM", entry.get("krb5PrincipalName").getString());
            assertTrue(entry.get("krb5Key").size() >= 3);
        } finally {
            provider.closeAdminConnection(connection);
        }
        assertEquals(0, kinit(erin, PASSWORD));
        assertTrue(kinit(erin, "not-the-password") != 0);
    }

    @Test
    void findRolesPagesWithTheCookieWrittenBackIntoTheParams() throws SecurityException {
        for (String name : Arrays.asList("e", "c", "a", "d", "b")) {
            admin.addRole(new Role(RUN + "pg" + name));
        }
        ReviewMgr review = ReviewMgrFactory.createInstance();
        List<String> seen = new ArrayList<>();
        String cookie = null;
        // Each request carries the cookie from the previous page, and findRoles writes the next
        // one back into params, null after the last page. For five roles with a page size of 2
        // that gives pages of 2, 2 and 1, sorted a to e; the size check fails the test if the
        // cookie never ends.
        do {
            PrincFilterParams params = new PrincFilterParams.Builder().searchVal(RUN + "pg").pagingCookie(cookie)
                .pageSize(2).sorting(true).build();
            List<Role> page = review.findRoles(params.getSearchVal(), params);
            assertTrue(page.size() <= 2);
            page.forEach(role -> seen.add(role.getName().substring(RUN.length() + 2)));
            cookie = params.getPagingCookie();
            assertTrue(seen.size() <= 5);
        } while (cookie != null);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), seen);
    }

    @Test
    void repeatedOrMissingAssignmentsGiveTheErrorIdsCallersTest() throws SecurityException {
        String frank = user("frank");
        GroupMgr groups = GroupMgrFactory.createInstance();
        groups.add(new Group(RUN + "g"));
        groups.assign(new Group(RUN + "g"), frank);
        assertEquals(10317, assertThrows(SecurityException.class, () -> groups.assign(new Group(RUN + "g"), frank))
            .getErrorId());
        groups.deassign(new Group(RUN + "g"), frank);
        assertEquals(10318, assertThrows(SecurityException.class, () -> groups.deassign(new Group(RUN + "g"), frank))
            .getErrorId());
        admin.addRole(new Role(RUN + "r"));
        admin.assignUser(new UserRole(frank, RUN + "r"));
        assertEquals(2008, assertThrows(SecurityException.class,
            () -> admin.assignUser(new UserRole(frank, RUN + "r"))).getErrorId());
        assertEquals(3006, assertThrows(FinderException.class,
            () -> ReviewMgrFactory.createInstance().readPermission(perm("READ", "none"))).getErrorId());
        assertInstanceOf(LdapEntryAlreadyExistsException.class, assertThrows(SecurityException.class,
            () -> admin.addUser(new User(frank, PASSWORD.toCharArray()))).getCause());
        assertInstanceOf(LdapEntryAlreadyExistsException.class, assertThrows(SecurityException.class,
            () -> groups.add(new Group(RUN + "g"))).getCause());
        assertEquals(10307, assertThrows(SecurityException.class, () -> groups.read(new Group(RUN + "gone")))
            .getErrorId());
        assertEquals(1005, assertThrows(SecurityException.class, () -> admin.deleteUser(new User(RUN + "gone")))
            .getErrorId());
    }

    @Test
    void quotasOnPathsKeepTheirJsonUntilClearedOrDeleted() throws SecurityException {
        Quota root = new Quota(Arrays.asList("YARN", "root"), RUN);
        root.setProperties("{\"weight\":1}");
        admin.createQuota(root);
        Quota leaf = new Quota(Arrays.asList("YARN", "root", "q1"), RUN);
        leaf.setProperties("{\"weight\":2}");
        admin.createQuota(leaf);
        assertInstanceOf(LdapEntryAlreadyExistsException.class,
            assertThrows(SecurityException.class, () -> admin.createQuota(leaf)).getCause());

        ReviewMgr review = ReviewMgrFactory.createInstance();
        QuotaFilterParams params = new QuotaFilterParams.Builder().component(RUN)
            .dataSource(Collections.singletonList("YARN")).build();
        assertEquals(2, review.findQuota(params).size());
        admin.clearQuota(root);
        assertNull(review.readQuota(new Quota(Arrays.asList("YARN", "root"), RUN)).getProperties());
        assertEquals("{\"weight\":2}", review.findQuota(params).get(0).getProperties());
        admin.deleteQuota(root);
        assertInstanceOf(LdapNoSuchObjectException.class,
            assertThrows(SecurityException.class, () -> review.readQuota(leaf)).getCause());
    }

    @Test
    void defaultPasswordPolicyIsTheDirectorysOwn() throws SecurityException {
        String gina = user("gina");
        PwPolicyMgr policies = PwPolicyMgrFactory.createInstance();
        Short minLength = policies.read("default").getMinLength();
        PwPolicy longer = new PwPolicy("default");
        longer.setMinLength((short) 20);
        policies.update(longer);
        try {
            assertEquals(20, (int) policies.read("default").getMinLength());
            assertEquals(1021, assertThrows(PasswordException.class, () -> admin.changePassword(
                new User(gina, PASSWORD.toCharArray()), "Short-789z".toCharArray())).getErrorId());
        } finally {
            PwPolicy restore = new PwPolicy("default");
            restore.setMinLength(minLength);
            policies.update(restore);
        }
    }

    private static int kinit(String user, String password) throws Exception {
        // "-c MEMORY:" keeps the tickets in memory rather than in a file. The password goes to
        // kinit on stdin, an exit code of 0 means the password was accepted, and the 30-second
        // wait makes a hung kinit fail the test.
        Process kinit = new ProcessBuilder("kinit", "-c", "MEMORY:", user).redirectErrorStream(true).start();
        kinit.getOutputStream().write((password + "\n").getBytes());
        kinit.getOutputStream().close();
        assertTrue(kinit.waitFor(30, TimeUnit.SECONDS));
        return kinit.exitValue();
    }
}
