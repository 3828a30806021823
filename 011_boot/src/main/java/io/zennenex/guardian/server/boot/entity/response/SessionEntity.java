/*
 * Plain mutable bean for a logged-in session: user and session id, last access, password-expiry
 * and grace-login counters, the authentication outcome with a message, and the user's groups,
 * roles and admin roles as Fortress model objects. It only holds values, with no checks or copying
 * between setters and getters.
 */
package io.zennenex.guardian.server.boot.entity.response;

import java.util.List;

import org.apache.directory.fortress.core.model.Group;
import org.apache.directory.fortress.core.model.UserAdminRole;
import org.apache.directory.fortress.core.model.UserRole;

/**
 * The logged-in session as the authentication endpoints return it. expirationSeconds and
 * graceLoginTimes are -1 unless the directory warned about them.
 */
public class SessionEntity {

    private String user;
    private String sessionId;
    private long lastAccess;
    /**
     * The field has no initializer, so a session that never gets this setter reads 0. The -1
     * meaning no warning must be set by whoever fills the bean.
     */
    private int expirationSeconds;
    /**
     * Follows the same -1 convention as expirationSeconds, and also reads 0 when never set.
     */
    private int graceLoginTimes;
    /**
     * False until set.
     */
    private boolean authenticated;
    private String message;
    /**
     * The lists are stored by reference as given, so a caller that changes a list after setting it
     * also changes this session.
     */
    private List<Group> groups;
    private List<UserRole> roles;
    private List<UserAdminRole> adminRoles;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getLastAccess() {
        return lastAccess;
    }

    public void setLastAccess(long lastAccess) {
        this.lastAccess = lastAccess;
    }

    public int getExpirationSeconds() {
        return expirationSeconds;
    }

    public void setExpirationSeconds(int expirationSeconds) {
        this.expirationSeconds = expirationSeconds;
    }

    public int getGraceLoginTimes() {
        return graceLoginTimes;
    }

    public void setGraceLoginTimes(int graceLoginTimes) {
        this.graceLoginTimes = graceLoginTimes;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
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
}
