/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hive.common.util;

/**
 * The engine's version.
 */
public class HiveVersionInfo {

  /**
   * The version in this jar's manifest, or "Unknown".
   */
  public static String getVersion() {
    String version = HiveVersionInfo.class.getPackage().getImplementationVersion();
    return version != null ? version : "Unknown";
  }
}
