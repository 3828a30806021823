/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core;

/**
 * Manager of the library's remote configuration; this project only creates it.
 */
public interface ConfigMgr {
}
