/*
 * Two-valued status for an access token, active or inactive, with Swagger annotations describing
 * each value for generated API documentation.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "AccessTokenStatus",
          description = "Access token status")
public enum AccessTokenStatus {

  /**
   * active
   */
  @ApiModelProperty(value = "Access token is active")
  ACTIVE,

  /**
   * inactive
   */
  @ApiModelProperty(value = "Access token is inactive")
  INACTIVE;
}
