/*
 * Lists the three kinds of principal, user, group and role, that PrincipalVo pairs with a name.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PrincipalType", description = "Guardian principal type")
public enum PrincipalType {

    @ApiModelProperty("Guardian user")
    USER,

    @ApiModelProperty("Guardian group")
    GROUP,

    @ApiModelProperty("Guardian role")
    ROLE;
}
