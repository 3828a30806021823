/*
 * Wraps one action string and compares instances by that string alone. PermVo's equality relies on
 * this comparison.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(value = "PermActionVo", description = "Action of a permission")
public class PermActionVo {

    @ApiModelProperty(required = true, value = "action")
    private String action;

    public PermActionVo() {
    }

    public PermActionVo(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Two instances that both hold a null action are equal.
        return Objects.equals(action, ((PermActionVo) o).action);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null action, which keeps it consistent with the null case
        // in equals.
        return Objects.hashCode(action);
    }

    @Override
    public String toString() {
        return "PermActionVo{" +
                "action='" + action + '\'' +
                '}';
    }
}
