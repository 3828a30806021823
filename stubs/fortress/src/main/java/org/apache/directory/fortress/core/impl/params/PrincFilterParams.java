/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl.params;

/**
 * Filter, paging and sorting of user, group and role searches: searchVal is a name prefix. A
 * positive pageSize pages the result; the manager writes the next page's cookie back into these
 * params.
 */
public class PrincFilterParams {
    private String searchVal;
    private String pagingCookie;
    private int pageSize = -1;
    private boolean sorting;

    private PrincFilterParams() {
    }

    public String getSearchVal() {
        return searchVal;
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
        return "PrincFilterParams{"
            + "searchVal=" + searchVal + ", "
            + "pagingCookie=" + pagingCookie + ", "
            + "pageSize=" + pageSize + ", "
            + "sorting=" + sorting + "}";
    }

    public static class Builder {
        private final PrincFilterParams params = new PrincFilterParams();

        public Builder searchVal(String searchVal) {
            params.searchVal = searchVal;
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

        public PrincFilterParams build() {
            return params;
        }
    }
}
