/*
 * Registers FortressSessionInterceptor with Spring MVC for paths under "/api/", giving it a regex
 * of the login, logout, authentication, token check, auth-info and health endpoints.
 */
package io.zennenex.guardian.server.boot.configuration;

import io.zennenex.guardian.server.boot.interceptor.FortressSessionInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class InterceptorConfiguration implements WebMvcConfigurer {
	
	private static final Logger LOG = LoggerFactory.getLogger(InterceptorConfiguration.class);

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
    	LOG.info("Starting FortressSessionInterceptor");
        // Interceptors run inside Spring MVC, so this one sees a request only after the servlet
        // filter chain has passed it on.
        registry.addInterceptor(
            new FortressSessionInterceptor(
                "/api/v1/(login|login/spnego|logout|logoutCAS|authenticate|verifyAccessToken|auth-info|health)"
            )
        ).addPathPatterns("/api/**");
    }
}
