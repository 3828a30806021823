/*
 * Plain stand-in for the SQL engine's API (a fork of Hive that cannot be had), written from the
 * calls of the Guardian plug-in in 008_inceptor; not the engine itself.
 */
package io.zennenex.inceptor.scheduler;

/**
 * What a user wants to do with a scheduler pool.
 */
public enum AccessType {
  SUBMIT_APP, ADMIN_QUEUE
}
