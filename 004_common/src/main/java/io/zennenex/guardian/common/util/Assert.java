package io.zennenex.guardian.common.util;

/** SHELL */
public class Assert {
}
