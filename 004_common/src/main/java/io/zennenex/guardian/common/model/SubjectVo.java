/*
 * Holds a ticket string for running Hadoop operations, optionally marked as a proxy for another
 * user. The one-argument constructor marks it as not a proxy. The two-argument constructor marks
 * it as a proxy and records the user. Only the ticket has a setter, so the proxy state is fixed at
 * construction. toString passes the ticket through StringUtils.hidden.
 */
package io.zennenex.guardian.common.model;

import io.zennenex.guardian.common.util.StringUtils;

/**
 * subject to do hadoop operations
 */
public class SubjectVo {

    private String tgt;
    // whether this is a proxy subject
    private boolean proxy;
    // proxy principal/user
    private String proxyUser;

    /**
     * Leaves proxy false and both strings null.
     */
    public SubjectVo(){

    }


    public SubjectVo(String tgt){
        this.tgt = tgt;
        proxy = false;
    }

    public SubjectVo(String tgt, String proxyUser) {
        this.tgt = tgt;
        proxy = true;
        this.proxyUser = proxyUser;
    }

    public String getTgt() {
        return tgt;
    }

    public void setTgt(String tgt) {
        this.tgt = tgt;
    }

    public boolean isProxy() {
        return proxy;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    @Override
    public String toString() {
        return "SubjectVo{" +
                "tgt='" + StringUtils.hidden(tgt) + '\'' +
                ", proxy=" + proxy +
                ", proxyUser='" + proxyUser + '\'' +
                '}';
    }
}
