package io.zennenex.guardian.federation.org.yaml.snakeyaml;

/**
 * Configuration options for the <code>Loader</code>
 *
 */
public class LoaderOptions {

    private boolean allowDuplicateKeys = true;

    /**
     * Are duplicate keys allowed in mappings?
     * Default: <code>true</code>
     *
     * @return if duplicate keys are allowed.
     */
    public boolean isAllowDuplicateKeys() {
        return allowDuplicateKeys;
    }

    /**
     * Configure if duplicate keys are to be allowed.
     *
     * @param allowDuplicateKeys - whether duplicate keys are allowed
     */
    public void setAllowDuplicateKeys(boolean allowDuplicateKeys) {
        this.allowDuplicateKeys = allowDuplicateKeys;
    }
}
