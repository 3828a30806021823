/*
 * A Spring condition that matches only when the CAS flag is "true" and the OAuth2 flag is not, so
 * OAuth2 takes precedence when both are set.
 */
package io.zennenex.guardian.server.boot.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * CAS is enabled when its option is true and OAuth2 is disabled
 */
public class CASEnabled implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        // The comparison ignores case. A missing property gives null, and equalsIgnoreCase treats
        // that as not "true", so an absent OAuth2 flag counts as disabled.
        return !"true".equalsIgnoreCase(environment.getProperty("guardian.server.authentication.oauth2.enabled")) &&
                "true".equalsIgnoreCase(environment.getProperty("guardian.server.cas.authentication.enabled"));
    }
}
