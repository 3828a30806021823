package io.zennenex.guardian.common.model.internal.v2;

/** SHELL */
public class UserPermChange {
}
