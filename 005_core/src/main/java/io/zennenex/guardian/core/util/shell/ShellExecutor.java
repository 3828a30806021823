/*
 * Runs a command through bash -c, optionally prefixed by sudo, with a timeout in minutes.
 * executeWithOutput starts the process and gives a shared static pool three tasks: two copy stdout
 * and stderr into the caller's writers as UTF-8, and one waits for the exit code. Timeout and
 * interruption come back as status 255, and the finally block destroys the process on every exit
 * path.
 */
package io.zennenex.guardian.core.util.shell;

import com.google.common.base.Charsets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ShellExecutor extends Executor {
  private static final Logger LOG = LoggerFactory.getLogger(ShellExecutor.class);
  /**
   * The pool is shared by all instances and keeps no idle threads. The SynchronousQueue hands each
   * task straight to a thread, so at most 32 tasks run at once and any task beyond that is
   * rejected; each command uses three.
   */
  private static final ExecutorService executorService = new ThreadPoolExecutor(0, 32, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
      new ThreadFactoryBuilder().setNameFormat("shell-executor-pool-%d").build());

  /**
   * Returned for both interruption and timeout, so callers cannot tell these cases apart from a
   * command that itself exits with 255.
   */
  public static final int INTERRUPTED_EXIT_STATUS = 255;

  private String sudoCmdString = "sudo";
  private String bashCmdString = "/bin/bash";
  private String commandOption = "-c";

  protected ShellExecutor(boolean withSudo) {
    super(withSudo);
  }

  public static ShellExecutor withSudo() {
    return new ShellExecutor(true);
  }

  public static ShellExecutor withoutSudo() {
    return new ShellExecutor(false);
  }

  public static ShellExecutor as(boolean withSudo,
                                 String sudoCmdString, String bashCmdString,
                                 String commandOption) {
    ShellExecutor executor = new ShellExecutor(withSudo);
    executor.sudoCmdString = sudoCmdString;
    executor.bashCmdString = bashCmdString;
    executor.commandOption = commandOption;

    return executor;
  }

  @Override
  public int executeWithOutput(final Writer stdout, final Writer stderr, final String cmd,
                               long timeoutInMinutes) throws IOException {
    final Process cmdProc = withSudo ? getSudoProcess(cmd) : getProcess(cmd);

    try {
      // drain stdout and stderr in the background so the process cannot block on full pipes
      final Future<Object> stdoutResult = executorService.submit(new Callable<Object>() {
        @Override
        public Object call() throws Exception {
          IOUtils.copy(cmdProc.getInputStream(), stdout, Charsets.UTF_8);
          return null;
        }
      });
      final Future<Object> stderrResult = executorService.submit(new Callable<Object>() {
        @Override
        public Object call() throws Exception {
          IOUtils.copy(cmdProc.getErrorStream(), stderr, Charsets.UTF_8);
          return null;
        }
      });

      // Waiting inside a pool task lets the get below give up once the timeout passes.
      final Future<Integer> processResult = executorService.submit(new Callable<Integer>() {
        @Override
        public Integer call() throws Exception {
          cmdProc.waitFor();
          return cmdProc.exitValue();
        }
      });
      // Waiting for the exit code first and then for both drains means the writers hold the full
      // output by the time this returns.
      final int exitValue = processResult.get(timeoutInMinutes, TimeUnit.MINUTES);
      stdoutResult.get(timeoutInMinutes, TimeUnit.MINUTES);
      stderrResult.get(timeoutInMinutes, TimeUnit.MINUTES);
      return exitValue;
    } catch (InterruptedException e) {
      LOG.error(e.toString(), e);

      // Restores the interrupt flag, which catching InterruptedException cleared.
      Thread.currentThread().interrupt();

      return INTERRUPTED_EXIT_STATUS;
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();

      // Failures inside a task arrive wrapped. An IOException, such as one from copying to a
      // writer, is rethrown as is; anything else becomes a new IOException.
      if (cause instanceof IOException) {
        throw (IOException) cause;
      } else {
        throw new IOException(cause.getMessage(), cause.getCause());
      }
    } catch (TimeoutException e) {
      LOG.error("Execute shell:" + cmd + " timeout.", e);
      return INTERRUPTED_EXIT_STATUS;
    } finally {
      cmdProc.destroy();
    }
  }

  public Process getSudoProcess(String cmd) throws IOException {
    // The command is passed as one array element, so bash -c parses it as a script instead of
    // Runtime splitting it on spaces.
    return Runtime.getRuntime().exec(
        new String[] {sudoCmdString, bashCmdString, commandOption, cmd});
  }

  public Process getProcess(String cmd) throws IOException {
    return Runtime.getRuntime().exec(new String[] {bashCmdString, commandOption, cmd});
  }
}
