package io.zennenex.guardian.plugins.common.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between a quota's properties map and a properties bean, by the bean's property names:
 * an enum is kept by its name, numbers read back from strings. Null bean properties are left out
 * of the maps.
 */
public class PropUtils {
    private static final Logger LOG = LoggerFactory.getLogger(PropUtils.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private PropUtils() {
    }

    /**
     * The bean of the given class filled from the map, or null when the values do not fit it.
     */
    public static <T> T map2Props(Map<String, Object> properties, Class<T> propsClass) {
        try {
            return MAPPER.convertValue(properties, propsClass);
        } catch (IllegalArgumentException e) {
            LOG.warn("Cannot read {} from properties {}", propsClass.getSimpleName(), properties, e);
            return null;
        }
    }

    public static Map<String, Object> props2Map(Object props) {
        return MAPPER.convertValue(props, new TypeReference<LinkedHashMap<String, Object>>() {});
    }

    /**
     * As props2Map, with every value as its string form.
     */
    public static Map<String, Object> props2StringMap(Object props) {
        Map<String, Object> map = props2Map(props);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            entry.setValue(String.valueOf(entry.getValue()));
        }
        return map;
    }
}
