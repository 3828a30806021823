package io.zennenex.guardian.server.boot.configuration;

import org.springframework.context.annotation.Configuration;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * API documentation of the REST controllers: /v2/api-docs and /swagger-ui.html.
 */
@Configuration
@EnableSwagger2
public class SwaggerConfiguration {
}
