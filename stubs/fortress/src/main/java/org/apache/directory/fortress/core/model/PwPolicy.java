/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.model;

import java.io.Serializable;

/**
 * A password policy (the directory's own, read and written by name). Ages, durations and
 * intervals are in seconds; a null attribute is left unchanged by an update.
 */
public class PwPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Integer minAge;
    private Long maxAge;
    private Short inHistory;
    private Integer pwdInHistoryDuration;
    private Short checkQuality;
    private Short minLength;
    private Short minClasses;
    private Long expireWarning;
    private Short graceLoginLimit;
    private Boolean lockout;
    private Integer lockoutDuration;
    private Short maxFailure;
    private Short failureCountInterval;
    private Boolean mustChange;
    private Boolean allowUserChange;
    private Boolean safeModify;

    public PwPolicy(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Integer getMinAge() {
        return minAge;
    }

    public void setMinAge(Integer minAge) {
        this.minAge = minAge;
    }

    public Long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(Long maxAge) {
        this.maxAge = maxAge;
    }

    public Short getInHistory() {
        return inHistory;
    }

    public void setInHistory(Short inHistory) {
        this.inHistory = inHistory;
    }

    public Integer getPwdInHistoryDuration() {
        return pwdInHistoryDuration;
    }

    public void setPwdInHistoryDuration(Integer pwdInHistoryDuration) {
        this.pwdInHistoryDuration = pwdInHistoryDuration;
    }

    public Short getCheckQuality() {
        return checkQuality;
    }

    public void setCheckQuality(Short checkQuality) {
        this.checkQuality = checkQuality;
    }

    public Short getMinLength() {
        return minLength;
    }

    public void setMinLength(Short minLength) {
        this.minLength = minLength;
    }

    public Short getMinClasses() {
        return minClasses;
    }

    public void setMinClasses(Short minClasses) {
        this.minClasses = minClasses;
    }

    public Long getExpireWarning() {
        return expireWarning;
    }

    public void setExpireWarning(Long expireWarning) {
        this.expireWarning = expireWarning;
    }

    public Short getGraceLoginLimit() {
        return graceLoginLimit;
    }

    public void setGraceLoginLimit(Short graceLoginLimit) {
        this.graceLoginLimit = graceLoginLimit;
    }

    public Boolean getLockout() {
        return lockout;
    }

    public void setLockout(Boolean lockout) {
        this.lockout = lockout;
    }

    public Integer getLockoutDuration() {
        return lockoutDuration;
    }

    public void setLockoutDuration(Integer lockoutDuration) {
        this.lockoutDuration = lockoutDuration;
    }

    public Short getMaxFailure() {
        return maxFailure;
    }

    public void setMaxFailure(Short maxFailure) {
        this.maxFailure = maxFailure;
    }

    public Short getFailureCountInterval() {
        return failureCountInterval;
    }

    public void setFailureCountInterval(Short failureCountInterval) {
        this.failureCountInterval = failureCountInterval;
    }

    public Boolean getMustChange() {
        return mustChange;
    }

    public void setMustChange(Boolean mustChange) {
        this.mustChange = mustChange;
    }

    public Boolean getAllowUserChange() {
        return allowUserChange;
    }

    public void setAllowUserChange(Boolean allowUserChange) {
        this.allowUserChange = allowUserChange;
    }

    public Boolean getSafeModify() {
        return safeModify;
    }

    public void setSafeModify(Boolean safeModify) {
        this.safeModify = safeModify;
    }
}
