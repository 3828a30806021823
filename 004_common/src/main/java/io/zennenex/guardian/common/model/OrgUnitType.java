/*
 * Names the two kinds of organization unit used in ARBAC: one that groups users and one that
 * groups permissions.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "OrgUnitVo", description = "Guardian organization type used in ARBAC")
public enum  OrgUnitType {
    @ApiModelProperty("user organization")
    USER,
    @ApiModelProperty("permission organization")
    PERM
}
