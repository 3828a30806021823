package io.zennenex.guardian.client.cache;

import io.zennenex.guardian.common.model.internal.SimplePermVo;

import java.util.Objects;

/**
 * Key of CheckAccessCache: a user and a data source with an action. Equal users with equal
 * SimplePermVo values give equal keys.
 */
class UserPermKey {
    private final String username;
    private final SimplePermVo simplePermVo;

    UserPermKey(String username, SimplePermVo simplePermVo) {
        this.username = username;
        this.simplePermVo = simplePermVo;
    }

    String getUsername() {
        return username;
    }

    SimplePermVo getSimplePermVo() {
        return simplePermVo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserPermKey that = (UserPermKey) o;
        return Objects.equals(username, that.username) && Objects.equals(simplePermVo, that.simplePermVo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, simplePermVo);
    }
}
