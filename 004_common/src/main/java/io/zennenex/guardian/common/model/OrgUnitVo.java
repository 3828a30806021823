/*
 * Carries one organization unit as plain fields behind getters and setters: its type, its name, an
 * optional description, and the names of its parent and child units. The constructors set only
 * type, name and description. Parents and children stay null until a setter fills them. The API
 * model marks those two read-only, so they are meant to be reported back rather than supplied by a
 * caller.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Set;

@ApiModel(value = "OrgUnitVo", description = "Guardian organization view object. Used to control permissions and users in ARBAC model")
public class OrgUnitVo {
    @ApiModelProperty(required = true,value = "organization type")
    private OrgUnitType orgUnitType;
    @ApiModelProperty(required = true,value = "organization name")
    private String name;
    @ApiModelProperty(required = false,value = "organization description")
    private String description;
    /**
     * Parent and child units are held as name strings, so each name appears at most once per set.
     */
    @ApiModelProperty(readOnly = true,value = "parent org")
    private Set<String> parents;
    @ApiModelProperty(readOnly = true,value = "child org")
    private Set<String> children;

    public OrgUnitVo(OrgUnitType orgUnitType, String name){
        this.orgUnitType = orgUnitType;
        this.name = name;
    }

    public OrgUnitVo(OrgUnitType orgUnitType, String name,String description){
        this.orgUnitType = orgUnitType;
        this.name = name;
        this.description = description;
    }

    /**
     * Leaves every field null, including the type and name the API marks required.
     */
    public OrgUnitVo(){}

    public OrgUnitType getOrgUnitType() {
        return orgUnitType;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Set<String> getParents() {
        return parents;
    }

    public Set<String> getChildren() {
        return children;
    }

    public void setOrgUnitType(OrgUnitType orgUnitType) {
        this.orgUnitType = orgUnitType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setParents(Set<String> parents) {
        this.parents = parents;
    }

    public void setChildren(Set<String> children) {
        this.children = children;
    }
}
