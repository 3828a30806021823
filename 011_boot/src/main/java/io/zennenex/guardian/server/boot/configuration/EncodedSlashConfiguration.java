package io.zennenex.guardian.server.boot.configuration;

import org.apache.tomcat.util.buf.EncodedSolidusHandling;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Configuration;

/**
 * Clients send data source paths and principal names (e.g. HTTP/host) as encoded path segments
 * ("%2F"), which the handlers split and decode from the raw request URI (RestUtil.splitAndDecode,
 * ResolvePathAspect); Tomcat rejects "%2F" with 400 unless told to accept it.
 */
@Configuration
public class EncodedSlashConfiguration
    implements WebServerFactoryCustomizer<TomcatServletWebServerFactory> {

  @Override
  public void customize(TomcatServletWebServerFactory factory) {
    factory.addConnectorCustomizers(connector ->
        connector.setEncodedSolidusHandling(EncodedSolidusHandling.DECODE.getValue()));
  }
}
