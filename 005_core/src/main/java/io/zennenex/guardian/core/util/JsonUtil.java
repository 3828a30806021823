/*
 * Converts objects to and from JSON through one shared Jackson ObjectMapper, configured once in
 * the static block. Both directions log failures and return null instead of throwing, so callers
 * cannot tell a failure from a JSON value that itself maps to null.
 */
package io.zennenex.guardian.core.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil {
    private static final Logger LOG = LoggerFactory.getLogger(JsonUtil.class);
    private static final ObjectMapper JSON_PARSER = new ObjectMapper();

    static {
        // For example, reading {"a":1,"extra":2} into a type with only field a ignores extra
        // instead of failing.
        JSON_PARSER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static String objectToJsonString(Object o) {
        try {
            return JSON_PARSER.writeValueAsString(o);
        } catch (Exception e) {
            LOG.error("Cannot transform object {} to string", o, e);
            return null;
        }
    }

    public static <T> T jsonStringToObject(String input, Class<T> objectType) {
        try {
            return JSON_PARSER.readValue(input, objectType);
        } catch (Exception e) {
            LOG.error("Cannot transform string {} to ObjectType {}", input, objectType.toString(), e);
            return null;
        }
    }

}
