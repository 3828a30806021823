/*
 * Builds from an existing Fortress Session through the inherited copy method, then holds an access
 * token string that is null until setAccessToken is called.
 */
package io.zennenex.guardian.core.entity;

import org.apache.directory.fortress.core.model.Session;

/**
 * A {@code org.apache.directory.fortress.core.model.Session}
 * with an access token.
 */
@Deprecated
public class OAuth2Session extends Session {

    private String accessToken;

    public OAuth2Session(Session session) {
        copy(session);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
