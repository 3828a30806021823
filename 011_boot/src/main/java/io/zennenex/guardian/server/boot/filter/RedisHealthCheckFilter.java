/*
 * Pings Redis on every request, and when the ping fails or does not answer pong, it marks the
 * request as already handled by Spring Session's SessionRepositoryFilter, so that filter skips it
 * and the container's own HTTP session is used. For the marker to matter, this filter has to run
 * before that filter. The request always continues down the chain afterwards.
 */
package io.zennenex.guardian.server.boot.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisConnectionUtils;
import org.springframework.session.web.http.SessionRepositoryFilter;

public class RedisHealthCheckFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(RedisHealthCheckFilter.class);
    /**
     * Built the same way as the already-filtered marker that SessionRepositoryFilter checks to see
     * whether it has run for a request.
     */
    private static final String ATTRIBUTE_NAME = SessionRepositoryFilter.class.getName().concat(".FILTERED");

    private final RedisConnectionFactory factory;

    public RedisHealthCheckFilter(RedisConnectionFactory factory) {
        this.factory = factory;
    }

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        RedisConnection connection = null;
        String result;
        try {
            connection = factory.getConnection();
            result = connection.ping();
        } catch (Exception e) {
            // Any failure, including one while getting a connection, is treated the same as a
            // missing pong.
            result = null;
            LOG.error(e.getMessage());
            LOG.debug("Caused by: ", e);
        } finally {
            RedisConnectionUtils.releaseConnection(connection, factory);
        }
        // The reply is compared ignoring case, so PONG and pong both count as healthy.
        if (result == null || !result.equalsIgnoreCase("pong")) {
            LOG.info("Use native http session instead");
            request.setAttribute(ATTRIBUTE_NAME, Boolean.TRUE);
        }
        chain.doFilter(request, response);
    }

}
