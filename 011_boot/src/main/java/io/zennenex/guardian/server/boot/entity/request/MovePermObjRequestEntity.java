/*
 * Mutable pair of PermObjVo values, the object to move and its intended parent, filled either
 * through the two-argument constructor or through the no-argument constructor and the setters.
 */
package io.zennenex.guardian.server.boot.entity.request;

import io.zennenex.guardian.common.model.PermObjVo;

public class MovePermObjRequestEntity {

    private PermObjVo permObjVo;
    private PermObjVo parentPermObj;

    public MovePermObjRequestEntity() {}

    /**
     * Argument order matters: the object comes first, then its parent, and both are stored as
     * given, null included.
     */
    public MovePermObjRequestEntity(PermObjVo permObjVo, PermObjVo parentPermObj) {
        this.permObjVo = permObjVo;
        this.parentPermObj = parentPermObj;
    }

    public PermObjVo getPermObjVo() {
        return permObjVo;
    }

    public void setPermObjVo(PermObjVo permObjVo) {
        this.permObjVo = permObjVo;
    }

    public PermObjVo getParentPermObj() {
        return parentPermObj;
    }

    public void setParentPermObj(PermObjVo parentPermObj) {
        this.parentPermObj = parentPermObj;
    }

    @Override
    public String toString() {
        return "MovePermObjRequestEntity{" +
                "permObjVo=" + permObjVo +
                ", parentPermObj=" + parentPermObj +
                '}';
    }
}
