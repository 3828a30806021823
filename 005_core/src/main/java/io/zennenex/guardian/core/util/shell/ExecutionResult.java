/*
 * Holds the outcome of one shell command: its exit status plus the captured standard output and
 * error text, with SUCCESS marking a zero status.
 */
package io.zennenex.guardian.core.util.shell;

import java.io.Serializable;

@Deprecated
public class ExecutionResult implements Serializable {

  private static final long serialVersionUID = -3232815893821780905L;
  public static final int SUCCESS = 0;

  int execStatus;
  /**
   * Output and error start as empty strings, so getAllOutput prints no "null" for a stream that
   * was never set.
   */
  String execOutput = "";
  String execError = "";

  public ExecutionResult() {
  }

  public ExecutionResult(int execStatus, String execOutput) {
    this.execStatus = execStatus;
    this.execOutput = execOutput;
  }

  public ExecutionResult(int execStatus, String execOutput, String execError) {
    this.execStatus = execStatus;
    this.execOutput = execOutput;
    this.execError = execError;
  }

  public String getExecOutput() {
    return execOutput;
  }

  public String getAllOutput() {
    // Joins output and error with one space and then trims. For example, output "done\n" with an
    // empty error gives "done", and output "out" with error "err" gives "out err".
    return (execOutput + " " + execError).trim();
  }

  public int getExecStatus() {
    return execStatus;
  }

  public String getExecError() {
    return execError;
  }

  public void setExecStatus(int execStatus) {
    this.execStatus = execStatus;
  }

  public void setExecOutput(String execOutput) {
    this.execOutput = execOutput;
  }

  public void setExecError(String execError) {
    this.execError = execError;
  }

  @Override
  public String toString() {
    return "ExecutionResult{" +
        "execStatus=" + execStatus +
        ", execOutput='" + execOutput + '\'' +
        ", execError='" + execError + '\'' +
        '}';
  }
}
