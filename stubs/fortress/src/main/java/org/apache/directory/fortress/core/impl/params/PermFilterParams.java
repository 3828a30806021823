/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl.params;

import java.util.List;
import org.apache.directory.api.ldap.model.message.SearchScope;

/**
 * Filter, paging and sorting of permission searches. dataSource is a base path and scope says
 * whether objects one level below it (ONELEVEL) or it and everything below it (SUBTREE) match;
 * prefix and subString match the last path element; inheritance adds what is inherited through
 * roles and groups. A positive pageSize pages the result; the manager writes the next page's
 * cookie back into these params.
 */
public class PermFilterParams {
    private String component;
    private List<String> dataSource;
    private String action;
    private String prefix;
    private String subString;
    private SearchScope scope = SearchScope.SUBTREE;
    private boolean inheritance;
    private String pagingCookie;
    private int pageSize = -1;
    private boolean sorting;

    private PermFilterParams() {
    }

    public String getComponent() {
        return component;
    }

    public List<String> getDataSource() {
        return dataSource;
    }

    public String getAction() {
        return action;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSubString() {
        return subString;
    }

    public SearchScope getScope() {
        return scope;
    }

    public boolean isInheritance() {
        return inheritance;
    }

    public String getPagingCookie() {
        return pagingCookie;
    }

    public int getPageSize() {
        return pageSize;
    }

    public boolean isSorting() {
        return sorting;
    }

    /** Written by the manager after a paged search: the cookie of the next page, null after the last. */
    public void setPagingCookie(String pagingCookie) {
        this.pagingCookie = pagingCookie;
    }

    @Override
    public String toString() {
        return "PermFilterParams{"
            + "component=" + component + ", "
            + "dataSource=" + dataSource + ", "
            + "action=" + action + ", "
            + "prefix=" + prefix + ", "
            + "subString=" + subString + ", "
            + "scope=" + scope + ", "
            + "inheritance=" + inheritance + ", "
            + "pagingCookie=" + pagingCookie + ", "
            + "pageSize=" + pageSize + ", "
            + "sorting=" + sorting + "}";
    }

    public static class Builder {
        private final PermFilterParams params = new PermFilterParams();

        public Builder component(String component) {
            params.component = component;
            return this;
        }

        public Builder dataSource(List<String> dataSource) {
            params.dataSource = dataSource;
            return this;
        }

        public Builder action(String action) {
            params.action = action;
            return this;
        }

        public Builder prefix(String prefix) {
            params.prefix = prefix;
            return this;
        }

        public Builder subString(String subString) {
            params.subString = subString;
            return this;
        }

        public Builder scope(SearchScope scope) {
            params.scope = scope;
            return this;
        }

        public Builder inheritance(boolean inheritance) {
            params.inheritance = inheritance;
            return this;
        }

        public Builder pagingCookie(String pagingCookie) {
            params.pagingCookie = pagingCookie;
            return this;
        }

        public Builder pageSize(int pageSize) {
            params.pageSize = pageSize;
            return this;
        }

        public Builder sorting(boolean sorting) {
            params.sorting = sorting;
            return this;
        }

        public PermFilterParams build() {
            return params;
        }
    }
}
