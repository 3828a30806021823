package io.zennenex.guardian.server.boot.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * API documentation of the REST controllers: /v2/api-docs and /swagger-ui.html.
 */
@Configuration
@EnableSwagger2
public class SwaggerConfiguration {

    @Bean
    public Docket guardianApi() {
        return new Docket(DocumentationType.SWAGGER_2)
                .apiInfo(new ApiInfoBuilder().title("Guardian REST API").build())
                .select()
                .apis(RequestHandlerSelectors.basePackage("io.zennenex.guardian.server.boot.controller"))
                .paths(PathSelectors.ant("/api/**"))
                .build();
    }
}
