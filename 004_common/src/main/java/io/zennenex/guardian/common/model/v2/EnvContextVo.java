package io.zennenex.guardian.common.model.v2;

import java.util.HashMap;

/**
 * Environment of a policy check, keyed by condition key (for example SourceIp, Resource,
 * CurrentTime) with the value seen at the time of the check.
 */
public class EnvContextVo extends HashMap<String, Object> {
}
