package io.zennenex.guardian.federation.utils.oauth2.common.extractor;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the OAuth2 bearer token of a request (RFC 6750): an "Authorization: Bearer" header, else
 * the "access_token" parameter.
 */
public class BearerTokenExtractor {

    private static final String BEARER = "Bearer";
    private static final String ACCESS_TOKEN_PARAMETER = "access_token";

    private BearerTokenExtractor() {
    }

    /**
     * @return the token, or null when the request carries none.
     */
    public static String extract(HttpServletRequest request) {
        Enumeration<String> headers = request.getHeaders("Authorization");
        while (headers != null && headers.hasMoreElements()) {
            String value = headers.nextElement().trim();
            // The scheme name is case-insensitive and is followed by a space.
            if (value.length() > BEARER.length()
                    && value.regionMatches(true, 0, BEARER, 0, BEARER.length())
                    && value.charAt(BEARER.length()) == ' ') {
                return value.substring(BEARER.length()).trim();
            }
        }
        return request.getParameter(ACCESS_TOKEN_PARAMETER);
    }
}
