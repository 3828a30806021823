/*
 * Holds the global password policy settings of an ApacheDS server as a bean whose sixteen fields
 * are all wrapper types, so any of them can be null to mean the value was not given. Values come
 * in through the constructors or setters and go out through the getters, and nothing here checks
 * their ranges. equals and hashCode both take all sixteen fields into account, so two objects with
 * the same settings compare equal and hash alike. That lets them be used in hash sets or as map
 * keys, as long as they are not changed while stored.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PwPolicyVo", description = "ApacheDs global password policy view object")
public class PwPolicyVo {

  @ApiModelProperty(value = "The number of seconds that must elapse between modifications to the password.")
  private Integer pwdMinAge;

  /**
   * Declared Long, unlike the Integer pwdMinAge, so it can hold second counts above
   * Integer.MAX_VALUE (2147483647).
   */
  @ApiModelProperty(value = "The number of seconds after which a modified password will expire")
  private Long pwdMaxAge;

  @ApiModelProperty(value = "The number of passwords we keep in the password history")
  private Short pwdInHistory;

  /**
   * Nothing in this class limits the value to 0, 1 or 2; any Short passed in is stored as given.
   */
  @ApiModelProperty(value = "The kind of quality we want for the password (0, 1, or 2)")
  private Short pwdCheckQuality;

  @ApiModelProperty(value = "The minimum length of the password")
  private Short pwdMinLength;

  @ApiModelProperty(value = "The maximum number of seconds before a password is due to expire that expiration "
      + "warning messages will be returned to an authenticating user")
  private Long pwdExpireWarning;

  @ApiModelProperty(value = "The number of times an expired password can be used to authenticate.")
  private Short pwdGraceLoginLimit;

  @ApiModelProperty(value = "Whether of not the password should be locked or not on failures")
  private Boolean pwdLockout;

  @ApiModelProperty(value = "The delay in seconds we wait before allowing a new attempt when the password hs "
      + "been locked")
  private Integer pwdLockoutDuration;

  @ApiModelProperty(value = "The maximum number of failure we accept before locking the password")
  private Short pwdMaxFailure;

  /**
   * Declared Short, so the largest interval it can hold is 32767 seconds, while pwdLockoutDuration
   * is an Integer.
   */
  @ApiModelProperty(value = "The number of seconds after which the password failures are purged from the failure "
      + "counter")
  private Short pwdFailureCountInterval;

  @ApiModelProperty(value = "Whether or not password must be changed after being reset by admin")
  private Boolean pwdMustChange;

  @ApiModelProperty(value = "Whether or not the user can change its password")
  private Boolean pwdAllowUserChange;

  @ApiModelProperty(value = "Whether or not the existing password must be sent along with the new password when being changed")
  private Boolean pwdSafeModify;

  /**
   * Not a parameter of the fourteen-argument constructor; it can only be filled through
   * setPwdInHistoryDuration.
   */
  @ApiModelProperty(value = "The number of seconds a password stays in the password history")
  private Integer pwdInHistoryDuration;

  /**
   * Also left out of the fourteen-argument constructor; it can only be filled through
   * setPwdMinClasses.
   */
  @ApiModelProperty(value = "The minimum number of character classes (lower case, upper case, digits, others) "
      + "a password must contain")
  private Short pwdMinClasses;

  /**
   * Leaves every field null, which is the state a deserializer starts from before it calls the
   * setters.
   */
  public PwPolicyVo() {
    super();
  }

  /**
   * Sets fourteen fields; pwdInHistoryDuration and pwdMinClasses stay null. An object built here
   * therefore equals another only if that one also has null in those two fields.
   */
  public PwPolicyVo(Integer pwdMinAge, Long pwdMaxAge, Short pwdInHistory, Short pwdCheckQuality, Short pwdMinLength,
      Long pwdExpireWarning, Short pwdGraceLoginLimit, Boolean pwdLockout, Integer pwdLockoutDuration,
      Short pwdMaxFailure, Short pwdFailureCountInterval, Boolean pwdMustChange, Boolean pwdAllowUserChange,
      Boolean pwdSafeModify) {
    super();
    this.pwdMinAge = pwdMinAge;
    this.pwdMaxAge = pwdMaxAge;
    this.pwdInHistory = pwdInHistory;
    this.pwdCheckQuality = pwdCheckQuality;
    this.pwdMinLength = pwdMinLength;
    this.pwdExpireWarning = pwdExpireWarning;
    this.pwdGraceLoginLimit = pwdGraceLoginLimit;
    this.pwdLockout = pwdLockout;
    this.pwdLockoutDuration = pwdLockoutDuration;
    this.pwdMaxFailure = pwdMaxFailure;
    this.pwdFailureCountInterval = pwdFailureCountInterval;
    this.pwdMustChange = pwdMustChange;
    this.pwdAllowUserChange = pwdAllowUserChange;
    this.pwdSafeModify = pwdSafeModify;
  }

  public Integer getPwdMinAge() {
    return pwdMinAge;
  }

  public void setPwdMinAge(Integer pwdMinAge) {
    this.pwdMinAge = pwdMinAge;
  }

  public Long getPwdMaxAge() {
    return pwdMaxAge;
  }

  public void setPwdMaxAge(Long pwdMaxAge) {
    this.pwdMaxAge = pwdMaxAge;
  }

  public Short getPwdInHistory() {
    return pwdInHistory;
  }

  public void setPwdInHistory(Short pwdInHistory) {
    this.pwdInHistory = pwdInHistory;
  }

  public Short getPwdCheckQuality() {
    return pwdCheckQuality;
  }

  public void setPwdCheckQuality(Short pwdCheckQuality) {
    this.pwdCheckQuality = pwdCheckQuality;
  }

  public Short getPwdMinLength() {
    return pwdMinLength;
  }

  public void setPwdMinLength(Short pwdMinLength) {
    this.pwdMinLength = pwdMinLength;
  }

  public Long getPwdExpireWarning() {
    return pwdExpireWarning;
  }

  public void setPwdExpireWarning(Long pwdExpireWarning) {
    this.pwdExpireWarning = pwdExpireWarning;
  }

  public Short getPwdGraceLoginLimit() {
    return pwdGraceLoginLimit;
  }

  public void setPwdGraceLoginLimit(Short pwdGraceLoginLimit) {
    this.pwdGraceLoginLimit = pwdGraceLoginLimit;
  }

  public Boolean getPwdLockout() {
    return pwdLockout;
  }

  public void setPwdLockout(Boolean pwdLockout) {
    this.pwdLockout = pwdLockout;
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

  public Boolean getPwdMustChange() {
    return pwdMustChange;
  }

  public void setPwdMustChange(Boolean pwdMustChange) {
    this.pwdMustChange = pwdMustChange;
  }

  public Boolean getPwdAllowUserChange() {
    return pwdAllowUserChange;
  }

  public void setPwdAllowUserChange(Boolean pwdAllowUserChange) {
    this.pwdAllowUserChange = pwdAllowUserChange;
  }

  public Boolean getPwdSafeModify() {
    return pwdSafeModify;
  }

  /**
   * Writes the same pwdSafeModify field as setPwdSafeModify. Tools that pair setters with
   * properties by name treat this one as a separate property called pwdMSafeModify.
   */
  public void setPwdMSafeModify(Boolean pwdSafeModify) {
    this.pwdSafeModify = pwdSafeModify;
  }

  public void setPwdSafeModify(Boolean pwdSafeModify) {
    this.pwdSafeModify = pwdSafeModify;
  }

  public Integer getPwdInHistoryDuration() {
    return pwdInHistoryDuration;
  }

  public void setPwdInHistoryDuration(Integer pwdInHistoryDuration) {
    this.pwdInHistoryDuration = pwdInHistoryDuration;
  }

  public Short getPwdMinClasses() {
    return pwdMinClasses;
  }

  public void setPwdMinClasses(Short pwdMinClasses) {
    this.pwdMinClasses = pwdMinClasses;
  }

  /**
   * Puts each field on its own line as "name = value", printing "null" for unset fields, and
   * closes the brace directly after the last value with no newline.
   */
  @Override
  public String toString() {
    return "PwPolicyVo{" + "\n" + "pwdMinAge = " + pwdMinAge + "\n" + "pwdMaxAge = " + pwdMaxAge + "\n"
        + "pwdInHistory = " + pwdInHistory + "\n" + "pwdCheckQuality = " + pwdCheckQuality + "\n" + "pwdMinLength = "
        + pwdMinLength + "\n" + "pwdExpireWarning = " + pwdExpireWarning + "\n" + "pwdGraceLoginLimit = "
        + pwdGraceLoginLimit + "\n" + "pwdLockout = " + pwdLockout + "\n" + "pwdLockoutDuration = "
        + pwdLockoutDuration + "\n" + "pwdMaxFailure = " + pwdMaxFailure + "\n" + "pwdFailureCountInterval = "
        + pwdFailureCountInterval + "\n" + "pwdMustChange = " + pwdMustChange + "\n" + "pwdAllowUserChange = "
        + pwdAllowUserChange + "\n" + "pwdSafeModify = " + pwdSafeModify + "\n" + "pwdInHistoryDuration = "
        + pwdInHistoryDuration + "\n" + "pwdMinClasses = " + pwdMinClasses + "}";
  }

  /**
   * Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
   * PwPolicyVo, even with identical field values.
   */
  @Override
  public boolean equals(Object obj) {
    if(this == obj) {
      return true;
    }
    if(obj == null) {
      return false;
    }
    if(getClass() != obj.getClass()) {
      return false;
    }
    PwPolicyVo other = (PwPolicyVo) obj;
    // Each field pair matches when both are null or when the wrapper's equals agrees, so null is
    // never passed to equals. One differing field makes the whole chain false, and the && stops
    // evaluating at that point.
    return (pwdMinAge == null ? (other.pwdMinAge == null) : pwdMinAge.equals(other.pwdMinAge))
        && (pwdMaxAge == null ? (other.pwdMaxAge == null) : pwdMaxAge.equals(other.pwdMaxAge))
        && (pwdInHistory == null ? (other.pwdInHistory == null) : pwdInHistory.equals(other.pwdInHistory))
        && (pwdCheckQuality == null ? (other.pwdCheckQuality == null)
        : pwdCheckQuality.equals(other.pwdCheckQuality))
        && (pwdMinLength == null ? (other.pwdMinLength == null) : pwdMinLength.equals(other.pwdMinLength))
        && (pwdExpireWarning == null ? (other.pwdExpireWarning == null)
        : pwdExpireWarning.equals(other.pwdExpireWarning))
        && (pwdGraceLoginLimit == null ? (other.pwdGraceLoginLimit == null)
        : pwdGraceLoginLimit.equals(other.pwdGraceLoginLimit))
        && (pwdLockout == null ? (other.pwdLockout == null) : pwdLockout.equals(other.pwdLockout))
        && (pwdLockoutDuration == null ? (other.pwdLockoutDuration == null) : pwdLockoutDuration
        .equals(other.pwdLockoutDuration))
        && (pwdMaxFailure == null ? (other.pwdMaxFailure == null) : pwdMaxFailure.equals(other.pwdMaxFailure))
        && (pwdFailureCountInterval == null ? (other.pwdFailureCountInterval == null)
        : pwdFailureCountInterval.equals(other.pwdFailureCountInterval))
        && (pwdMustChange == null ? (other.pwdMustChange == null) : pwdMustChange.equals(other.pwdMustChange))
        && (pwdAllowUserChange == null ? (other.pwdAllowUserChange == null)
        : pwdAllowUserChange.equals(other.pwdAllowUserChange))
        && (pwdSafeModify == null ? (other.pwdSafeModify == null) : pwdSafeModify.equals(other.pwdSafeModify))
        && (pwdInHistoryDuration == null ? (other.pwdInHistoryDuration == null)
        : pwdInHistoryDuration.equals(other.pwdInHistoryDuration))
        && (pwdMinClasses == null ? (other.pwdMinClasses == null) : pwdMinClasses.equals(other.pwdMinClasses));
  }

  /**
   * Combines the same sixteen fields that equals compares, so equal objects always get equal
   * hashes; null fields add 0. For example, if only pwdAllowUserChange is TRUE, Boolean.TRUE
   * hashes to 1231, the last step multiplies by 31 to get 38161, and adding 0 for a null
   * pwdSafeModify leaves 38161. With every field null the result is 0.
   */
  @Override
  public int hashCode() {
    // Starts from the two fields the fourteen-argument constructor skips, then folds in the rest
    // in declaration order. The order changes the resulting number but not whether equal objects
    // match, and int overflow simply wraps around.
    int result = pwdInHistoryDuration != null ? pwdInHistoryDuration.hashCode() : 0;
    result = 31 * result + (pwdMinClasses != null ? pwdMinClasses.hashCode() : 0);
    result = 31 * result + (pwdMinAge != null ? pwdMinAge.hashCode() : 0);
    result = 31 * result + (pwdMaxAge != null ? pwdMaxAge.hashCode() : 0);
    result = 31 * result + (pwdInHistory != null ? pwdInHistory.hashCode() : 0);
    result = 31 * result + (pwdCheckQuality != null ? pwdCheckQuality.hashCode() : 0);
    result = 31 * result + (pwdMinLength != null ? pwdMinLength.hashCode() : 0);
    result = 31 * result + (pwdExpireWarning != null ? pwdExpireWarning.hashCode() : 0);
    result = 31 * result + (pwdGraceLoginLimit != null ? pwdGraceLoginLimit.hashCode() : 0);
    result = 31 * result + (pwdLockout != null ? pwdLockout.hashCode() : 0);
    result = 31 * result + (pwdLockoutDuration != null ? pwdLockoutDuration.hashCode() : 0);
    result = 31 * result + (pwdMaxFailure != null ? pwdMaxFailure.hashCode() : 0);
    result = 31 * result + (pwdFailureCountInterval != null ? pwdFailureCountInterval.hashCode() : 0);
    result = 31 * result + (pwdMustChange != null ? pwdMustChange.hashCode() : 0);
    result = 31 * result + (pwdAllowUserChange != null ? pwdAllowUserChange.hashCode() : 0);
    result = 31 * result + (pwdSafeModify != null ? pwdSafeModify.hashCode() : 0);
    return result;
  }



}
