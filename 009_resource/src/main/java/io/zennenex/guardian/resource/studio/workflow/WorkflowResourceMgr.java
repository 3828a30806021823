/*
 * Answers workflow-studio lookups for domains, workspaces and workflows by building data-source
 * paths and a name pattern, then handing them to the inherited getResourceList.
 * getWorkflowResources reads the user input, resource kind, selected resources and session from
 * the context, then picks one of three private builders by kind. Each level is scoped by the level
 * above: workspaces by the selected domains, and workflows by the selected "domain/workspace"
 * pairs. The configs map inherited from StudioCommonResourceMgr must hold workflow.service.id,
 * which is passed on as the component.
 */
package io.zennenex.guardian.resource.studio.workflow;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;
import io.zennenex.guardian.resource.studio.StudioCommonResourceMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowResourceMgr extends StudioCommonResourceMgr {

    private static final Logger LOG = LoggerFactory.getLogger(WorkflowResourceMgr.class);


    public WorkflowResourceMgr(Map<String, String> configs) {
        super(configs);
    }

    /**
     * Returns an empty list when the resource name is empty or is not domain, workspace or
     * workflow in any letter case. Throws error 56002 when configs is null or lacks
     * workflow.service.id, even if no lookup would follow.
     */
    public List<ResourceEntry> getWorkflowResources(ResourceLookupContext context) throws GuardianException {
        String userInput = context.getUserInput();
        String resource = context.getResourceName();
        Map<String, List<String>> resourceMap = context.getResources();
        Session session = context.getSession();

        List<ResourceEntry> result = new ArrayList<>();

        if (configs != null && configs.containsKey("workflow.service.id")) {
            String component = configs.get("workflow.service.id");
            List<String> domainList = null;
            List<String> workspaceList = null;

            if (StringUtils.isNotEmpty(resource)) {
                // Selected parents are read only from a non-empty map; a missing key leaves the
                // list null, and the builders treat that as no parent.
                if (resourceMap != null && !resourceMap.isEmpty()) {
                    domainList = resourceMap.get("domain");
                    workspaceList = resourceMap.get("workspace");
                }

                // Turns user input into a prefix pattern: empty input matches everything, and a
                // trailing star is added if it is missing. Example: "ab" becomes "ab*" here and
                // then "ab.*" on the next line; "a*b" becomes "a*b*" and then "a.*b.*".
                String nameMatching = StringUtils.isEmpty(userInput) ? "*" : (userInput.endsWith("*") ? userInput : userInput + "*");
                nameMatching = nameMatching.replaceAll("\\*", ".\\*");
                switch (resource.toLowerCase()) {
                    case "domain":
                        return getDomainList(session, component, nameMatching);
                    case "workspace":
                        return getWorkspaceList(session, component, domainList, nameMatching);
                    case "workflow":
                        return getWorkflowList(session, component, workspaceList, nameMatching);
                    default:
                        break;
                }
            }
        } else {
            LOG.error("Cannot determine workflow service id");
            throw new GuardianException(56002);
        }
        return result;
    }

    private List<ResourceEntry> getDomainList(Session session, String component, String domainNameMatching)
            throws GuardianException {
        // Domains sit directly under the single WORKFLOW root, so one data source with one segment
        // is enough.
        List<List<String>> dataSources = Collections.singletonList(Collections.singletonList("WORKFLOW"));

        return getResourceList(session, component, dataSources, domainNameMatching, ResourceEntry.Type.DOMAIN);
    }

    private List<ResourceEntry> getWorkspaceList(Session session, String component, List<String> domainList,
                                                 String workspaceNameMatching) throws GuardianException {
        List<List<String>> dataSources = Lists.newArrayList();

        // With no selected domain the data-source list stays empty and is still passed to
        // getResourceList.
        if (domainList != null && !domainList.isEmpty()) {
            for (String domain: domainList) {
                dataSources.add(Arrays.asList("WORKFLOW", domain));
            }
        }

        return getResourceList(session, component, dataSources, workspaceNameMatching, ResourceEntry.Type.WORKSPACE);
    }

    private List<ResourceEntry> getWorkflowList(Session session, String component, List<String> workspaceList,
                                                String workflowNameMatching) throws GuardianException {
        List<List<String>> dataSources = Lists.newArrayList();

        if (workspaceList != null && !workspaceList.isEmpty()) {
            for (String workspace: workspaceList) {
                // Each workspace entry is expected as "domain/workspace". Entries that do not
                // split into exactly two parts, such as "d1" or "d1/w1/x", are dropped. Example:
                // "d1/w1" gives [WORKFLOW, d1, w1].
                String[] datasource = workspace.split("/");
                if (datasource.length == 2) {
                    dataSources.add(Arrays.asList("WORKFLOW", datasource[0], datasource[1]));
                }
            }
        }

        return getResourceList(session, component, dataSources, workflowNameMatching, ResourceEntry.Type.WORKFLOW);
    }
}
