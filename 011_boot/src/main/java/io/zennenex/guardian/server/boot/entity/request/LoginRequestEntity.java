package io.zennenex.guardian.server.boot.entity.request;

/**
 * Request body of login and authenticate. isSystem stays null when the client does not send it,
 * and the controller then uses the two-argument login.
 */
public class LoginRequestEntity {

    private String username;
    private String password;
    private Boolean isSystem;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(Boolean isSystem) {
        this.isSystem = isSystem;
    }

    /**
     * The password is left out, so the audit record of a login never holds it.
     */
    @Override
    public String toString() {
        return username;
    }
}
