package io.zennenex.guardian.common.model.internal;

/** SHELL */
public class ChangeListEntry {
}
