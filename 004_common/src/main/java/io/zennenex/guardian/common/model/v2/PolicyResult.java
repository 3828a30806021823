/*
 * A four-valued result; any switch over it must handle all four constants.
 */
package io.zennenex.guardian.common.model.v2;

public enum PolicyResult {

    ALLOW, DENY, NOT_APPLY, DENY_DEPENDS;
}
