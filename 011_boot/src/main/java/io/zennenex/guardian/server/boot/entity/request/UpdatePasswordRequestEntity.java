package io.zennenex.guardian.server.boot.entity.request;

/**
 * Request body of a password change: the current password and the new one.
 */
public class UpdatePasswordRequestEntity {

    private String currentPassword;
    private String newPassword;

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
