/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.io.Serializable;
import java.util.List;

/**
 * A permission object: a path (objName, the "dataSource") inside a component (ou).
 */
public class PermObj implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<String> objName;
    private final String ou;

    public PermObj(List<String> objName, String ou) {
        this.objName = objName;
        this.ou = ou;
    }

    public List<String> getObjName() {
        return objName;
    }

    public String getOu() {
        return ou;
    }

    @Override
    public String toString() {
        return "PermObj{" + ou + ", " + objName + "}";
    }
}
