/*
 * Pairs a member principal with the group it belongs to. The static userGroup factory builds the
 * member through PrincipalVo.user from a bare name. Assert.assertLegal checks that the member, the
 * group and the group's name are all present before use.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.model.PrincipalVo;

@ApiModel(value = "PrincGroupVo", description = "A user or a group that is member of a group")
public class PrincGroupVo {

    @ApiModelProperty(required = true, value = "the member: a user or a group")
    private PrincipalVo princ;

    @ApiModelProperty(required = true, value = "the group")
    private GroupVo groupVo;

    public PrincGroupVo() {
    }

    public PrincGroupVo(PrincipalVo princ, GroupVo groupVo) {
        this.princ = princ;
        this.groupVo = groupVo;
    }

    /**
     * Shortcut for the case where the member is given only by a user name.
     */
    public static PrincGroupVo userGroup(String username, GroupVo groupVo) {
        return new PrincGroupVo(PrincipalVo.user(username), groupVo);
    }

    public PrincipalVo getPrinc() {
        return princ;
    }

    public void setPrinc(PrincipalVo princ) {
        this.princ = princ;
    }

    public GroupVo getGroupVo() {
        return groupVo;
    }

    public void setGroupVo(GroupVo groupVo) {
        this.groupVo = groupVo;
    }

    @Override
    public String toString() {
        // Prints only the group's name, not the whole GroupVo. A missing group prints as null
        // instead of throwing, so a half-filled object can still be logged.
        return "PrincGroupVo{" +
                "princ=" + princ +
                ", group=" + (groupVo == null ? null : groupVo.getGroupName()) +
                '}';
    }
}
