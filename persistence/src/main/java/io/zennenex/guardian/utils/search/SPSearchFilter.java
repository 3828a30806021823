package io.zennenex.guardian.utils.search;

/**
 * A stateless paged search: the filter of the search and which page of its result is wanted.
 * Pages are numbered from 1; a page size of 0 or less asks for every record at once.
 */
public class SPSearchFilter<T> {

    private final T filterParams;
    private final int pageSize;
    private final int pageNumber;

    public SPSearchFilter(T filterParams, int pageSize, int pageNumber) {
        this.filterParams = filterParams;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
    }

    public T getFilterParams() {
        return filterParams;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public String toString() {
        return "SPSearchFilter{" +
                "filterParams=" + filterParams +
                ", pageSize=" + pageSize +
                ", pageNumber=" + pageNumber +
                '}';
    }
}
