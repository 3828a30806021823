/*
 * Resource manager for transporter studio resources; it adds nothing to StudioCommonResourceMgr
 * and only passes its config map up.
 */
package io.zennenex.guardian.resource.studio.transporter;

import io.zennenex.guardian.resource.studio.StudioCommonResourceMgr;

import java.util.Map;

public class TransporterResourceMgr extends StudioCommonResourceMgr {

    public TransporterResourceMgr(Map<String, String> configs) {
        super(configs);
    }
}
