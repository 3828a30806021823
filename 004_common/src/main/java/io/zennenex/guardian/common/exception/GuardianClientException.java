/*
 * Extends the error-code exception with an optional literal message that, when present, replaces
 * the resource-based text in getMessage.
 */
package io.zennenex.guardian.common.exception;

import io.zennenex.guardian.common.util.StringUtils;

public class GuardianClientException extends GuardianException {

  private String message;

  /**
   * Uses the parent's no-argument constructor and sets the inherited returnCode directly, so
   * details stays null.
   */
  public GuardianClientException(int returnCode, String message) {
    this.returnCode = returnCode;
    this.message = message;
  }

  public GuardianClientException(int returnCode) {
    super(returnCode);
  }

  public GuardianClientException(int returnCode, Throwable e) {
    super(returnCode, e);
  }

  public GuardianClientException(int returnCode, Throwable e, String... params) {
    super(returnCode, e, params);
  }

  @Override
  public String getMessage() {
    if (StringUtils.isEmpty(message)) {
      return super.getMessage();
    }
    else {
      return String.format("ErrorCode: %d, ErrorMessage: %s", returnCode, message);
    }
  }
}
