package io.zennenex.guardian.server.boot.exception;

/**
 * JSON body of an error response: the Guardian return code, its message and, when there is a
 * cause, the cause's stack trace.
 */
public class ExceptionMessage {

    private int returnCode;
    private String errorMessage;
    private String detailMessage;

    public ExceptionMessage() {
    }

    public ExceptionMessage(int returnCode, String errorMessage, String detailMessage) {
        this.returnCode = returnCode;
        this.errorMessage = errorMessage;
        this.detailMessage = detailMessage;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getDetailMessage() {
        return detailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }
}
