/*
 * Checked exception keyed by an integer return code. Its readable text is fetched from localized
 * resources, using that code as a string key and the stored details as parameters, and getMessage
 * combines code and text into one line.
 */
package io.zennenex.guardian.common.exception;

import io.zennenex.guardian.common.util.ResourceUtil;

import java.util.Locale;

/**
 * Guardian Exception with detailed error code
 */
public class GuardianException extends Exception {

  int returnCode;
  String[] details;
  Throwable cause;

  public GuardianException() {}

  public GuardianException(int returnCode, String... params) {
    this.returnCode = returnCode;
    this.details = params;
  }

  public GuardianException(int returnCode, Throwable cause, String... params) {
    super(cause);
    this.returnCode = returnCode;
    this.cause = cause;
    this.details = params;
  }

  public String getErrorMessage() {
    return getErrorMessage(Locale.getDefault());
  }

  public String getErrorMessage(Locale locale) {
    // The code 1001 becomes the key "1001"; details is null when the no-argument constructor was
    // used.
    return ResourceUtil.getErrorMessageWithLocale(String.valueOf(returnCode), locale, details);
  }

  public int getReturnCode() {
    return returnCode;
  }

  @Override
  public String getMessage() {
    return String.format("ErrorCode: %d, ErrorMessage: %s", returnCode, getErrorMessage());
  }
}
