/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a login (password checked against the directory) or of a trusted session: the
 * user, the roles and administrative roles assigned to them when the session was made, and the
 * password-policy warnings of the login. Kept in the HTTP session, so it is serializable.
 */
public class Session implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String userId;
    private String internalUserId;
    private User user;
    private List<UserRole> roles = new ArrayList<>();
    private List<UserAdminRole> adminRoles = new ArrayList<>();
    private long lastAccess;
    private String msg;
    private int graceLogins = -1;
    private int expirationSeconds = -1;
    private boolean authenticated;
    private List<Warning> warnings = new ArrayList<>();

    public Session() {
    }

    /** Takes over all the state of the given session. */
    public void copy(Session other) {
        sessionId = other.sessionId;
        userId = other.userId;
        internalUserId = other.internalUserId;
        user = other.user;
        roles = other.roles;
        adminRoles = other.adminRoles;
        lastAccess = other.lastAccess;
        msg = other.msg;
        graceLogins = other.graceLogins;
        expirationSeconds = other.expirationSeconds;
        authenticated = other.authenticated;
        warnings = other.warnings;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The directory entry's internal id; null when the user has no entry of the kind asked for. */
    public String getInternalUserId() {
        return internalUserId;
    }

    public void setInternalUserId(String internalUserId) {
        this.internalUserId = internalUserId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<UserRole> getRoles() {
        return roles;
    }

    public void setRoles(List<UserRole> roles) {
        this.roles = roles;
    }

    public List<UserAdminRole> getAdminRoles() {
        return adminRoles;
    }

    public void setAdminRoles(List<UserAdminRole> adminRoles) {
        this.adminRoles = adminRoles;
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /** Grace logins left after this one (warning 12), else -1. */
    public int getGraceLogins() {
        return graceLogins;
    }

    public void setGraceLogins(int graceLogins) {
        this.graceLogins = graceLogins;
    }

    /** Seconds until the password expires (warning 11), else -1. */
    public int getExpirationSeconds() {
        return expirationSeconds;
    }

    public void setExpirationSeconds(int expirationSeconds) {
        this.expirationSeconds = expirationSeconds;
    }

    /** True when the session came from a password checked against the directory. */
    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public List<Warning> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<Warning> warnings) {
        this.warnings = warnings;
    }
}
