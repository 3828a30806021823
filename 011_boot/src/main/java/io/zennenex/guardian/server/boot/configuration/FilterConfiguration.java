/*
 * Builds the servlet filter chain for the Spring Boot server as a set of FilterRegistrationBean
 * beans, each with a filter instance, URL patterns, the REQUEST dispatcher type, init parameters
 * and an order offset from HIGHEST_PRECEDENCE, where a lower number runs earlier. The constructor
 * reads the SPNEGO login path and the OAuth2 client settings once into fields, and the OAuth2 bean
 * methods later pass those fields on as init parameters. Some registrations depend on properties,
 * on a classpath resource or on the CASEnabled, SSOEnabled and OAuth2Enabled conditions, while
 * others are always present. The offsets set the chain: security headers and the Redis check, then
 * access token, SPNEGO, OAuth2 token, AJAX detection, the CAS group, the OAuth2 group, and the
 * content type filter last.
 */
package io.zennenex.guardian.server.boot.configuration;

import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_SERVER_ADDRESS;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_ACCESS_TOKEN_SERVER_TLS_ENABLED;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_AUTHENTICATION_OAUTH2_ENABLED;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_CAS_IGNORE_PATTERNS;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_CAS_PROXY_CALLBACK_URL_PREFIX;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_CAS_SERVER_LOGIN_URL;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_CAS_SERVER_URL_PREFIX;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_CAS_SERVICE_URL;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_HEADER_XFRAME_OPTIONS_DENY_ENABLED;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_SPNEGO_AUTH_FILTER_CLASS;
import static io.zennenex.guardian.common.conf.GuardianVars.GUARDIAN_SERVER_SPNEGO_LOGIN_PATH;
import static io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationProp.CLIENT_ID;
import static io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationProp.CLIENT_SECRET;
import static io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationProp.SERVER_BASE_URLS;
import static io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationProp.SERVER_ENDPOINT_AUTHCODE;
import static io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationProp.SERVER_ENDPOINT_TOKEN;
import static io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationProp.SERVER_ENDPOINT_VALIDATION;
import static javax.servlet.DispatcherType.REQUEST;
import static org.springframework.core.Ordered.HIGHEST_PRECEDENCE;

import com.google.common.collect.ImmutableMap;

import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.util.StringUtils;
import io.zennenex.guardian.federation.utils.oauth2.configuration.InvalidOAuth2ConfigurationException;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2Configuration;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationFactory;
import io.zennenex.guardian.federation.utils.oauth2.configuration.OAuth2ConfigurationProp;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2AccessTokenAuthFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2AuthProcessingFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2RedirectionFilter;
import io.zennenex.guardian.federation.utils.oauth2.web.filter.OAuth2RequestWrapperFilter;
import io.zennenex.guardian.plugins.filter.AccessTokenFilter;
import io.zennenex.guardian.plugins.filter.SpnegoAuthFilter;
import io.zennenex.guardian.server.boot.condition.CASEnabled;
import io.zennenex.guardian.server.boot.condition.OAuth2Enabled;
import io.zennenex.guardian.server.boot.condition.SSOEnabled;
import io.zennenex.guardian.server.boot.filter.AjaxDetectionFilter;
import io.zennenex.guardian.server.boot.filter.CasValidationRedirectFilter;
import io.zennenex.guardian.server.boot.filter.RedisHealthCheckFilter;
import io.zennenex.guardian.server.boot.filter.RequestContentTypeFilter;
import io.zennenex.guardian.server.boot.filter.SecurityHeaderFilter;
import io.zennenex.guardian.server.boot.filter.SkipCasRedirectAndWrapFilter;
import io.zennenex.guardian.server.boot.filter.SkipOAuth2RedirectAndWrapFilter;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.session.SingleSignOutFilter;
import org.jasig.cas.client.util.HttpServletRequestWrapperFilter;
import org.jasig.cas.client.validation.Cas30ProxyReceivingTicketValidationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnResource;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Configuration
public class FilterConfiguration {
  private static final Logger LOG = LoggerFactory.getLogger(FilterConfiguration.class);

