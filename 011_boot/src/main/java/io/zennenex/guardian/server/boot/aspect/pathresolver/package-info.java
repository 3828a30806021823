/**
 * Marks the whole path resolver package as deprecated.
 */
@Deprecated
package io.zennenex.guardian.server.boot.aspect.pathresolver;
