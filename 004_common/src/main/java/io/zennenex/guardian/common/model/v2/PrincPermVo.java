/*
 * Ties a permission and its grant option, both held by the PermGrantOptionVo superclass, to the
 * principal that holds them. The two static princPerm factories differ only in whether the caller
 * gives the grant option or it defaults to false.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.model.PrincipalVo;

@ApiModel(value = "PrincPermVo", description = "A permission with its grant option, held by a principal")
public class PrincPermVo extends PermGrantOptionVo {

    @ApiModelProperty(required = true, value = "principal holding the permission")
    private PrincipalVo princ;

    public PrincPermVo() {
    }

    /**
     * The permission and grant option go to the superclass constructor, which must run first. Only
     * the principal is stored in this class.
     */
    public PrincPermVo(PrincipalVo princ, PermVo permVo, boolean grantOption) {
        super(permVo, grantOption);
        this.princ = princ;
    }

    public static PrincPermVo princPerm(PrincipalVo princ, PermVo permVo, boolean grantOption) {
        return new PrincPermVo(princ, permVo, grantOption);
    }

    /**
     * Without grant option.
     */
    public static PrincPermVo princPerm(PrincipalVo princ, PermVo permVo) {
        return new PrincPermVo(princ, permVo, false);
    }

    public PrincipalVo getPrinc() {
        return princ;
    }

    public void setPrinc(PrincipalVo princ) {
        this.princ = princ;
    }

    @Override
    public String toString() {
        // Reads the inherited permission and grant option through the superclass getters, next to
        // this class's own principal.
        return "PrincPermVo{" +
                "princ=" + princ +
                ", permVo=" + getPermVo() +
                ", grantOption=" + isGrantOption() +
                '}';
    }
}