  /**
   * Kept after construction because most bean methods read properties lazily, when Spring calls
   * them.
   */
  private final Environment env;
  /**
   * Used as the only URL pattern of the SPNEGO filter and as the first alternative of the CAS and
   * OAuth2 ignore patterns, so the login path is never redirected.
   */
  private final String spnegoLoginPath;
  /**
   * Comma-joined list of OAuth2 server base URLs; these OAuth2 fields stay null when loading the
   * OAuth2 configuration fails and OAuth2 is not enabled.
   */
  private String                baseUrlStr;
  /**
   * Base URLs used for browser redirects; falls back to baseUrlStr when no external URLs are
   * configured.
   */
  private String                externalBaseUrlStr;
  private String                validationEndpoint;
  private String                authCodeEndpoint;
  private String                tokenEndpoint;
  private String                clientId;
  private String                clientSecret;

  /**
   * The SPNEGO path falls back to the default from GuardianVars when the property is not set.
   */
  @Autowired
  public FilterConfiguration(Environment env) {
    this.env = env;
    spnegoLoginPath = env.getProperty(GUARDIAN_SERVER_SPNEGO_LOGIN_PATH.varname,
        GUARDIAN_SERVER_SPNEGO_LOGIN_PATH.defaultVal);

    // Once any call in this block throws InvalidOAuth2ConfigurationException, the remaining
    // assignments are skipped and those fields keep their current value, null for the OAuth2 ones.
    try {
      OAuth2Configuration oauth2Conf = OAuth2ConfigurationFactory.getConf();
      oauth2Conf.checkEssentialConf(OAuth2Configuration.WEB_CLIENT_ESSENTIAL_PROPS);
      baseUrlStr = StringUtils
          .join(',', oauth2Conf.get(SERVER_BASE_URLS));
      externalBaseUrlStr = StringUtils
          .join(',', oauth2Conf.get(OAuth2ConfigurationProp.SERVER_EXTERNAL_BASE_URLS));
      // For example, with base URLs configured and no external ones, the redirection filter sends
      // browsers to the same URLs the server-side filters call.
      if (StringUtils.isEmpty(externalBaseUrlStr)) {
        externalBaseUrlStr = baseUrlStr;
      }
      validationEndpoint = oauth2Conf.get(SERVER_ENDPOINT_VALIDATION);
      authCodeEndpoint = oauth2Conf.get(SERVER_ENDPOINT_AUTHCODE);
      tokenEndpoint = oauth2Conf.get(SERVER_ENDPOINT_TOKEN);
      clientId = oauth2Conf.get(CLIENT_ID);
      clientSecret = oauth2Conf.get(CLIENT_SECRET);
    } catch (InvalidOAuth2ConfigurationException e) {
      LOG.error("Failed to load OAuth2 configurations from {}",
          "oauth2-configuration.yml");
      // The failure stops startup only when the OAuth2 enabled property equals "true", ignoring
      // case; otherwise it is logged and the context keeps loading with unset OAuth2 fields.
      if ("true".equalsIgnoreCase(env.getProperty(GUARDIAN_SERVER_AUTHENTICATION_OAUTH2_ENABLED.varname))) {
        throw e;
      }
    }
  }

  /**
   * Always registered for every path, and near the front of the chain so its headers are set
   * before later filters respond or redirect; the X-Frame-Options flag is passed as the property's
   * string value.
   */
  @Bean
  public FilterRegistrationBean<SecurityHeaderFilter> securityHeaderFilterRegistrationBean() {
    LOG.info("Starting SecurityHeaderFilter");
    return getFilterRegistrationBean(new SecurityHeaderFilter(), "securityHeaderFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        ImmutableMap.<String, String>builder()
            .put("includeXFrameOptions",
                env.getProperty(GUARDIAN_SERVER_HEADER_XFRAME_OPTIONS_DENY_ENABLED.varname,
                    GUARDIAN_SERVER_HEADER_XFRAME_OPTIONS_DENY_ENABLED.defaultVal))
            .build(),
        HIGHEST_PRECEDENCE + 30);
  }

