/*
 * Describes a permission change for some users, carrying the grant option and a CacheStatus
 * alongside the permission. type() always answers ChangeType.PERM. The class only stores values,
 * so the null conventions are kept by whoever builds and reads it.
 */
package io.zennenex.guardian.common.model.internal.v2;

import io.zennenex.guardian.common.model.internal.CacheStatus;
import io.zennenex.guardian.common.model.internal.ChangeType;
import io.zennenex.guardian.common.model.v2.PermVo;

import java.util.List;

/**
 * A permission of some users that changed. A null permission stands for all permissions of the
 * users; null users for all users.
 */
public class UserPermChange extends Change {

    /**
     * Stored by reference, not copied, so later edits to the caller's list show through this
     * object.
     */
    private List<String> users;
    private PermVo permVo;
    /**
     * A primitive, so the no-arg constructor leaves it false and it cannot stand for an unknown
     * value.
     */
    private boolean grantOption;
    private CacheStatus status;

    public UserPermChange() {
    }

    /**
     * Every argument is taken as passed, including null users or a null permVo. No checks are
     * made.
     */
    public UserPermChange(List<String> users, PermVo permVo, boolean grantOption, CacheStatus status) {
        this.users = users;
        this.permVo = permVo;
        this.grantOption = grantOption;
        this.status = status;
    }

    @Override
    public ChangeType type() {
        return ChangeType.PERM;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public PermVo getPermVo() {
        return permVo;
    }

    public void setPermVo(PermVo permVo) {
        this.permVo = permVo;
    }

    public boolean isGrantOption() {
        return grantOption;
    }

    public void setGrantOption(boolean grantOption) {
        this.grantOption = grantOption;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public void setStatus(CacheStatus status) {
        this.status = status;
    }
}
