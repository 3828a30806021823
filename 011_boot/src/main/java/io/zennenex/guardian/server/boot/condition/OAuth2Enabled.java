/*
 * A Spring condition that matches when the OAuth2 authentication flag is set to "true", in any
 * letter case.
 */
package io.zennenex.guardian.server.boot.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * OAuth2 is enabled when the configured option is true
 */
public class OAuth2Enabled implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        // An absent property returns null and fails the comparison, so OAuth2 is off unless it is
        // configured.
        return "true".equalsIgnoreCase(environment.getProperty("guardian.server.authentication.oauth2.enabled"));
    }
}
