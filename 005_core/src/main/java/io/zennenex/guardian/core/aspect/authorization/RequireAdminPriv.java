/*
 * Marks a method with the admin actions it needs; AuthAspect reads it at runtime.
 */
package io.zennenex.guardian.core.aspect.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于标注这个方法需要的管理员权限
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequireAdminPriv {
    String[] value();

    /**
     * Defaults to true; when false, AuthAspect accepts any one of the listed actions.
     */
    boolean requireAll() default true;
}
