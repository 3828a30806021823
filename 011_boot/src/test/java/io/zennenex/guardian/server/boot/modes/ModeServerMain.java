package io.zennenex.guardian.server.boot.modes;

import io.zennenex.guardian.common.model.EntityRoleVo;
import io.zennenex.guardian.core.manager.AdminManager;
import io.zennenex.guardian.server.boot.GuardianServerBootApplication;

/**
 * Main class of the servers the mode tests start in processes of their own: the server's own main,
 * then the administrator gets super-admin, which the directory stand-in keeps in memory only (as
 * GuardianServerTestBase does for the server of the other tests).
 */
public final class ModeServerMain {
  /** Printed once the server is up and the administrator has super-admin. */
  static final String READY = "Mode server ready";

  private ModeServerMain() {
  }

  public static void main(String[] args) throws Exception {
    GuardianServerBootApplication.main(args);
    AdminManager.getInstance().assign(null, EntityRoleVo.UserRole("admin", "super-admin"));
    System.out.println(READY);
  }
}
