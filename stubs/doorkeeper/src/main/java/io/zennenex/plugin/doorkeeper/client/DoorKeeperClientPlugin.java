/*
 * Stand-in for the forked search engine's security plug-in class (client side), which exists only
 * in that fork; written from its caller (009 SearchResourceMgr), not the plug-in itself.
 */
package io.zennenex.plugin.doorkeeper.client;

import java.util.Collections;
import java.util.List;

import zennenex.org.elasticsearch.common.settings.Setting;
import zennenex.org.elasticsearch.plugins.Plugin;

/**
 * Declares the {@code security.enable} setting the search service passes to its transport client.
 * A stock client refuses settings that no plug-in declares; this stand-in adds no security
 * transport of its own.
 */
public class DoorKeeperClientPlugin extends Plugin {

    public static final Setting<Boolean> SECURITY_ENABLE =
            Setting.boolSetting("security.enable", false, Setting.Property.NodeScope);

    @Override
    public List<Setting<?>> getSettings() {
        return Collections.<Setting<?>>singletonList(SECURITY_ENABLE);
    }
}
