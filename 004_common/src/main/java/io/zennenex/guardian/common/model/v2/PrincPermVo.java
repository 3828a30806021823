package io.zennenex.guardian.common.model.v2;

/** SHELL */
public class PrincPermVo {
}
