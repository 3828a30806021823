package io.zennenex.guardian.common.model.query.params;

/** SHELL */
public class ResourceOwnerFilterParams {
}
