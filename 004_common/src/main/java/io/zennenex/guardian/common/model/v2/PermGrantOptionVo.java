/*
 * Pairs a PermVo with a flag for whether its holder may grant that permission to others. It
 * defines no equality of its own.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PermGrantOptionVo", description = "A permission with its grant option")
public class PermGrantOptionVo {

    @ApiModelProperty(required = true, value = "permission")
    private PermVo permVo;

    /**
     * A primitive, so the no-arg constructor and a value never sent both give false.
     */
    @ApiModelProperty(value = "whether the holder may grant the permission to others")
    private boolean grantOption;

    public PermGrantOptionVo() {
    }

    /**
     * Stores both values as given; a null permVo is accepted.
     */
    public PermGrantOptionVo(PermVo permVo, boolean grantOption) {
        this.permVo = permVo;
        this.grantOption = grantOption;
    }

    public PermVo getPermVo() {
        return permVo;
    }

    public void setPermVo(PermVo permVo) {
        this.permVo = permVo;
    }

    public boolean isGrantOption() {
        return grantOption;
    }

    public void setGrantOption(boolean grantOption) {
        this.grantOption = grantOption;
    }
}