  /**
   * With two names, every named property must be present and equal "true"; the second name is the
   * concatenation "guardian.server.redis.http.session.health.check".
   */
  @Bean
  @ConditionalOnProperty(name = { "guardian.server.redis.http.session.storage.enabled", "guardian" +
      ".server.redis.http.session.health.check" }, havingValue = "true")
  public FilterRegistrationBean<RedisHealthCheckFilter> redisHealthCheckFilterRegistrationBean(
      RedisConnectionFactory factory) {
    // Offset 40 places it just after the security header filter and before any authentication
    // filter.
    LOG.info("Starting RedisHealthCheckFilter");
    // Not "springSessionRepositoryFilter": a registration of that name replaces Spring Session's own
    // filter, and sessions then never reach Redis.
    return getFilterRegistrationBean(new RedisHealthCheckFilter(factory), "redisHealthCheckFilter", Collections.singletonList("/*"), EnumSet.of(REQUEST), Collections.emptyMap(), HIGHEST_PRECEDENCE + 40);
  }

  /**
   * Only registered when the property is exactly "true"; the server address and TLS flag reach the
   * filter as plain strings, with the GuardianVars defaults when unset.
   */
  @Bean
  @ConditionalOnProperty(name = "guardian.server.access.token.authentication.enabled", havingValue =
      "true")
  public FilterRegistrationBean<AccessTokenFilter> accessTokenFilterRegistrationBean() {
    LOG.info("Starting AccessTokenFilter");
    return getFilterRegistrationBean(new AccessTokenFilter(), "accessTokenFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        ImmutableMap.<String, String>builder()
            .put("guardianServerAddress",
                env.getProperty(GUARDIAN_SERVER_ACCESS_TOKEN_SERVER_ADDRESS.varname,
                    GUARDIAN_SERVER_ACCESS_TOKEN_SERVER_ADDRESS.defaultVal))
            .put("guardianServerTlsEnabled",
                env.getProperty(GUARDIAN_SERVER_ACCESS_TOKEN_SERVER_TLS_ENABLED.varname,
                    GUARDIAN_SERVER_ACCESS_TOKEN_SERVER_TLS_ENABLED.defaultVal))
            .build(), HIGHEST_PRECEDENCE + 10000);
  }

  /**
   * Matches whenever the property is set to any value other than "false", so the class name it
   * holds is what gets loaded below.
   */
  @Bean
  @ConditionalOnProperty(name = "guardian.server.spnego.auth.filter.class")
  public FilterRegistrationBean<? extends Filter> spnegoFilterRegistrationBean() {
    LOG.info("Starting SpnegoAuthFilter");
    // Built first so a usable filter remains if the configured class cannot be used.
    Filter spnegoAuthFilter = new SpnegoAuthFilter();
    // Any Throwable, such as a missing class, no public no-argument constructor or a class that is
    // not a Filter (ClassCastException), leaves the default SpnegoAuthFilter in place.
    try {
      spnegoAuthFilter = (Filter) Class.forName(
          env.getProperty(GUARDIAN_SERVER_SPNEGO_AUTH_FILTER_CLASS.varname))
          .newInstance();
    } catch (Throwable t) {
      LOG.error("Failed to get spnego auth filter from configuration, use default filter", t);
    }
    // Mapped to the login path alone rather than every path, with the keytab location as its
    // single init parameter.
    return getFilterRegistrationBean(spnegoAuthFilter, "spnegoAuthFilter",
        Collections.singletonList(spnegoLoginPath), EnumSet.of(REQUEST),
        Collections.singletonMap("keytab",
            env.getProperty(GuardianVars.GUARDIAN_SERVER_SPNEGO_KEYTAB.varname,
                GuardianVars.GUARDIAN_SERVER_SPNEGO_KEYTAB.defaultVal)),
        HIGHEST_PRECEDENCE + 20000);
  }

  /**
   * Gated on the OAuth2 configuration file existing, not on OAuth2Enabled, so it can run while
   * OAuth2 login redirects are off. Guava's ImmutableMap rejects null values, so building this map
   * needs the constructor to have loaded every field it reads. useSession "false" is passed
   * explicitly for this filter.
   */
  @Bean
  @ConditionalOnResource(resources = "classpath:oauth2-configuration.yml")
  public FilterRegistrationBean<OAuth2AccessTokenAuthFilter> oAuth2AccessTokenAuthFilterRegistrationBean() {
    LOG.info("Start OAuth2AccessTokenAuthFilter");
    return getFilterRegistrationBean(new OAuth2AccessTokenAuthFilter(), "oauth2AccessTokenAuthFiler",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        ImmutableMap.<String, String>builder()
            .put("baseUrls", baseUrlStr)
            .put("userInfoEndpoint", validationEndpoint)
            .put("clientId", clientId)
            .put("clientSecret", clientSecret)
            .put("useSession", "false")
            .build(), HIGHEST_PRECEDENCE + 25000);
  }

