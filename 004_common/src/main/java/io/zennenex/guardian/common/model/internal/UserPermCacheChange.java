/*
 * Wraps a cache update for one user or a set of users into a UserPermCacheEntryVo, together with
 * the component of the permission involved. Both constructors follow the same path. A null
 * permission gives an entry with no permission and leaves component null. Otherwise the
 * permission's data source and action are copied into a SimplePermVo. A null user or user set
 * becomes a null user list, not an empty one.
 */
package io.zennenex.guardian.common.model.internal;

import io.zennenex.guardian.common.model.PermissionVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class UserPermCacheChange {
    private String component;
    private UserPermCacheEntryVo userPermCacheEntryVo;

    /**
     * Wraps the single user in an immutable one-element list, so "u1" becomes [u1].
     */
    public UserPermCacheChange(String user, PermissionVo permVo, CacheStatus status) {
        if (permVo == null) {
            userPermCacheEntryVo = new UserPermCacheEntryVo(
                    user == null?
                            null : Collections.singletonList(user), null, status);
        }
        else {
            // Set only on this branch, so getComponent returns null for a change without a
            // permission.
            component = permVo.getComponent();
            userPermCacheEntryVo = new UserPermCacheEntryVo(
                    user == null?
                            null : Collections.singletonList(user),
                    new SimplePermVo(permVo.getDataSource(), permVo.getAction()), status);
        }
    }

    /**
     * Copies the set into a new ArrayList, so later changes to the set do not reach the entry. The
     * list order is the set's iteration order.
     */
    public UserPermCacheChange(Set<String> users, PermissionVo permVo, CacheStatus status) {
        if (permVo == null) {
            userPermCacheEntryVo = new UserPermCacheEntryVo(
                    users == null ?
                            null : new ArrayList<>(users), null, status);
        }
        else {
            component = permVo.getComponent();
            userPermCacheEntryVo = new UserPermCacheEntryVo(
                    users == null ?
                            null : new ArrayList<>(users),
                    new SimplePermVo(permVo.getDataSource(), permVo.getAction()), status);
        }
    }

    public String getComponent() {
        return component;
    }

    public UserPermCacheEntryVo getUserPermCacheEntryVo() { return userPermCacheEntryVo; }
}
