package io.zennenex.guardian.server.boot.aspect.audit;

import io.zennenex.guardian.common.model.audit.AuditField;
import io.zennenex.guardian.common.model.audit.AuditLevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 审计注解
 *
 * @see AuditField 审计字段
 * @see AuditLevel 审计级别
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Auditable {

    /**
     * 审计 Field
     *
     * @return 审计字段
     */
    AuditField field();

    /**
     * 审计所属请求类
     *
     * @return 请求类
     */
    String requestClass();

    /**
     * 审计级别
     *
     * @return 审计级别
     */
    AuditLevel level();

    /**
     * 操作表述
     *
     * @return 操作表述
     */
    String operationFormat();
}
