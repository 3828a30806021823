/*
 * Base for the OAuth2 servlet filters. On init it splits the "baseUrls" init parameter into an
 * array with Utils.splitUrls and then passes the same FilterConfig to the subclass's initInternal,
 * so subclasses can read and replace baseUrls during their own setup.
 */
package io.zennenex.guardian.federation.utils.oauth2.web.filter;

import io.zennenex.guardian.federation.common.util.Utils;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractOAuth2Filter implements Filter {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    protected String[] baseUrls;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Base URLs are set before initInternal runs, so subclasses can test whether they were
        // given.
        setBaseUrls(filterConfig.getInitParameter("baseUrls"));
        initInternal(filterConfig);
    }

    public abstract void initInternal(FilterConfig filterConfig)  throws ServletException;

    @Override
    public void destroy() {

    }

    public void setBaseUrls(String urlString) {
        this.baseUrls = Utils.splitUrls(urlString);
    }

    protected String[] getBaseUrls() {
        return this.baseUrls;
    }
}
