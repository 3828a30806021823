package io.zennenex.guardian.common.model.rest;

/** SHELL */
public class RenameNodeRequestVo {
}
