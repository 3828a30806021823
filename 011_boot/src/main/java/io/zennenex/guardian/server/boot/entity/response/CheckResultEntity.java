package io.zennenex.guardian.server.boot.entity.response;

/**
 * Result of a check endpoint: return code 0 means the check passed, 1 that it did not.
 */
public class CheckResultEntity {

    private int returnCode;

    public CheckResultEntity(int returnCode) {
        this.returnCode = returnCode;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
