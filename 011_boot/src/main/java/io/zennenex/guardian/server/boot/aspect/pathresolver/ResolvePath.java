package io.zennenex.guardian.server.boot.aspect.pathresolver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指示 Guardian 对被标注的方法进行路径解析
 *
 * <p>当某个方法需要进行路径解析时，用 {@link ResolveValue} 标注相应的<b>参数</b>,
 * 并用此注解标注方法。这样，在实际调用方法时，会填充通过路径解析拿到的相应参数。
 *
 * @see ResolveValue
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ResolvePath {
}
