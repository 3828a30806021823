/*
 * Carries a password policy as a bean with one field per setting and a getter and setter for each.
 * Durations are in seconds, while counts and lengths are Shorts. Every field is a wrapper type, so
 * null can stand for a setting that was not given, as distinct from zero. No checks or defaults
 * are applied here, so relations such as the maximum age exceeding the minimum age are left to the
 * code that fills or reads the object.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PwdPolicyVo", description = "Guardian password policy view object, version 2")
public class PwdPolicyVo {

    @ApiModelProperty(value = "minimum password age, in seconds")
    private Integer pwdMinAge;

    @ApiModelProperty(value = "maximum password age, in seconds")
    private Integer pwdMaxAge;

    /**
     * A count of passwords, held in a Short, so at most 32767.
     */
    @ApiModelProperty(value = "number of old passwords kept")
    private Short pwdInHistory;

    /**
     * A duration in seconds, separate from the count in pwdInHistory; the two together describe
     * how old passwords are kept.
     */
    @ApiModelProperty(value = "how long old passwords are kept, in seconds")
    private Integer pwdInHistoryDuration;

    @ApiModelProperty(value = "minimum password length")
    private Short pwdMinLength;

    @ApiModelProperty(value = "seconds before expiry a warning is given")
    private Integer pwdExpireWarning;

    /**
     * A number of logins, not a time, unlike pwdExpireWarning above it.
     */
    @ApiModelProperty(value = "logins allowed after the password expired")
    private Short pwdGraceAuthNLimit;

    /**
     * A Boolean wrapper, so unboxing a null value into a primitive boolean throws
     * NullPointerException. Callers should check for null first.
     */
    @ApiModelProperty(value = "whether users may change their password")
    private Boolean pwdAllowUserChange;

    @ApiModelProperty(value = "lockout duration, in seconds")
    private Integer pwdLockoutDuration;

    @ApiModelProperty(value = "failed logins before lockout")
    private Short pwdMaxFailure;

    /**
     * Held in a Short although it is in seconds, unlike the Integer durations. It therefore tops
     * out at 32767 seconds, about nine hours.
     */
    @ApiModelProperty(value = "seconds after which failures are forgotten")
    private Short pwdFailureCountInterval;

    @ApiModelProperty(value = "minimum number of character classes")
    private Short pwdMinClasses;

    public Integer getPwdMinAge() {
        return pwdMinAge;
    }

    public void setPwdMinAge(Integer pwdMinAge) {
        this.pwdMinAge = pwdMinAge;
    }

    public Integer getPwdMaxAge() {
        return pwdMaxAge;
    }

    public void setPwdMaxAge(Integer pwdMaxAge) {
        this.pwdMaxAge = pwdMaxAge;
    }

    public Short getPwdInHistory() {
        return pwdInHistory;
    }

    public void setPwdInHistory(Short pwdInHistory) {
        this.pwdInHistory = pwdInHistory;
    }

    public Integer getPwdInHistoryDuration() {
        return pwdInHistoryDuration;
    }

    public void setPwdInHistoryDuration(Integer pwdInHistoryDuration) {
        this.pwdInHistoryDuration = pwdInHistoryDuration;
    }

    public Short getPwdMinLength() {
        return pwdMinLength;
    }

    public void setPwdMinLength(Short pwdMinLength) {
        this.pwdMinLength = pwdMinLength;
    }

    public Integer getPwdExpireWarning() {
        return pwdExpireWarning;
    }

    public void setPwdExpireWarning(Integer pwdExpireWarning) {
        this.pwdExpireWarning = pwdExpireWarning;
    }

    public Short getPwdGraceAuthNLimit() {
        return pwdGraceAuthNLimit;
    }

    public void setPwdGraceAuthNLimit(Short pwdGraceAuthNLimit) {
        this.pwdGraceAuthNLimit = pwdGraceAuthNLimit;
    }

    public Boolean getPwdAllowUserChange() {
        return pwdAllowUserChange;
    }

    public void setPwdAllowUserChange(Boolean pwdAllowUserChange) {
        this.pwdAllowUserChange = pwdAllowUserChange;
    }

    public Integer getPwdLockoutDuration() {
        return pwdLockoutDuration;
    }

    public void setPwdLockoutDuration(Integer pwdLockoutDuration) {
        this.pwdLockoutDuration = pwdLockoutDuration;
    }

    public Short getPwdMaxFailure() {
        return pwdMaxFailure;
    }

    public void setPwdMaxFailure(Short pwdMaxFailure) {
        this.pwdMaxFailure = pwdMaxFailure;
    }

    public Short getPwdFailureCountInterval() {
        return pwdFailureCountInterval;
    }

    public void setPwdFailureCountInterval(Short pwdFailureCountInterval) {
        this.pwdFailureCountInterval = pwdFailureCountInterval;
    }

    public Short getPwdMinClasses() {
        return pwdMinClasses;
    }

    public void setPwdMinClasses(Short pwdMinClasses) {
        this.pwdMinClasses = pwdMinClasses;
    }
}
