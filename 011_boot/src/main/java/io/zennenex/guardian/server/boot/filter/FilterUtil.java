/*
 * True only if both are non-null and the whole URL matches the regex.
 */
package io.zennenex.guardian.server.boot.filter;

class FilterUtil {

    static boolean ignore(String url, String pattern) {
        return url != null && pattern != null && url.matches(pattern);
    }

}
