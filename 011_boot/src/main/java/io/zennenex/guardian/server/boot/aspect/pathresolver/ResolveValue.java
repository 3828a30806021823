package io.zennenex.guardian.server.boot.aspect.pathresolver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指示 Guardian 需要将解析的路径作为该参数的值传递给被调用方法
 *
 * <p>所在方法需同时用 {@link ResolvePath} 标注。
 *
 * @see ResolvePath
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ResolveValue {
}
