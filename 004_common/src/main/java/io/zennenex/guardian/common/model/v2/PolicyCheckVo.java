/*
 * Bundles a username, a ResourceVo, an action name and an EnvContextVo into one mutable bean for a
 * policy check. Every field can be set through the four-argument constructor or individually
 * through the setters.
 */
package io.zennenex.guardian.common.model.v2;

public class PolicyCheckVo {

    /**
     * The fields are package-private, so code in the same package can read them without the
     * getters.
     */
    String username;
    ResourceVo resourceVo;
    String action;
    EnvContextVo contextVo;

    /**
     * Leaves all four fields null until the setters fill them.
     */
    public PolicyCheckVo() {
    }

    /**
     * Stores the ResourceVo and EnvContextVo by reference, so later changes to those objects are
     * visible through this check.
     */
    public PolicyCheckVo(String username, ResourceVo resourceVo, String action, EnvContextVo contextVo) {
        this.username = username;
        this.resourceVo = resourceVo;
        this.action = action;
        this.contextVo = contextVo;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public EnvContextVo getContextVo() {
        return contextVo;
    }

    public void setContextVo(EnvContextVo contextVo) {
        this.contextVo = contextVo;
    }

    public ResourceVo getResourceVo() {
        return resourceVo;
    }

    public void setResourceVo(ResourceVo resourceVo) {
        this.resourceVo = resourceVo;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
