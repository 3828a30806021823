/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

/**
 * The lockout part of a password policy as the Kerberos side sees it (seconds).
 */
public class Krb5Policy {
    private final String name;
    private int krbPwdMaxFailure;
    private int krbPwdLockoutDuration;

    public Krb5Policy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getKrbPwdMaxFailure() {
        return krbPwdMaxFailure;
    }

    public void setKrbPwdMaxFailure(int krbPwdMaxFailure) {
        this.krbPwdMaxFailure = krbPwdMaxFailure;
    }

    public int getKrbPwdLockoutDuration() {
        return krbPwdLockoutDuration;
    }

    public void setKrbPwdLockoutDuration(int krbPwdLockoutDuration) {
        this.krbPwdLockoutDuration = krbPwdLockoutDuration;
    }
}
