package io.zennenex.guardian.resource;

import java.util.List;
import java.util.Map;

import org.apache.directory.fortress.core.model.Session;

/**
 * What a resource lookup asks for: the resource type (resourceName), the text typed so far
 * (userInput), the resources already chosen by type (resources), and who asks (user, session).
 * The server fills it by property name from a ResourceLookupVo.
 */
public class ResourceLookupContext {

    private String userInput;
    private String resourceName;
    private Map<String, List<String>> resources;
    private String user;
    private Session session;

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public Map<String, List<String>> getResources() {
        return resources;
    }

    public void setResources(Map<String, List<String>> resources) {
        this.resources = resources;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    @Override
    public String toString() {
        return "ResourceLookupContext{userInput='" + userInput + "', resourceName='" + resourceName
                + "', resources=" + resources + ", user='" + user + "'}";
    }
}
