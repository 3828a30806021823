/*
 * A Spring condition that matches when either the OAuth2 or the CAS flag is "true". That is
 * exactly the case where OAuth2Enabled or CASEnabled would match.
 */
package io.zennenex.guardian.server.boot.condition;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * SSO is enabled when OAuth2 or CAS is enabled
 */
public class SSOEnabled implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        Environment environment = context.getEnvironment();
        // Unlike CASEnabled, this condition does not exclude the case where both flags are set;
        // either flag on its own is enough.
        return "true".equalsIgnoreCase(environment.getProperty("guardian.server.authentication.oauth2.enabled")) ||
                "true".equalsIgnoreCase(environment.getProperty("guardian.server.cas.authentication.enabled"));
    }
}