  /**
   * ignorePattern is a regex alternation; requests to the auth-info, login and Swagger paths are
   * excluded from AJAX detection.
   */
  @Bean
  @Conditional(SSOEnabled.class)
  public FilterRegistrationBean<AjaxDetectionFilter> ajaxDetectionFilterRegistrationBean() {
    LOG.info("Starting AjaxDetectionFilter");
    return getFilterRegistrationBean(new AjaxDetectionFilter(), "ajaxDetectionFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        Collections.singletonMap("ignorePattern",
            "/api/v1/auth-info|/api/v1/login|/swagger-ui.html|/v2/api-docs|" +
                "/webjars/springfox-swagger-ui.*|.*swagger-resources.*"),
        HIGHEST_PRECEDENCE + 30000);
  }

  /**
   * Always registered, at offset 35000, so it runs before every filter of the CAS group that
   * follows.
   */
  @Bean
  public FilterRegistrationBean<SkipCasRedirectAndWrapFilter>
  skipCasRedirectAndWrapFilterRegistrationBean() {
    LOG.info("Start SkipCasRedirectAndWrapFilter");
    return getFilterRegistrationBean(new SkipCasRedirectAndWrapFilter(), "skipCasRedirectAnd"
                    + "WrapFiler", Collections.singletonList("/*"), EnumSet.of(REQUEST),
            Collections.emptyMap(), HIGHEST_PRECEDENCE + 35000);
  }

  /**
   * First of the CAS filters at offset 40000, so sign-out requests are handled before
   * authentication is demanded.
   */
  @Bean
  @Conditional(CASEnabled.class)
  public FilterRegistrationBean<SingleSignOutFilter> singleSignOutFilterRegistrationBean() {
    LOG.info("Starting SingleSignOutFilter");
    return getFilterRegistrationBean(new SingleSignOutFilter(), "singleSignOutFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        Collections.singletonMap("casServerUrlPrefix",
            env.getProperty(GUARDIAN_SERVER_CAS_SERVER_URL_PREFIX.varname, GUARDIAN_SERVER_CAS_SERVER_URL_PREFIX.defaultVal)),

        HIGHEST_PRECEDENCE + 40000);
  }

  /**
   * The ignore pattern joins the SPNEGO login path, Swagger resources, the public API endpoints
   * and the proxy receptor; matching requests bypass the CAS login redirect.
   */
  @Bean
  @Conditional(CASEnabled.class)
  public FilterRegistrationBean<AuthenticationFilter> authenticationFilterRegistrationBean() {
    LOG.info("Starting CasAuthenticationFilter");
    // Optional; when set, it is appended as one more regex alternative after "/proxyreceptor", for
    // example a value "/public/.*" ends the pattern with "|/proxyreceptor|/public/.*".
    String extraIgnore = env.getProperty(GUARDIAN_SERVER_CAS_IGNORE_PATTERNS.varname);
    return getFilterRegistrationBean(new AuthenticationFilter(), "casAuthenticationFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        // TODO Make ignorePattern configurable.
        ImmutableMap.<String, String>builder()
            .put("casServerLoginUrl",
                env.getProperty(GUARDIAN_SERVER_CAS_SERVER_LOGIN_URL.varname, GUARDIAN_SERVER_CAS_SERVER_LOGIN_URL.defaultVal))
            .put("ignorePattern", spnegoLoginPath + "|"
                + "/swagger-ui.html|/v2/api-docs|/webjars/springfox-swagger-ui.*|.*swagger-resources.*"
                + "|/api/v1/login|/api/v1/logout|/api/v1/verifyAccessToken|/api/v1/auth-info|/api/v1/authenticate|/api/v1/health"
                + "|/proxyreceptor"
                + (extraIgnore == null ? "" : "|" + extraIgnore))
            .put("ignoreUrlPatternType", "REGEX")
            .put("encodeServiceUrl", "false")
            .put("service", env.getProperty(GUARDIAN_SERVER_CAS_SERVICE_URL.varname, GUARDIAN_SERVER_CAS_SERVICE_URL.defaultVal))
            .build(),
        HIGHEST_PRECEDENCE + 41000);
  }

  /**
   * Validates CAS tickets after the authentication filter at offset 41000, keeps the result in the
   * session and accepts any proxy chain.
   */
  @Bean
  @Conditional(CASEnabled.class)
  public FilterRegistrationBean<Cas30ProxyReceivingTicketValidationFilter>
  cas30ProxyReceivingTicketValidationFilterRegistrationBean() {
    LOG.info("Starting Cas30ProxyReceivingTicketValidationFilter");
    // The callback URL is this prefix with at most one trailing slash removed plus
    // "/proxyreceptor", so a prefix "/app/" and a prefix "/app" both give "/app/proxyreceptor".
    String proxyCallbackUrlPrefix = env.getProperty(GUARDIAN_SERVER_CAS_PROXY_CALLBACK_URL_PREFIX.varname,
        GUARDIAN_SERVER_CAS_PROXY_CALLBACK_URL_PREFIX.defaultVal);
    return getFilterRegistrationBean(new Cas30ProxyReceivingTicketValidationFilter(),
        "cas30ProxyReceivingTicketValidationFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        ImmutableMap.<String, String>builder()
            .put("casServerUrlPrefix",
                env.getProperty(GUARDIAN_SERVER_CAS_SERVER_URL_PREFIX.varname, GUARDIAN_SERVER_CAS_SERVER_URL_PREFIX.defaultVal))
            .put("redirectAfterValidation", "false")
            .put("useSession", "true")
            .put("acceptAnyProxy", "true")
            .put("encodeServiceUrl", "false")
            .put("proxyReceptorUrl", "/proxyreceptor")
            .put("proxyCallbackUrl", (
                    proxyCallbackUrlPrefix.endsWith("/")
                        ? proxyCallbackUrlPrefix
                        .substring(0, proxyCallbackUrlPrefix.length() - 1)
                        : proxyCallbackUrlPrefix)
                    + "/proxyreceptor"
            )
            .put("service", env.getProperty(GUARDIAN_SERVER_CAS_SERVICE_URL.varname, GUARDIAN_SERVER_CAS_SERVICE_URL.defaultVal))
            .build(),
        HIGHEST_PRECEDENCE + 42000);
  }

  /**
   * Runs after ticket validation at offset 43000; every "/api/" path and the proxy receptor are
   * excluded by its regex.
   */
  @Bean
  @Conditional(CASEnabled.class)
  public FilterRegistrationBean<CasValidationRedirectFilter> casValidationRedirectFilterRegistrationBean() {
    LOG.info("Starting CasValidationRedirectFilter");
    return getFilterRegistrationBean(new CasValidationRedirectFilter(),
        "casValidationRedirectFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        Collections.singletonMap("ignorePattern",
            "/api/.*|/proxyreceptor"),
        HIGHEST_PRECEDENCE + 43000);
  }

  /**
   * Always registered at offset 44000, after the CAS filters, for every path.
   */
  @Bean
  public FilterRegistrationBean<HttpServletRequestWrapperFilter> httpServletRequestWrapperFilterRegistrationBean() {
    LOG.info("Starting HttpServletRequestWrapperFilter");
    return getFilterRegistrationBean(new HttpServletRequestWrapperFilter(),
        "httpServletRequestWrapperFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        Collections.emptyMap(), HIGHEST_PRECEDENCE + 44000);
  }

  /**
   * Always registered at offset 45000, just ahead of the OAuth2 redirection and processing
   * filters.
   */
  @Bean
  public FilterRegistrationBean<SkipOAuth2RedirectAndWrapFilter>
  skipOAuth2RedirectAndWrapFilterRegistrationBean() {
    LOG.info("Start SkipOAuth2RedirectAndWrapFilter");
    return getFilterRegistrationBean(new SkipOAuth2RedirectAndWrapFilter(), "skipOAuth2Redirect"
                    + "AndWrapFilter", Collections.singletonList("/*"), EnumSet.of(REQUEST),
            Collections.emptyMap(), HIGHEST_PRECEDENCE + 45000);
  }

  /**
   * Uses the external base URLs, since the authorization endpoint is opened by the browser, while
   * the processing filter uses the internal ones. Its ignore pattern matches the CAS list without
   * the configurable extra patterns.
   */
  @Bean
  @Conditional(OAuth2Enabled.class)
  public FilterRegistrationBean<OAuth2RedirectionFilter> oAuth2RedirectionFilterRegistrationBean() {
    LOG.info("Starting OAuth2RedirectionFilter");
    return getFilterRegistrationBean(new OAuth2RedirectionFilter(), "oauth2RedirectionFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        ImmutableMap.<String, String>builder()
            .put("baseUrls", externalBaseUrlStr)
            .put("authorizationEndpoint", authCodeEndpoint)
            .put("clientId", clientId)
            .put("ignorePattern", spnegoLoginPath + "|"
                + "/swagger-ui.html|/v2/api-docs|/webjars/springfox-swagger-ui.*|.*swagger-resources.*"
                + "|/api/v1/login|/api/v1/logout|/api/v1/verifyAccessToken|/api/v1/auth-info|/api/v1/authenticate|/api/v1/health"
                + "|/proxyreceptor")
            .build(),
        HIGHEST_PRECEDENCE + 60000);
  }

  /**
   * Offset 61000 places it right after the redirection filter; it receives the token and user info
   * endpoints with the client credentials.
   */
  @Bean
  @Conditional(OAuth2Enabled.class)
  public FilterRegistrationBean<OAuth2AuthProcessingFilter> oAuth2AuthProcessingFilterRegistrationBean() {
    LOG.info("Starting OAuth2AuthProcessingFilter");
    return getFilterRegistrationBean(new OAuth2AuthProcessingFilter(), "oauth2AuthProcessingFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        ImmutableMap.<String, String>builder()
            .put("baseUrls", baseUrlStr)
            .put("tokenEndpoint", tokenEndpoint)
            .put("userInfoEndpoint", validationEndpoint)
            .put("clientId", clientId)
            .put("clientSecret", clientSecret)
            .build(), HIGHEST_PRECEDENCE + 61000);
  }

  /**
   * Always registered, at offset 62000, after both OAuth2 filters.
   */
  @Bean
  public FilterRegistrationBean<OAuth2RequestWrapperFilter> oAuth2RequestWrapperFilterRegistrationBean() {
    LOG.info("Starting OAuth2RequestWrapperFilter");
    return getFilterRegistrationBean(new OAuth2RequestWrapperFilter(),
        "oauth2RequestWrapperFilter",
        Collections.singletonList("/*"), EnumSet.of(REQUEST),
        Collections.emptyMap(), HIGHEST_PRECEDENCE + 62000);
  }

  @Bean
  public FilterRegistrationBean<RequestContentTypeFilter>
  requestContentTypeFilterRegistrationBean() {
    LOG.info("Starting RequestContentTypeFilter");
    return getFilterRegistrationBean(new RequestContentTypeFilter(),
        "requestContentTypeFilter",
        Collections.singletonList("/api/*"), EnumSet.of(REQUEST),
        Collections.emptyMap(), Integer.MAX_VALUE);
  }

  /**
   * Shared by every bean method; the init parameters are passed to setInitParameters as given, and
   * the order decides chain position, a lower value meaning an earlier filter.
   */
  private static <T extends Filter> FilterRegistrationBean<T> getFilterRegistrationBean(T filter,
                                                                                       String name,
                                                                                       List<String> urlPatterns,
                                                                                       EnumSet<DispatcherType> dispatcherTypes,
                                                                                       Map<String, String> initParams,
                                                                                       int order) {
    FilterRegistrationBean<T> filterRegistrationBean = new FilterRegistrationBean<>();
    filterRegistrationBean.setFilter(filter);
    filterRegistrationBean.setName(name);
    filterRegistrationBean.setUrlPatterns(urlPatterns);
    filterRegistrationBean.setDispatcherTypes(dispatcherTypes);
    filterRegistrationBean.setInitParameters(initParams);
    filterRegistrationBean.setOrder(order);
    return filterRegistrationBean;
  }
}
