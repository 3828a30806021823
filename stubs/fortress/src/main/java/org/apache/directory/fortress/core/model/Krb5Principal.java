/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.util.Date;

/**
 * A Kerberos principal of the directory with its failed-login record.
 */
public class Krb5Principal {
    private final String krbPrincipalName;
    private int krbLoginFailedCount;
    private Date krbLastFailedAuth;

    public Krb5Principal(String krbPrincipalName) {
        this.krbPrincipalName = krbPrincipalName;
    }

    public String getKrbPrincipalName() {
        return krbPrincipalName;
    }

    public int getKrbLoginFailedCount() {
        return krbLoginFailedCount;
    }

    public void setKrbLoginFailedCount(int krbLoginFailedCount) {
        this.krbLoginFailedCount = krbLoginFailedCount;
    }

    public Date getKrbLastFailedAuth() {
        return krbLastFailedAuth;
    }

    public void setKrbLastFailedAuth(Date krbLastFailedAuth) {
        this.krbLastFailedAuth = krbLastFailedAuth;
    }
}
