/*
 * Keeps OAuth2 token wrappers in memory in a concurrent map keyed by string, as a
 * CredentialStorage; entries stay until cleanup empties the whole map.
 */
package io.zennenex.guardian.federation.utils.oauth2.web;

import io.zennenex.guardian.federation.utils.common.web.CredentialStorage;
import io.zennenex.guardian.federation.utils.oauth2.common.wrapper.OAuth2TokenWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuth2TokenStrogeInMemImpl implements CredentialStorage<OAuth2TokenWrapper> {

    private final Map<String, OAuth2TokenWrapper> tokens = new ConcurrentHashMap<>();

    @Override
    public void save(String key, OAuth2TokenWrapper value) {
        // Null keys or values are dropped silently, which ConcurrentHashMap would otherwise
        // reject; saving under an existing key replaces the earlier token.
        if (key != null && value != null) {
            this.tokens.put(key, value);
        }
    }

    @Override
    public OAuth2TokenWrapper retrieve(String key) {
        // ConcurrentHashMap.get throws on a null key, so a null key is answered with null instead.
        if (key == null) {
            return null;
        }
        return this.tokens.get(key);
    }

    @Override
    public void cleanup() {
        this.tokens.clear();
    }
}
