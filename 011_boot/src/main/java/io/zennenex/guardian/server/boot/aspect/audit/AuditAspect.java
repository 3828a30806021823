/*
 * Writes an audit entry for each controller method marked with @Auditable, once that method
 * returns or throws. All three advices build the entry through constructAuditRecord. It reads the
 * current servlet request and response from Spring's request context, and it reads the method's
 * Auditable annotation. Each advice then adjusts the error and status codes and passes the entry
 * to the AuditManager. Methods that return CheckResultEntity take their error code from the
 * returned entity. Other methods that return normally keep error code 0. A thrown exception
 * decides both the error code and the status code.
 */
package io.zennenex.guardian.server.boot.aspect.audit;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.audit.AuditRecord;
import io.zennenex.guardian.core.manager.AuditManager;
import io.zennenex.guardian.server.boot.entity.response.CheckResultEntity;
import io.zennenex.guardian.server.boot.exception.Error2StatusCodeMapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.stream.Stream;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Guardian审计切面
 *
 * @see Auditable
 */
@Aspect
public class AuditAspect {

    private static final Logger LOG =
            LoggerFactory.getLogger(AuditAspect.class);

    private AuditManager auditManager;

    /**
     * Resolved once, in the constructor, and then reused for every audit entry this aspect writes.
     */
    private String serverIp;

    public AuditAspect(AuditManager auditManager) {
        LOG.info("Starting AuditAspect");
        this.auditManager = auditManager;
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            this.serverIp = localhost.getHostAddress();
        } catch (UnknownHostException e) {
            this.serverIp = "0.0.0.0";
        }
    }

    /**
     * "controller.*" matches only classes that sit directly in the controller package, not in its
     * subpackages.
     */
    @Pointcut(value = "execution(* io.zennenex.guardian.server.boot.controller.*.*(..))")
    public void controllerMethods() {}

    /**
     * This pointcut and checkControllerMethods split controller methods by return type, so at most
     * one of the two AfterReturning advices fires for any single call.
     */
    @Pointcut(value = "execution(!io.zennenex.guardian.server.boot.entity.response.CheckResultEntity io.zennenex.guardian.server.boot.controller.*.*(..))")
    public void regularControllerMethods() {}

    @Pointcut(value = "execution(io.zennenex.guardian.server.boot.entity.response.CheckResultEntity io.zennenex.guardian.server.boot.controller.*.*(..))")
    public void checkControllerMethods() {}

    @Pointcut(value = "@annotation(io.zennenex.guardian.server.boot.aspect.audit.Auditable)")
    public void auditable() {}

    @AfterReturning(pointcut = "regularControllerMethods() && auditable()",
            argNames = "joinPoint")
    public void doAudit(JoinPoint joinPoint) {
        // The error code stays at the 0 set by constructAuditRecord. The status code is whatever
        // the response reports when the method returns.
        AuditRecord auditRecord = constructAuditRecord(joinPoint);
        auditManager.audit(auditRecord);
    }

    @AfterReturning(pointcut = "checkControllerMethods() && auditable()",
            argNames = "joinPoint,returnVal",
            returning = "returnVal")
    public void doAuditForChecking(JoinPoint joinPoint, CheckResultEntity returnVal) {
        AuditRecord auditRecord = constructAuditRecord(joinPoint);
        // The entity's return code replaces the default 0. The status code is still the one read
        // from the response.
        auditRecord.setErrorCode(returnVal.getReturnCode());
        auditManager.audit(auditRecord);
    }

    /**
     * Covers every return type. Neither AfterReturning advice runs when the method throws, so a
     * thrown call is audited only here.
     */
    @AfterThrowing(pointcut = "controllerMethods() && auditable()",
            argNames = "joinPoint,throwable",
            throwing = "throwable")
    public void doAuditAfterThrowing(JoinPoint joinPoint, Throwable throwable) {
        AuditRecord auditRecord = constructAuditRecord(joinPoint);
        int returnCode;
        if (throwable instanceof GuardianException) {
            returnCode = ((GuardianException) throwable).getReturnCode();
            auditRecord.setErrorCode(returnCode);
        } else {
            // Any throwable that is not a GuardianException is recorded with the HTTP 500 code.
            returnCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            auditRecord.setErrorCode(returnCode);
        }
        // The status code read from the response is overwritten by a value derived from the chosen
        // return code.
        auditRecord.setStatusCode(Error2StatusCodeMapper.map(returnCode));
        auditManager.audit(auditRecord);
    }

    /**
     * Outside a request context, request and response stay null. The entry then records user and
     * client IP as "UNKNOWN" and status code -1. The annotation is always present here, because
     * every advice pointcut includes auditable(). The operation text formats operationFormat with
     * the method's arguments after ServletRequest and ServletResponse arguments are removed. For
     * example, a method (HttpServletRequest req, String name) with format "delete %s" and name "a"
     * yields "delete a".
     */
    private AuditRecord constructAuditRecord(JoinPoint joinPoint) {
        HttpServletRequest request = null;
        HttpServletResponse response = null;
        ServletRequestAttributes attributes =
                (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attributes != null) {
            request = attributes.getRequest();
            response = attributes.getResponse();
        }
        Auditable auditable =
                ((MethodSignature) joinPoint.getSignature()).getMethod().getDeclaredAnnotation(Auditable.class);
        AuditRecord auditRecord = new AuditRecord.AuditRecordBuilder()
                .timestamp(System.currentTimeMillis())
                .field(auditable.field())
                .requestClass(auditable.requestClass())
                .user(request != null && request.getAttribute("USER_ID") != null ?
                        (String) request.getAttribute("USER_ID") : "UNKNOWN")
                .serverIp(serverIp)
                .clientIp(request == null ? "UNKNOWN" : request.getRemoteAddr())
                .level(auditable.level())
                .operation(
                        String.format(auditable.operationFormat(),
                                Stream.of(joinPoint.getArgs())
                                        .filter(arg -> !(arg instanceof ServletRequest))
                                        .filter(arg -> !(arg instanceof ServletResponse))
                                        .toArray()))
                .statusCode(response == null ? -1 : response.getStatus())
                .errorCode(0)
                .build();
        return auditRecord;
    }
}
