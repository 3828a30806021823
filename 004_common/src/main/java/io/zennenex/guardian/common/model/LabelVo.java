/*
 * Names a label for the API, with an optional description. The name is the only required field.
 */
package io.zennenex.guardian.common.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "LabelVo", description = "Guardian label view object")
public class LabelVo {

    @ApiModelProperty(required = true, value = "label name")
    private String name;

    @ApiModelProperty(value = "description")
    private String description;

    public LabelVo() {
    }

    /**
     * Leaves the description null.
     */
    public LabelVo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
