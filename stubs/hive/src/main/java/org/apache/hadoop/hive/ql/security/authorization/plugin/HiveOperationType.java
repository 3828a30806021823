/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package org.apache.hadoop.hive.ql.security.authorization.plugin;

/**
 * The statements the engine asks an authorizer about (those this stand-in knows).
 */
public enum HiveOperationType {
  QUERY,
  CREATETABLE,
  GRANT_PRIVILEGE
}
