/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import org.apache.directory.fortress.core.ConfigMgr;

/**
 * The configuration manager; this project calls none of its operations.
 */
public class ConfigMgrImpl implements ConfigMgr {
    public ConfigMgrImpl() {
    }
}
