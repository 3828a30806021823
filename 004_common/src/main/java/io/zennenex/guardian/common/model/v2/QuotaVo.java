/*
 * Describes a quota as the resource it applies to plus an open map of properties.
 * Assert.assertLegal requires the resource and its service name but puts no rule on the map.
 */
package io.zennenex.guardian.common.model.v2;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "QuotaVo", description = "Guardian quota view object, version 2")
public class QuotaVo {

    @ApiModelProperty(required = true, value = "resource the quota is set on")
    private ResourceVo resourceVo;

    /**
     * Keys and value types are not fixed here and values are plain Objects, so readers must cast.
     * The getter returns this same map, not a copy.
     */
    @ApiModelProperty(value = "quota properties")
    private Map<String, Object> properties;


    public ResourceVo getResourceVo() {
        return resourceVo;
    }

    public void setResourceVo(ResourceVo resourceVo) {
        this.resourceVo = resourceVo;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
