/*
 * Process-wide timestamp of the last delegation change; volatile so each request thread reads the
 * latest value.
 */
package io.zennenex.guardian.server.boot.util;

public class DelegationAdminEnvironment {
    private volatile static long delegationModifiedTime = Long.MIN_VALUE;

    public static void modify() {
        delegationModifiedTime = System.currentTimeMillis();
    }

    public static long getModifiedTime() {
        return delegationModifiedTime;
    }
}
