/*
 * Describes one permission as an action on a data source inside a component, plus heritable,
 * grantable and administrative flags. Equality comes in layers. equalsMain compares component and
 * action ignoring case, and compares the data source element by element in order. equals also
 * requires grantable and heritable to match, while equalsIngoreHeritable requires only grantable.
 * hashCode folds case on the same three main fields, so objects equal under any of these checks
 * hash alike.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@ApiModel(value = "PermissionVo", description = "Guardian permission view object")
public class PermissionVo {

    @ApiModelProperty(required = true, value = "component containing the permission. Must be specified in guardian-site.xml")
    private String component;

    /**
     * Ordered list of names; order counts for equality, so the same names in another order make a
     * different permission.
     */
    @ApiModelProperty(required = true, value = "data source under access control")
    private List<String> dataSource;

    @ApiModelProperty(required = true, value = "action")
    private String action;

    // only work for group
    @ApiModelProperty(required = false, value = "whether this permission is heritable. Only works for group principal")
    private boolean heritable;

    @ApiModelProperty(required = false, value = "whether this permission can be granted by user (current version 1.0)")
    private boolean grantable;

    @ApiModelProperty(required = false, value = "Whether this permission is Administrative Permission used to control operation permissions in Guardian")
    private boolean administrative;

    public PermissionVo() {
    }

    /**
     * administrative is not set here, so it keeps the Java default false.
     */
    public PermissionVo(String component, List<String> dataSource, String action) {
        this.component = component;
        this.dataSource = dataSource;
        this.action = action;
        this.heritable = false;
        this.grantable = false;
    }

    public PermissionVo(String component, String dataSource, String action) {
        this.component = component;
        // Wraps the name in an immutable one-element list; a null argument gives a list holding
        // one null, not a null list.
        this.dataSource = Collections.singletonList(dataSource);
        this.action = action;
        this.heritable = false;
        this.grantable = false;
    }

    public PermissionVo(String component, List<String> dataSource, String action, boolean heritable, boolean grantable, boolean administrative) {
        this.component = component;
        this.dataSource = dataSource;
        this.action = action;
        this.heritable = heritable;
        this.grantable = grantable;
        this.administrative = administrative;
    }

    public String getAction() {
        return action;
    }

    public String getComponent() {
        return component;
    }

    public List<String> getDataSource() {
        return dataSource;
    }

    public boolean isHeritable() {
        return heritable;
    }

    public void setHeritable(boolean heritable) {
        this.heritable = heritable;
    }

    public boolean isGrantable() {
        return grantable;
    }

    public void setGrantable(boolean grantable) {
        this.grantable = grantable;
    }

    public boolean getAdministrative() {
        return administrative;
    }

    public void setAdministrative(boolean administrative) {
        this.administrative = administrative;
    }

    /* instance to PermObjVo  */
    public PermObjVo permObjVo() {
        // Only component and data source carry over; action and the three flags are dropped.
        return new PermObjVo(this.component, this.dataSource);
    }

    @Override
    public String toString() {
        return "PermissionVo{" +
                "action='" + action + '\'' +
                ", dataSource=" + StringUtils.asString(dataSource) +
                ", component='" + component + '\'' +
                ", grantable='" + grantable + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object that) {
        // administrative takes no part in equality, so two permissions that differ only in that
        // flag are equal.
        if (!this.equalsMain(that)) {
            return false;
        } else {
            // The cast cannot fail, because equalsMain returns true only for the same object or
            // one of the same class.
            PermissionVo thatPerm = (PermissionVo) that;
            if (this.grantable != thatPerm.grantable) {
                return false;
            } else if (this.heritable != thatPerm.heritable) {
                return false;
            } else {
                return true;
            }
        }
    }

    public boolean equalsMain(Object that) {
        if (this == that) {
            return true;
        } else if (that != null && this.getClass() == that.getClass()) {
            PermissionVo thatPerm = (PermissionVo) that;
            // A null component matches only null; otherwise names compare ignoring case, e.g. "Db"
            // equals "DB".
            if (this.component != null ? !this.component.equalsIgnoreCase(thatPerm.component) : thatPerm.component != null) {
                return false;
            } else if (this.dataSource != null ? (thatPerm.dataSource == null || !Arrays.equals(this.dataSource.toArray(), thatPerm.dataSource.toArray())) : thatPerm.dataSource != null) {
                return false;
            } else {
                if (this.action != null ? !this.action.equalsIgnoreCase(thatPerm.action) : thatPerm.action != null) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folding case on component and action matches the equalsIgnoreCase checks. The list's own
        // hashCode agrees with the element-by-element Arrays.equals, so equal objects get equal
        // hashes.
        return Objects.hash(foldCase(this.component), this.dataSource, foldCase(this.action));
    }

    private static String foldCase(String s) {
        if (s == null) {
            return null;
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Upper-casing then lower-casing each char maps the forms equalsIgnoreCase treats as
            // equal to one char, e.g. "READ" and "Read" both become "read".
            chars[i] = Character.toLowerCase(Character.toUpperCase(chars[i]));
        }
        return new String(chars);
    }

    /**
     * Like equals, but heritable may differ; grantable must still match.
     */
    public boolean equalsIngoreHeritable(Object that) {
        if (!this.equalsMain(that)) {
            return false;
        } else {
            PermissionVo thatPerm = (PermissionVo) that;
            return this.grantable == thatPerm.grantable;
        }
    }

}
