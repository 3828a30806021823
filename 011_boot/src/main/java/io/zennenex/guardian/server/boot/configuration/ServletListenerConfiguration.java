/*
 * Registers the CAS single sign-out session listener with the servlet container when CAS
 * authentication is enabled, so session creation and destruction are reported to the CAS client.
 * Without the property set to "true", the bean is not defined and no listener is registered.
 */
package io.zennenex.guardian.server.boot.configuration;

import org.jasig.cas.client.session.SingleSignOutHttpSessionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 注册Servlet监听器
 *
 */
@Configuration
public class ServletListenerConfiguration {

  /**
   * Used only to record that the listener is being started.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ServletListenerConfiguration.class);

  /**
   * 启动SingleSignOutHttpSessionListener，会话创建、销毁时，通知CAS客户端同步会话
   *
   * <p>当配置项guardian.server.cas.authentication.enabled为true时，激活
   *
   * @return SingleSignOutHttpSessionListener ServletListenerRegistrationBean
   */
  @Bean
  @ConditionalOnProperty(name = "guardian.server.cas.authentication.enabled", havingValue = "true")
  public ServletListenerRegistrationBean<SingleSignOutHttpSessionListener>
      singleSignOutHttpSessionListenerRegistrationBean() {
    LOG.info("Starting SingleSignOutHttpSessionListener");
    ServletListenerRegistrationBean<SingleSignOutHttpSessionListener>
        servletListenerRegistrationBean = new ServletListenerRegistrationBean<>();

    // A new listener instance is handed to the registration bean, which adds it to the servlet
    // context when the embedded container starts.
    servletListenerRegistrationBean.setListener(new SingleSignOutHttpSessionListener());

    return servletListenerRegistrationBean;
  }
}
