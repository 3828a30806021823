/*
 * Looks up studio resources of one named type for the pilot service. It checks for the
 * pilot.service.id setting, builds a single parent data-source path and a regular expression from
 * the user's input, and passes them to the inherited getResourceList.
 */
package io.zennenex.guardian.resource.studio.pilot;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;
import io.zennenex.guardian.resource.studio.StudioCommonResourceMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PilotResourceMgr extends StudioCommonResourceMgr {

    private static final Logger LOG = LoggerFactory.getLogger(PilotResourceMgr.class);

    public PilotResourceMgr(Map<String, String> configs) {
        super(configs);
    }

    public List<ResourceEntry> getPilotResources(ResourceLookupContext context) throws GuardianException {
        String userInput = context.getUserInput();
        String resource = context.getResourceName();
        Map<String, List<String>> resourceMap = context.getResources();
        Session session = context.getSession();

        List<ResourceEntry> result = new ArrayList<>();

        // If the configuration or its pilot.service.id key is missing, the lookup fails with error
        // code 56002 instead of searching with no component.
        if (configs == null || !configs.containsKey("pilot.service.id")) {
            LOG.error("Cannot determine pilot service id");
            throw new GuardianException(56002);
        }
        String component = configs.get("pilot.service.id");
        if (StringUtils.isNotEmpty(resource)) {
            // The parent path starts with the upper-cased resource name and continues with
            // whatever the resources map holds under the lower-cased name. For dataset with no map
            // entry, the path is just DATASET.
            List<String> parentDs = new ArrayList<>();
            parentDs.add(resource.toUpperCase());
            if (resourceMap != null && !resourceMap.isEmpty() && resourceMap.get(resource.toLowerCase()) != null) {
                parentDs.addAll(resourceMap.get(resource.toLowerCase()));
            }
            String nameMatching;
            // Input becomes a prefix pattern. Empty input gives .*, sal becomes sal* and then
            // sal.*, and sal* stays sal* before the same rewrite to sal.*.
            if (StringUtils.isEmpty(userInput)) {
                nameMatching = "*";
            } else if (userInput.endsWith("*")) {
                nameMatching = userInput;
            } else {
                nameMatching = userInput + "*";
            }
            nameMatching = nameMatching.replaceAll("\\*", ".\\*");
            // Enum.valueOf throws IllegalArgumentException when the upper-cased name is not a
            // ResourceEntry.Type constant.
            ResourceEntry.Type type = ResourceEntry.Type.valueOf(resource.toUpperCase());
            return getResourceList(session, component, Collections.singletonList(parentDs), nameMatching, type);
        }

        // Reached only when no resource name is given, and returns an empty list.
        return result;
    }

}
