package io.zennenex.guardian.server.boot.modes;

import io.zennenex.guardian.server.boot.GuardianServerBootApplication;

/**
 * Main class of the servers the mode tests start in processes of their own: the server's own main,
 * then a line that tells the test the server is up.
 */
public final class ModeServerMain {
  /** Printed once the server is up. */
  static final String READY = "Mode server ready";

  private ModeServerMain() {
  }

  public static void main(String[] args) throws Exception {
    GuardianServerBootApplication.main(args);
    System.out.println(READY);
  }
}
