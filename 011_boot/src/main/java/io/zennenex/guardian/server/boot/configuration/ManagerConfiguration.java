/*
 * Exposes the core and resource managers as Spring beans, so controllers and other components
 * receive them through constructor injection rather than calling the static accessors themselves.
 * Almost every bean method hands Spring whatever object the type's static getInstance returns. The
 * exception is ServiceQuotaInterpreter, which is built with new, so the context owns its own
 * instance. The heartbeat, quota-interpreter and resource-service methods declare
 * GuardianException. If one of them throws, Spring cannot create that bean, and context startup
 * fails with it.
 */
package io.zennenex.guardian.server.boot.configuration;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.core.manager.AccessTokenManager;
import io.zennenex.guardian.core.manager.AdminManager;
import io.zennenex.guardian.core.manager.AuditManager;
import io.zennenex.guardian.core.manager.ChangeManager;
import io.zennenex.guardian.core.manager.GroupManager;
import io.zennenex.guardian.core.manager.LabelManager;
import io.zennenex.guardian.core.manager.PermManager;
import io.zennenex.guardian.core.manager.PolicyManager;
import io.zennenex.guardian.core.manager.QuotaManager;
import io.zennenex.guardian.core.manager.RoleManager;
import io.zennenex.guardian.core.manager.SecurityContextManager;
import io.zennenex.guardian.core.manager.TrustRelationManager;
import io.zennenex.guardian.core.manager.UserManager;
import io.zennenex.guardian.resource.HeartbeatProcessor;
import io.zennenex.guardian.resource.ResourceServiceManager;
import io.zennenex.guardian.resource.ServiceQuotaInterpreter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Because the class is a full configuration class, each bean method runs once per context, and
 * later calls to it return the cached bean.
 */
@Configuration
public class ManagerConfiguration {

    @Bean
    public AccessTokenManager accessTokenManager() {
        return AccessTokenManager.getInstance();
    }

    @Bean
    public AdminManager adminManager() {
        return AdminManager.getInstance();
    }

    @Bean
    public ChangeManager changeManager() {
        return ChangeManager.getInstance();
    }

    @Bean
    public GroupManager groupManager() {
        return GroupManager.getInstance();
    }

    @Bean
    public PermManager permManager() {
        return PermManager.getInstance();
    }

    @Bean
    public QuotaManager quotaManager() {
        return QuotaManager.getInstance();
    }

    @Bean
    public RoleManager roleManager() {
        return RoleManager.getInstance();
    }

    @Bean
    public SecurityContextManager securityContextManager() {
        return SecurityContextManager.getInstance();
    }

    @Bean
    public TrustRelationManager trustRelationManager() {
        return TrustRelationManager.getInstance();
    }

    @Bean
    public UserManager userManager() {
        return UserManager.getInstance();
    }

    /**
     * A GuardianException thrown while obtaining the instance surfaces as a bean creation failure
     * at startup, not at first use.
     */
    @Bean
    public HeartbeatProcessor heartbeatProcessor() throws GuardianException {
        return HeartbeatProcessor.getInstance();
    }

    @Bean
    public ServiceQuotaInterpreter serviceQuotaInterpreter() throws GuardianException {
        // Constructed directly, so this bean is not shared with any instance created elsewhere
        // outside the Spring context.
        return new ServiceQuotaInterpreter();
    }

    @Bean
    public ResourceServiceManager resourceServiceManager() throws GuardianException {
        return ResourceServiceManager.getInstance();
    }

    @Bean
    public AuditManager auditManager() {
        return AuditManager.getInstance();
    }

    @Bean
    public PolicyManager policyManager() {
        return PolicyManager.getInstance();
    }

    @Bean
    public LabelManager labelManager() {
        return LabelManager.getInstance();
    }
}
