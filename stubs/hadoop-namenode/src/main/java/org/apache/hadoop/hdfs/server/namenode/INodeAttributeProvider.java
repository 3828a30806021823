/*
 * A plain stand-in for the patched NameNode's INodeAttributeProvider, the hook class the HDFS
 * plug-in (007_hdfs) is written for, written from the plug-in's calls: the members
 * GuardianINodeAttributeProvider overrides (start, stop, getAttributes, the external enforcer and
 * the quota hook getQuotaFeature) and the enforcer GuardianHdfsAuthorizer implements, with the
 * checkPermission signature of Apache Hadoop 3.3.6, so that the compiled plug-in binds to Hadoop's
 * own class in a running NameNode. Not a NameNode part: only for compiling the plug-in and for
 * calling its quota hook outside a NameNode.
 */
package org.apache.hadoop.hdfs.server.namenode;

import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Supplies inode attributes, the access enforcer and the directory quotas the NameNode uses.
 */
public abstract class INodeAttributeProvider {

    /**
     * Decides whether a caller may perform the requested actions on a path.
     */
    public interface AccessControlEnforcer {

        void checkPermission(String fsOwner, String supergroup, UserGroupInformation callerUgi,
                             INodeAttributes[] inodeAttrs, INode[] inodes, byte[][] pathByNameArr,
                             int snapshotId, String path, int ancestorIndex, boolean doCheckOwner,
                             FsAction ancestorAccess, FsAction parentAccess, FsAction access,
                             FsAction subAccess, boolean ignoreEmptyDir)
                throws AccessControlException;
    }

    public abstract void start();

    public abstract void stop();

    public abstract INodeAttributes getAttributes(String[] pathElements, INodeAttributes inode);

    /**
     * The enforcer to use; the NameNode's own unless a provider supplies another.
     */
    public AccessControlEnforcer getExternalAccessControlEnforcer(AccessControlEnforcer defaultEnforcer) {
        return defaultEnforcer;
    }

    /**
     * The quota feature to enforce on the directory at fullPath; the directory's own unless a
     * provider supplies another.
     */
    public DirectoryWithQuotaFeature getQuotaFeature(String fullPath, DirectoryWithQuotaFeature defaultQuotaFeature) {
        return defaultQuotaFeature;
    }
}
