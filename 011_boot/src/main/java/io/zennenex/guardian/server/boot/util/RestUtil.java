/*
 * Static helpers for REST path values: picking an LDAP search scope from a flag string and
 * URL-decoding segments as UTF-8.
 */
package io.zennenex.guardian.server.boot.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.apache.directory.api.ldap.model.message.SearchScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestUtil {
    private static final Logger LOG = LoggerFactory.getLogger(RestUtil.class);

    public static SearchScope getSearchScope(String substree) {
        // Only "false", in any letter case, gives ONELEVEL; every other value, empty included,
        // gives SUBTREE, and null throws.
        return substree.toLowerCase().equals("false") ? SearchScope.ONELEVEL : SearchScope.SUBTREE;
    }

    public static List<String> splitAndDecode(String src) {
        // Splitting before decoding keeps an encoded "%2F" inside its segment; split drops
        // trailing empties, so "a//b/" gives ["a", "", "b"].
        String[] splitStr = src.split("/");
        for (int i = 0; i < splitStr.length; i++) {
            try {
                // If decoding fails, that segment is left as it was; the list returned is
                // fixed-size and backed by the array.
                splitStr[i] = URLDecoder.decode(splitStr[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOG.warn("Failed to decode {}", splitStr[i], e);
            }
        }
        return Arrays.asList(splitStr);
    }

    public static String decode(String src) {
        try {
            return URLDecoder.decode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.warn("Failed to decode {}", src, e);
            // Falls back to the undecoded input.
            return  src;
        }
    }
}
