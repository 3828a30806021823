package io.zennenex.guardian.core.aspect.authorization;

// 需要自己定义鉴权逻辑
public @interface SelfDefinedAuth {
}
