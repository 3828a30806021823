/*
 * Reports whether the java.runtime.name system property starts with "Android Runtime".
 */
package io.zennenex.guardian.federation.org.yaml.snakeyaml.util;

public class PlatformFeatureDetector {

    /**
     * Null means not yet detected; the boxed Boolean keeps that apart from a cached false.
     */
    private Boolean isRunningOnAndroid = null;

    // Detected once from the runtime name and cached
    public boolean isRunningOnAndroid() {
        if (isRunningOnAndroid == null) {
            isRunningOnAndroid = System.getProperty("java.runtime.name").startsWith("Android Runtime");
        }
        return isRunningOnAndroid;
    }
}
