package io.zennenex.guardian.federation.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Utils {

    private static final String URL_SEPARATOR = ",";
    private static final String HIDDEN = "******";

    private Utils() {
    }

    /**
     * @return the path with one leading slash; null stays null.
     */
    public static String addLeadingSlash(String path) {
        if (path == null || path.startsWith("/")) {
            return path;
        }
        return "/" + path;
    }

    /**
     * @return the URLs in their order, each without trailing slashes, so a path with a leading
     * slash can be appended.
     */
    public static List<String> removeTrailingSlash(Collection<String> urls) {
        List<String> result = new ArrayList<>(urls.size());
        for (String url : urls) {
            int end = url.length();
            while (end > 0 && url.charAt(end - 1) == '/') {
                end--;
            }
            result.add(url.substring(0, end));
        }
        return result;
    }

    /**
     * Splits a comma-separated URL list, trimming each URL and dropping empty ones.
     *
     * @return the URLs, or null when the string holds none.
     */
    public static String[] splitUrls(String urls) {
        if (urls == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        for (String url : urls.split(URL_SEPARATOR)) {
            if (!url.trim().isEmpty()) {
                result.add(url.trim());
            }
        }
        return result.isEmpty() ? null : result.toArray(new String[0]);
    }

    /**
     * The reverse of {@link #splitUrls(String)}.
     */
    public static String combineUrls(String[] urls) {
        return urls == null ? null : String.join(URL_SEPARATOR, urls);
    }

    /**
     * Reads a flag kept as a request attribute: a Boolean, or a String that is "true" in any case.
     * Anything else, null included, is false.
     */
    public static boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof String && Boolean.parseBoolean((String) value);
    }

    /**
     * Masks a secret for logs; neither its characters nor its length show. Null stays null.
     */
    public static String hide(String secret) {
        return secret == null ? null : HIDDEN;
    }
}
