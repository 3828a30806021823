/*
 * Mutable pair of PermObjVo values for a rename, holding the old and the new object, set either by
 * the two-argument constructor or by the setters after the no-argument constructor.
 */
package io.zennenex.guardian.server.boot.entity.request;

import io.zennenex.guardian.common.model.PermObjVo;

public class RenamePermObjRequestEntity {

    private PermObjVo oldPermObjVo;
    private PermObjVo newPermObjVo;

    public RenamePermObjRequestEntity() {
    }

    /**
     * The old value comes first and the new value second, so swapping the arguments swaps their
     * meaning; neither is checked for null.
     */
    public RenamePermObjRequestEntity(PermObjVo oldPermObjVo, PermObjVo newPermObjVo) {
        this.oldPermObjVo = oldPermObjVo;
        this.newPermObjVo = newPermObjVo;
    }

    public PermObjVo getOldPermObjVo() {
        return oldPermObjVo;
    }

    public void setOldPermObjVo(PermObjVo oldPermObjVo) {
        this.oldPermObjVo = oldPermObjVo;
    }

    public PermObjVo getNewPermObjVo() {
        return newPermObjVo;
    }

    public void setNewPermObjVo(PermObjVo newPermObjVo) {
        this.newPermObjVo = newPermObjVo;
    }

    @Override
    public String toString() {
        // Both values are printed by their own toString, and a null one prints as null.
        return "RenamePermObjRequestEntity{" +
                "oldPermObjVo=" + oldPermObjVo +
                ", newPermObjVo=" + newPermObjVo +
                '}';
    }
}
