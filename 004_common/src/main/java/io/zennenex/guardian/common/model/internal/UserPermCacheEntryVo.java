/*
 * Describes one permission-cache update: which users it concerns, the permission in simple form,
 * and the CacheStatus saying how to apply it. Entries come from the constructor, as
 * UserPermCacheChange does, or from of, which translates a UserPermChange read from the change
 * list. ChangeListVo carries a list of these as its permission changes. Any field may be null.
 */
package io.zennenex.guardian.common.model.internal;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.model.internal.v2.UserPermChange;
import io.zennenex.guardian.common.model.v2.PermVo;
import io.zennenex.guardian.common.util.DataSourceUtil;

import java.util.List;

@ApiModel(value = "UserPermCacheEntryVo", description = "Cache update entry, internal use")
public class UserPermCacheEntryVo {

    @ApiModelProperty(required = true, value = "user name")
    private List<String> users;
    @ApiModelProperty(required = true, value = "permission vo in simple format")
    private SimplePermVo permVo;
    @ApiModelProperty(required = true, value = "How to update the cache")
    private CacheStatus status;

    /**
     * Stores all three arguments as given, without copying the user list.
     */
    public UserPermCacheEntryVo(List<String> users, SimplePermVo permVo, CacheStatus status) {
        this.users = users;
        this.permVo = permVo;
        this.status = status;
    }

    public UserPermCacheEntryVo() {
    }

    /**
     * The entry for a change read from the change list: users and status as they are, and the
     * permission in simple form (node values of its resource, and its action). Null gives null.
     */
    public static UserPermCacheEntryVo of(UserPermChange change) {
        if (change == null) {
            return null;
        }
        // Stays null when the change has no permission, and the entry then carries only users and
        // status.
        SimplePermVo simplePermVo = null;
        PermVo permVo = change.getPermVo();
        if (permVo != null) {
            // Each part is filled on its own. A permission with a resource but no action gives a
            // data source and a null action; one with an action but no resource gives a null data
            // source.
            simplePermVo = new SimplePermVo(
                    permVo.getResourceVo() == null ? null : DataSourceUtil.toV1(permVo.getResourceVo().getDataSource()),
                    permVo.getPermActionVo() == null ? null : permVo.getPermActionVo().getAction());
        }
        return new UserPermCacheEntryVo(change.getUsers(), simplePermVo, change.getStatus());
    }

    public SimplePermVo getPermVo() {
        return permVo;
    }

    public void setPermVo(SimplePermVo permVo) {
        this.permVo = permVo;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public void setStatus(CacheStatus status) {
        this.status = status;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }
}
