/*
 * Checks admin privileges before calls into the manager.v2 classes. One pointcut matches methods
 * whose first argument is a SessionVo and binds that session. The other matches methods annotated
 * with RequireAdminPriv. doAuth runs only where both match: it reads the required actions from the
 * annotation and passes them, with the session, to AuthUtil.
 */
package io.zennenex.guardian.core.aspect.authorization;

import io.zennenex.guardian.common.exception.GuardianException;
import io.zennenex.guardian.common.model.v2.SessionVo;
import io.zennenex.guardian.core.util.v2.AuthUtil;

import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class AuthAspect {

    /**
     * args(sessionVo, ..) binds the leading argument so doAuth receives the caller's session; a
     * method without a leading SessionVo is never advised.
     */
    @Pointcut("execution(* io.zennenex.guardian.core.manager.v2.*.*(io.zennenex.guardian.common.model.v2.SessionVo, ..)) && args(sessionVo, ..)")
    public void sessionMethods(SessionVo sessionVo) {

    }
    @Pointcut("@annotation(io.zennenex.guardian.core.aspect.authorization.RequireAdminPriv)")
    public void requireAuth() {

    }

    /**
     * argNames lists jp first to match doAuth's parameter order. Because this is before advice, an
     * exception from the AuthUtil check stops the target method from running.
     */
    @Before(value = "sessionMethods(sessionVo) && requireAuth()", argNames = "jp, sessionVo")
    public void doAuth(JoinPoint jp, SessionVo sessionVo) throws GuardianException {
        // A null session skips the check entirely and the call goes ahead.
        if (sessionVo == null) {
            return;
        }
        MethodSignature sig = (MethodSignature) jp.getSignature();
        RequireAdminPriv  requireAdminPriv = sig.getMethod().getDeclaredAnnotation(RequireAdminPriv.class);
        String[] actions = requireAdminPriv.value();
        boolean requireAll = requireAdminPriv.requireAll();

        // Example: value {"a","b"} with requireAll false calls assertAnyAuthorized with [a, b];
        // the default true calls assertAuthorized with the same list.
        if (requireAll) {
            AuthUtil.assertAuthorized(sessionVo, Arrays.asList(actions));
        } else {
            AuthUtil.assertAnyAuthorized(sessionVo, Arrays.asList(actions));
        }

    }

}
