/*
 * Translates an application return code to an HTTP status through a fixed lookup table and falls
 * back to 500 for any code that is not listed.
 */
package io.zennenex.guardian.server.boot.exception;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class Error2StatusCodeMapper {

    /**
     * Guava's ImmutableMap builder rejects duplicate keys when build runs, so adding a code that
     * is already present makes class initialization fail. Some keys, such as 401 and 403, map to
     * themselves.
     */
    private static final Map<Integer, Integer> MAPPER = new ImmutableMap.Builder<Integer, Integer>()
            .put(50101, 500)
            .put(50102, 500)
            .put(10307, 404)
            .put(5006, 404)
            .put(9006, 404)
            .put(1005, 404)
            .put(1013, 401)
            .put(1017, 401)
            .put(1016, 401)
            .put(52000, 500)
            .put(52001, 500)
            .put(55001, 400)
            .put(55003, 500)
            .put(55005, 400)
            .put(55006, 400)
            .put(55007, 400)
            .put(60000, 500)
            .put(401, 401)
            .put(54012, 401)
            .put(54011, 401)
            .put(54013, 401)
            .put(403, 403)
            .put(63100, 401)
            .put(63101, 401)
            .put(63102, 401)
            .put(63103, 401)
            .put(63104, 401)
            .put(63105, 401)
            .put(70000, 500)
            .put(70302, 400)
            .build();

    /**
     * Example: map(1013) gives 401, while an unlisted code such as 12345 gives the default 500.
     */
    public static Integer map(Integer errorCode) {
        return MAPPER.getOrDefault(errorCode, 500);
    }

}
