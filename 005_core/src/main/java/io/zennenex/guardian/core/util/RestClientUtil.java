/*
 * Builds Guardian REST clients from a list of server records. Each factory method asks
 * getConfiguration for a client configuration and wraps it in an admin, legacy or V2 client. It
 * returns null instead of a client when the list is null or empty.
 */
package io.zennenex.guardian.core.util;

import io.zennenex.guardian.client.impl.rest.RestAdminImpl;
import io.zennenex.guardian.client.impl.rest.RestClientImpl;
import io.zennenex.guardian.client.v2.GuardianClientV2;
import io.zennenex.guardian.client.v2.GuardianClientV2Factory;
import io.zennenex.guardian.common.conf.GuardianConfiguration;
import io.zennenex.guardian.common.conf.GuardianVars;
import io.zennenex.guardian.common.exception.GuardianClientException;
import io.zennenex.guardian.common.model.GuardianServerVo;
import io.zennenex.guardian.common.util.StringUtils;

import java.util.List;

public class RestClientUtil {

    @Deprecated
    public static RestAdminImpl createRestAdmin(List<GuardianServerVo> servers)
            throws GuardianClientException {
        GuardianConfiguration configuration = getConfiguration(servers);
        if (configuration != null) {
            return new RestAdminImpl(configuration);
        }
        return null;
    }

    @Deprecated
    public static RestClientImpl createRestClient(List<GuardianServerVo> servers)
        throws GuardianClientException {
    GuardianConfiguration configuration = getConfiguration(servers);
    if (configuration != null) {
      return new RestClientImpl(configuration);
    }
    return null;
  }

    public static GuardianClientV2 createRestClientV2(List<GuardianServerVo> servers)
            throws GuardianClientException {
        GuardianConfiguration configuration = getConfiguration(servers);
        if (configuration != null) {
            return GuardianClientV2Factory.getInstance(configuration);
        }
        return null;
    }

    /**
     * Addresses come from every server, but the TLS flag and credentials come only from the first
     * entry. The same settings on later entries are ignored.
     */
    private static GuardianConfiguration getConfiguration(List<GuardianServerVo> servers) {
        if (servers != null && !servers.isEmpty()) {
            String[] addrs = new String[servers.size()];
            int index = 0;
            for (GuardianServerVo server : servers) {
                // Each entry becomes host:port, and the join gives a comma-separated list. For
                // example, servers a:8380 and b:8380 give a:8380,b:8380.
                addrs[index++] = server.getServerAddr() + ":" + server.getServerPort();
            }
            String addr = StringUtils.join(',', addrs);
            GuardianConfiguration conf = new GuardianConfiguration(false);
            conf.set(GuardianVars.GUARDIAN_SERVER_ADDRESS.varname, addr);
            conf.setBoolean(GuardianVars.GUARDIAN_SERVER_TLS_ENABLED.varname,
                    servers.get(0).isTlsEnabled());
            String token = servers.get(0).getAccessToken();
            String user = servers.get(0).getUser();
            String password = servers.get(0).getPassword();
            // A non-empty token takes precedence: the auth mode is set to TOKEN and user and
            // password are not copied. Otherwise username and password are each set only when
            // non-empty, and no auth mode is set here.
            if (StringUtils.isNotEmpty(token)) {
                conf.set(GuardianVars.GUARDIAN_CLIENT_AUTH_MODE.varname, "TOKEN");
                conf.set(GuardianVars.GUARDIAN_CLIENT_ACCESS_TOKEN.varname, token);
            } else {
                if (StringUtils.isNotEmpty(user)) {
                    conf.set(GuardianVars.GUARDIAN_CONNECTION_USERNAME.varname, user);
                }
                if (StringUtils.isNotEmpty(password)) {
                    conf.set(GuardianVars.GUARDIAN_CONNECTION_PASSWORD.varname, password);
                }
            }
            return conf;
        } else {
            return null;
        }
    }
}
