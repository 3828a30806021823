/*
 * Looks up rubik resources arranged in a hierarchy of domain, project, dimension or cube model,
 * and cube. getRubikResources checks the rubik.service.id setting, turns the user's input into a
 * regular expression and dispatches on the requested type. Each helper rebuilds parent data-source
 * paths from the slash-separated full names of parents already chosen, then calls the inherited
 * getResourceList. A project lookup therefore needs domain names, dimension and cube model lookups
 * need project names, and cube lookups need cube model names.
 */
package io.zennenex.guardian.resource.studio.rubik;

import com.google.common.collect.Lists;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.resource.ResourceEntry;
import io.zennenex.guardian.resource.ResourceLookupContext;
import io.zennenex.guardian.resource.studio.StudioCommonResourceMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.directory.fortress.core.model.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RubikResourceMgr extends StudioCommonResourceMgr {

    private static final Logger LOG = LoggerFactory.getLogger(RubikResourceMgr.class);

    public RubikResourceMgr(Map<String, String> configs) {
        super(configs);
    }

    /**
     * Reports success without contacting anything.
     */
    public boolean connectionTest() { return true; }

    public List<ResourceEntry> getRubikResources(ResourceLookupContext context) throws GuardianException {
        String userInput = context.getUserInput();
        String resource = context.getResourceName();
        Map<String, List<String>> resourceMap = context.getResources();
        Session session = context.getSession();

        List<ResourceEntry> result = new ArrayList<>();

        // Without the rubik.service.id setting the lookup fails with error code 56002.
        if (configs == null || !configs.containsKey("rubik.service.id")) {
            LOG.error("Cannot determine workflow service id");
            throw new GuardianException(56002);
        }
        String component = configs.get("rubik.service.id");
        List<String> domainList = null;
        List<String> projectList = null;
        List<String> cubeModelList = null;
        if (StringUtils.isNotEmpty(resource)) {
            // Parent selections are read under the exact upper-case keys DOMAIN, PROJECT and
            // CUBE_MODEL. A missing key leaves that list null, and the matching helper then
            // searches nothing.
            if (resourceMap != null && !resourceMap.isEmpty()) {
                domainList = resourceMap.get("DOMAIN");
                projectList = resourceMap.get("PROJECT");
                cubeModelList = resourceMap.get("CUBE_MODEL");
            }

            String nameMatching;
            // Uses the same prefix rule as the pilot lookup: empty input becomes .*, and abc or
            // abc* both become abc.*.
            if (StringUtils.isEmpty(userInput)) {
                nameMatching = "*";
            } else if (userInput.endsWith("*")) {
                nameMatching = userInput;
            } else {
                nameMatching = userInput + "*";
            }
            nameMatching = nameMatching.replaceAll("\\*", ".\\*");
            // A resource name outside these five types falls through and yields the empty result.
            switch (resource.toUpperCase()) {
                case "DOMAIN":
                    return getDomainList(session, component, nameMatching);
                case "PROJECT":
                    return getProjectList(session, component, domainList, nameMatching);
                case "DIMENSION":
                    return getDimensionList(session, component, projectList, nameMatching);
                case "CUBE_MODEL":
                    return getCubeModelList(session, component, projectList, nameMatching);
                case "CUBE":
                    return getCubeList(session, component, cubeModelList, nameMatching);
            }
        }

        return result;
    }

    private List<ResourceEntry> getDomainList(Session session, String component, String domainNameMatching) throws GuardianException {
        // Domains need no parent, so only the fixed path RUBIK, DOMAIN is searched.
        List<List<String>> dataSources = Collections.singletonList(Arrays.asList("RUBIK", "DOMAIN"));

        return getResourceList(session, component, dataSources, domainNameMatching, ResourceEntry.Type.DOMAIN);
    }

    private List<ResourceEntry> getProjectList(Session session, String component, List<String> domainList, String projectNameMatching) throws GuardianException {
        List<List<String>> dataSources = Lists.newArrayList();
        if (domainList != null && !domainList.isEmpty()) {
            for (String domain : domainList) {
                // A domain full name such as DOMAIN/sales splits into two parts, and the second
                // part, sales, is placed between DOMAIN and PROJECT. Names with any other part
                // count are skipped.
                String[] dataSource = domain.split("/");
                if (dataSource.length == 2) {
                    dataSources.add(Arrays.asList("RUBIK", "DOMAIN", dataSource[1], "PROJECT"));
                }
            }
        }

        // If no domain produced a path, getResourceList returns an empty list without a search.
        return getResourceList(session, component, dataSources, projectNameMatching, ResourceEntry.Type.PROJECT);
    }

    private List<ResourceEntry> getDimensionList(Session session, String component, List<String> projectList, String dimensionNameMatching) throws GuardianException {
        List<List<String>> dataSources = Lists.newArrayList();
        if (projectList != null && !projectList.isEmpty()) {
            for (String project : projectList) {
                String[] datasource = project.split("/");
                // A project full name such as DOMAIN/sales/PROJECT/p1 has four parts, giving the
                // path RUBIK, DOMAIN, sales, PROJECT, p1, DIMENSION.
                if (datasource.length == 4) {
                    dataSources.add(Arrays.asList("RUBIK", "DOMAIN", datasource[1], "PROJECT", datasource[3], "DIMENSION"));
                }
            }
        }

        return getResourceList(session, component, dataSources, dimensionNameMatching, ResourceEntry.Type.DIMENSION);
    }

    private List<ResourceEntry> getCubeModelList(Session session, String component, List<String> projectList, String cubeModelNameMatching) throws GuardianException {
        List<List<String>> dataSources = Lists.newArrayList();
        if (projectList != null && !projectList.isEmpty()) {
            for (String project : projectList) {
                String[] datasource = project.split("/");
                // Uses the same four-part project name as the dimension lookup, but ends the path
                // with CUBE_MODEL instead.
                if (datasource.length == 4) {
                    dataSources.add(Arrays.asList("RUBIK", "DOMAIN", datasource[1], "PROJECT", datasource[3], "CUBE_MODEL"));
                }
            }
        }

        return getResourceList(session, component, dataSources, cubeModelNameMatching, ResourceEntry.Type.CUBE_MODEL);
    }

    private List<ResourceEntry> getCubeList(Session session, String component, List<String> cubeModelList, String cubeNameMatching) throws GuardianException {
        List<List<String>> dataSources = Lists.newArrayList();
        if (cubeModelList != null && !cubeModelList.isEmpty()) {
            for (String cubeModel : cubeModelList) {
                String[] datasource = cubeModel.split("/");
                // A cube model name such as DOMAIN/sales/PROJECT/p1/CUBE_MODEL/m1 must have six
                // parts. It yields RUBIK, DOMAIN, sales, PROJECT, p1, CUBE_MODEL, m1, CUBE.
                if (datasource.length == 6) {
                    dataSources.add(Arrays.asList("RUBIK", "DOMAIN", datasource[1], "PROJECT", datasource[3], "CUBE_MODEL", datasource[5], "CUBE"));
                }
            }
        }

        return getResourceList(session, component, dataSources, cubeNameMatching, ResourceEntry.Type.CUBE);
    }

}
