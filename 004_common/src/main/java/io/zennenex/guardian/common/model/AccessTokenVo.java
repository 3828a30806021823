/*
 * Carries one access token through the API as a Swagger-described bean: its name, owner, the token
 * string, address patterns limiting where it may be used, expiry, status and a hidden flag. It
 * only holds values. With the no-argument constructor every field starts null and is read and
 * written through plain accessors. The id and the token content are marked read-only in the API
 * model.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.sql.Timestamp;

@ApiModel(value = "AccessTokenVo", description = "Guardian access token view object")
public class AccessTokenVo {

    @ApiModelProperty(readOnly = true, value = "token id")
    private Long id;

    @ApiModelProperty(required = true, value = "token name")
    private String name;

    @ApiModelProperty(value = "owner of the token, the caller when not given")
    private String owner;

    /**
     * Marked read-only in the API model, like id, unlike the fields a caller fills in.
     */
    @ApiModelProperty(readOnly = true, value = "the token itself")
    private String content;

    @ApiModelProperty(value = "pattern of the client addresses allowed to use the token")
    private String srcPattern;

    @ApiModelProperty(value = "pattern of the server addresses the token may be used at")
    private String dstPattern;

    /**
     * A null value means the token has no expiry, as the annotation states.
     */
    @ApiModelProperty(value = "expiry time, none when null")
    private Timestamp expiredTime;

    @ApiModelProperty(value = "status")
    private AccessTokenStatus status;

    /**
     * A Boolean rather than a boolean, so an unset value stays null and can be told apart from
     * false.
     */
    @ApiModelProperty(value = "whether the token is hidden from listings")
    private Boolean hidden;

    public AccessTokenVo() {
    }

    /**
     * Sets only the name; owner, patterns, expiry, status and the hidden flag all stay null.
     */
    public AccessTokenVo(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSrcPattern() {
        return srcPattern;
    }

    public void setSrcPattern(String srcPattern) {
        this.srcPattern = srcPattern;
    }

    public String getDstPattern() {
        return dstPattern;
    }

    public void setDstPattern(String dstPattern) {
        this.dstPattern = dstPattern;
    }

    public Timestamp getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Timestamp expiredTime) {
        this.expiredTime = expiredTime;
    }

    public AccessTokenStatus getStatus() {
        return status;
    }

    public void setStatus(AccessTokenStatus status) {
        this.status = status;
    }

    /**
     * Returns the wrapper itself, so a caller that unboxes it must handle null when the flag was
     * never set.
     */
    public Boolean isHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }
}
