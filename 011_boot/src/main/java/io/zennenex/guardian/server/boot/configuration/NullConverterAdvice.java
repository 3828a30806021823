/*
 * Intercepts controller return values just before Jackson writes them. A null body is swapped for
 * a marker object whose serializer emits the JSON literal null, so the client gets null instead of
 * an empty response body.
 */
package io.zennenex.guardian.server.boot.configuration;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.NullSerializer;

import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.AbstractJackson2HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class NullConverterAdvice implements ResponseBodyAdvice {

    public boolean supports(MethodParameter returnType, Class converterType) {
        // Only Jackson-based converters qualify, so other converters, such as plain strings or
        // byte arrays, never see the marker object.
        return AbstractJackson2HttpMessageConverter.class.isAssignableFrom(converterType);
    }

    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class selectedConverterType, ServerHttpRequest request,
                                  ServerHttpResponse response) {

        return body == null ? new NullObject() : body;
    }

    /**
     * NullSerializer ignores the instance and always writes null, which is why an empty class is
     * enough.
     */
    @JsonSerialize(using = NullSerializer.class)
    public static class NullObject {
        // this class and annotation makes null to be able to serialize
    }
}
