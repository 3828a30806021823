/*
 * Base for command runners. Subclasses implement executeWithOutput to stream a command's output
 * into two writers and return its exit status. The execute methods build on it by buffering both
 * streams in memory. executeOrFailure adds a check that turns any non-zero status into an
 * ExitCodeException.
 */
package io.zennenex.guardian.core.util.shell;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

@Deprecated
public abstract class Executor {
  public static final long DEFAULT_TIMEOUT_IN_MINUTES = 20;

  /**
   * ShellExecutor reads this to choose between its sudo process and its plain process.
   */
  protected boolean withSudo = true;

  protected Executor(boolean withSudo) {
    this.withSudo = withSudo;
  }

  public abstract int executeWithOutput(Writer stdout, Writer stderr, String cmd, long timeoutInMinutes)
      throws IOException;

  public ExecutionResult execute(final String cmd, long timeoutInMinutes)
      throws IOException {
    Writer stdout = new StringWriter();
    Writer stderr = new StringWriter();

    int exitStatus = executeWithOutput(stdout, stderr, cmd, timeoutInMinutes);

    return new ExecutionResult(exitStatus, stdout.toString(), stderr.toString());
  }

  public ExecutionResult execute(String cmd) throws IOException {
    return execute(cmd, DEFAULT_TIMEOUT_IN_MINUTES);
  }

  public ExecutionResult executeOrFailure(String cmd) throws IOException {
    ExecutionResult result = execute(cmd);
    if (result.execStatus == ExecutionResult.SUCCESS) {
      return result;
    }
    // For example, exit 2 with stderr "no such file" yields the message "Command exit with exit
    // code 2; error message: no such file". Because ExitCodeException is an IOException, existing
    // IOException handlers catch it.
    throw new ExitCodeException(result.execStatus, result.execError);
  }

  public static class ExitCodeException extends IOException {
    private final int exitCode;

    public ExitCodeException(int exitCode, String message) {
      super("Command exit with exit code " + exitCode + "; error message: " + message);
      this.exitCode = exitCode;
    }

    public int getExitCode() {
      return exitCode;
    }

    @Override
    public String toString() {
      return "ExitCodeException exitCode=" + exitCode + ": " + super.getMessage();
    }
  }
}
