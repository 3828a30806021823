package io.zennenex.guardian.federation.common.util;

/**
 * Rules for user IDs of the form {@code name#tenant} and the tenant named in an endpoint URL.
 */
public class NamingUtil {

    /**
     * The path segment that precedes the tenant name in a URL, e.g.
     * {@code /oauth2/v1/tenants/acme/validate}.
     */
    private static final String TENANTS_SEGMENT = "tenants";

    private NamingUtil() {
    }

    /**
     * @return the user ID without the suffix when it ends with it (case-insensitively unless
     * caseSensitive), else the user ID unchanged.
     */
    public static String removeUserIdSuffix(String userId, String suffix, boolean caseSensitive) {
        if (userId.length() <= suffix.length()) {
            return userId;
        }
        int start = userId.length() - suffix.length();
        if (userId.regionMatches(!caseSensitive, start, suffix, 0, suffix.length())) {
            return userId.substring(0, start);
        }
        return userId;
    }

    /**
     * @return the path segment after a "tenants" segment of the URL, or null when the URL names no
     * tenant.
     */
    public static String extractTenantNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int end = url.length();
        for (char c : new char[] {'?', '#'}) {
            int index = url.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        String[] segments = url.substring(0, end).split("/");
        for (int i = 0; i < segments.length - 1; i++) {
            if (TENANTS_SEGMENT.equals(segments[i]) && !segments[i + 1].isEmpty()) {
                return segments[i + 1];
            }
        }
        return null;
    }

    /**
     * Tenant names are case-insensitive; two absent tenants are the same.
     */
    public static boolean isSameTenant(String tenant, String otherTenant) {
        return tenant == null ? otherTenant == null : tenant.equalsIgnoreCase(otherTenant);
    }
}
