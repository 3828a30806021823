/*
 * Registers the audit and path-resolution aspects as Spring beans, so their pointcuts apply to
 * controller methods.
 */
package io.zennenex.guardian.server.boot.configuration;

import io.zennenex.guardian.core.manager.AuditManager;
import io.zennenex.guardian.server.boot.aspect.audit.AuditAspect;
import io.zennenex.guardian.server.boot.aspect.pathresolver.ResolvePathAspect;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AspectConfiguration {

    /**
     * With matchIfMissing, auditing is on by default. It is switched off only when the property is
     * present with a value other than "true".
     */
    @Bean
    @ConditionalOnProperty(name = "guardian.server.audit.enabled",
            havingValue = "true",
            matchIfMissing = true)
    public AuditAspect auditAspect(AuditManager auditManager) {
        return new AuditAspect(auditManager);
    }

    @Bean
    public ResolvePathAspect resolvePathAspect() {
        return new ResolvePathAspect();
    }
}
