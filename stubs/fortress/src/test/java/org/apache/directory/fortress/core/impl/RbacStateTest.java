/*
 * Tests of the stand-in for the directory/RBAC library (stubs/fortress), run against the directory
 * that hosts/directory/directory.sh starts (settings in src/test/resources/fortress.properties).
 */
package org.apache.directory.fortress.core.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.apache.directory.fortress.core.AdminMgr;
import org.apache.directory.fortress.core.AdminMgrFactory;
import org.apache.directory.fortress.core.DelAdminMgr;
import org.apache.directory.fortress.core.DelAdminMgrFactory;
import org.apache.directory.fortress.core.GroupMgrFactory;
import org.apache.directory.fortress.core.SecurityException;
import org.apache.directory.fortress.core.model.AdminRole;
import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.GroupRole;
import org.apache.directory.fortress.core.model.PermObj;
import org.apache.directory.fortress.core.model.Permission;
import org.apache.directory.fortress.core.model.Role;
import org.apache.directory.fortress.core.model.quota.Quota;
import org.junit.jupiter.api.Test;

class RbacStateTest {
    private static final String RUN = "s" + Long.toString(System.currentTimeMillis(), 36);

    @Test
    void stateWrittenThroughTheManagersIsReadBackFromTheDirectory() throws SecurityException {
        AdminMgr admin = AdminMgrFactory.createInstance();
        admin.addRole(new Role(RUN + "auditors"));
        String gid = GroupMgrFactory.createInstance().add(new Group(RUN + "analysts")).getGidNumber();
        admin.assignGroup(new GroupRole(RUN + "analysts", RUN + "auditors"), false);
        Permission read = new Permission(Arrays.asList("data", "sales"), "READ");
        read.setOu(RUN);
        admin.addPermObj(new PermObj(read.getObjName(), RUN));
        admin.addPermission(read);
        admin.grantPermission(read, new Role(RUN + "auditors"));
        Quota quota = new Quota(Arrays.asList("/", "q"), RUN);
        quota.setProperties("{\"space\":10}");
        admin.createQuota(quota);
        DelAdminMgr delAdmin = DelAdminMgrFactory.createInstance();
        delAdmin.addRole(new AdminRole(RUN + "hdfs-admins"));
        delAdmin.grantPermission(new Permission(Collections.singletonList(AdminMgrImpl.class.getName()), "addRole",
            true), new AdminRole(RUN + "hdfs-admins"));

        // as a server started anew reads it
        RbacState fresh = new RbacState();
        assertEquals(Set.of(RUN + "auditors"), fresh.readGroup(RUN + "analysts").getRoles());
        assertEquals(Set.of(RUN + "auditors"), fresh.readPermission(read).getRoles());
        assertEquals("{\"space\":10}", fresh.readQuota(quota).getProperties());
        assertEquals("addRole", fresh.adminRolePermissions(RUN + "hdfs-admins").get(0).getOpName());
        assertTrue(Integer.parseInt(fresh.addGroup(new Group(RUN + "others")).getGidNumber()) > Integer.parseInt(gid));
    }
}
