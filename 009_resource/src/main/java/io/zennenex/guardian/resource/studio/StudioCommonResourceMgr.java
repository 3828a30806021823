/*
 * Holds the lookup logic shared by studio resource managers. getResourceList runs one ONELEVEL
 * permission-object search per parent data-source path through the PermManager singleton.
 * filterAndConvert then turns each returned object into a ResourceEntry when the last element of
 * its data source matches a regular expression. Subclasses build the parent paths and the pattern,
 * then call getResourceList.
 */
package io.zennenex.guardian.resource.studio;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.PermObjVo;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.resource.ResourceEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.fortress.core.impl.params.PermFilterParams;
import org.apache.directory.fortress.core.model.Session;

public class StudioCommonResourceMgr {

    /**
     * Configuration handed in by the owning service; the subclasses read their component id from
     * it.
     */
    protected Map<String, String> configs;
    protected PermManager permManager;

    public StudioCommonResourceMgr(Map<String, String> configs) {
        this.configs = configs;
        this.permManager = PermManager.getInstance();
    }

    /**
     * Results for all parent paths are concatenated in filter-list order, with no de-duplication.
     * A null or empty filter list returns an empty list without any search.
     */
    protected List<ResourceEntry> getResourceList(Session session, String component, List<List<String>> filterList, String nameMatching, ResourceEntry.Type type) throws GuardianException {
        List<ResourceEntry> result = new ArrayList<>();
        if (filterList == null || filterList.isEmpty()) {
            return result;
        }

        for (List<String> filterResource : filterList) {
            PermFilterParams filter = new PermFilterParams.Builder()
                    .component(component)
                    .dataSource(filterResource)
                    .scope(SearchScope.ONELEVEL)
                    .build();
            List<PermObjVo> permObjs = permManager.filterPermObjs(session, filter);
            result.addAll(filterAndConvert(permObjs, nameMatching, type));
        }

        return result;
    }

    protected List<ResourceEntry> filterAndConvert(List<PermObjVo> permObjs, String matching, ResourceEntry.Type type) {
        List<ResourceEntry> result = new ArrayList<>();
        if (permObjs == null) {
            return result;
        }

        for (PermObjVo permObj : permObjs) {
            List<String> datasource = permObj.getDataSource();
            // Objects whose data source has one element or fewer are skipped, because the first
            // element never becomes part of a name.
            if (datasource != null && !datasource.isEmpty() && datasource.size() > 1) {
                String lastds = datasource.get(datasource.size() - 1);
                String[] segs = lastds.split(":");
                // String.matches requires the whole text before the first colon to match. The
                // pattern must therefore be a full regular expression such as sal.* rather than a
                // bare prefix.
                if (segs[0].matches(matching)) {
                    StringBuilder builder = new StringBuilder();
                    String name = "";
                    // The full name joins every element after the first with slashes, and the last
                    // element alone becomes the short name. For RUBIK, DOMAIN, sales this gives
                    // DOMAIN/sales and sales.
                    for (int i = 1; i < datasource.size(); i++) {
                        builder.append(datasource.get(i));
                        if (i == datasource.size() - 1) {
                            name = datasource.get(i);
                        } else {
                            builder.append("/");
                        }
                    }
                    String fullName = builder.toString();
                    result.add(new ResourceEntry(fullName, name, type));
                }
            }
        }

        return result;
    }

}
