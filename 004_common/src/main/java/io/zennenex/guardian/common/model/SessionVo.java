/*
 * Holds the three values a client takes from a login answer: the user, the session id and whether
 * the user is authenticated.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * What a client reads back from a login; other fields of the answer are ignored.
 */
@ApiModel(value = "SessionVo", description = "Guardian session view object")
public class SessionVo {

    @ApiModelProperty(value = "user of the session")
    private String user;

    @ApiModelProperty(value = "session id")
    private String sessionId;

    /**
     * A primitive boolean, so it is false until set, and an unset value cannot be told apart from
     * a real false.
     */
    @ApiModelProperty(value = "whether the user is authenticated")
    private boolean authenticated;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
