/*
 * Stand-in for the directory/RBAC library the project calls (a fork of Apache Fortress that cannot
 * be had), written from this project's call sites; not the library itself.
 */
package org.apache.directory.fortress.core.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Sorting and paging of search results. A page's cookie is an opaque token of the offset of the
 * next page; the last page gets none.
 */
final class Paging {
    private Paging() {
    }

    static <T> List<T> page(List<T> results, Function<T, String> sortKey, boolean sorting, int pageSize,
                            String cookie, Consumer<String> nextCookie) {
        List<T> sorted = new ArrayList<>(results);
        if (sorting) {
            sorted.sort(Comparator.comparing(sortKey, String.CASE_INSENSITIVE_ORDER));
        }
        if (pageSize <= 0) {
            nextCookie.accept(null);
            return sorted;
        }
        int from = Math.min(offset(cookie), sorted.size());
        int to = Math.min(from + pageSize, sorted.size());
        nextCookie.accept(to < sorted.size()
            ? Base64.getUrlEncoder().withoutPadding().encodeToString(Integer.toString(to).getBytes(StandardCharsets.UTF_8))
            : null);
        return new ArrayList<>(sorted.subList(from, to));
    }

    private static int offset(String cookie) {
        if (cookie == null || cookie.isEmpty()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(new String(Base64.getUrlDecoder().decode(cookie), StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
