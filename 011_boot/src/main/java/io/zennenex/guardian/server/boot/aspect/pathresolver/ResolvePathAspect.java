/*
 * Rewrites one argument of a controller method marked with @ResolvePath before that method runs.
 * It takes the first parameter annotated with @ResolveValue. It fills that parameter with the part
 * of the request URI matched by "**" in Spring MVC's best-matching handler pattern. When there is
 * no request context, or the method has no arguments, the call proceeds unchanged. When extraction
 * returns null, the original arguments are passed through.
 */
package io.zennenex.guardian.server.boot.aspect.pathresolver;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.HandlerMapping;

/**
 * 解析路径的 AOP，用于服务接口的路径请求解析
 *
 * <p>对同时被 {@link ResolvePath} 标注的控制器方法，从请求 URI 中按匹配到的路径表达式
 * 提取值，并填充到被 {@link ResolveValue} 标注的参数中。
 *
 * @see ResolvePath 路径解析注解
 * @see ResolveValue 路径解析值注解
 */
@Aspect
public class ResolvePathAspect {

    private static final Logger LOG =
            LoggerFactory.getLogger(ResolvePathAspect.class);

    @Pointcut(value = "execution(* io.zennenex.guardian.server.boot.controller.*.*(..))")
    public void controllerMethods() {}

    @Pointcut(value = "@annotation(io.zennenex.guardian.server.boot.aspect.pathresolver.ResolvePath)")
    public void resolvePath() {}

    @Around(value = "controllerMethods() && resolvePath()", argNames = "joinPoint")
    public Object resolve(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        ServletRequestAttributes attributes = (ServletRequestAttributes)
                RequestContextHolder.getRequestAttributes();
        // Both a live servlet request and at least one argument are needed before any substitution
        // is attempted.
        if (attributes != null && args != null && args.length > 0) {
            HttpServletRequest request = attributes.getRequest();
            Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
            // 标记为 @ResolveValue 所在的参数索引
            Annotation[][] paramAnnotations = method.getParameterAnnotations();
            int argIndex = getAnnotatedArgIndex(paramAnnotations);

            // 当前请求的 URI 及路径解析配置
            String uri = request.getRequestURI();
            String matchingPattern =
                    request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE).toString();
            // 提取真实要传入参数的值
            String extractedValue = extractMatchingValue(matchingPattern, uri);
            if (extractedValue != null) {
                args[argIndex] = extractedValue;
            }
            // The same array is passed on, so the target method receives the replaced value.
            return joinPoint.proceed(args);
        } else {
            return joinPoint.proceed();
        }
    }

    /**
     * 获取所有参数中被 {@link ResolveValue} 标注的参数索引，没有则返回 -1
     */
    private static int getAnnotatedArgIndex(Annotation[][] annotations) {
        if (annotations == null) {
            return -1;
        }
        // The scan returns the first annotated parameter, so a later @ResolveValue parameter is
        // ignored.
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (ResolveValue.class.isInstance(annotation)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 根据用户 URI 请求和路径表达式，获取真正要被传入的值
     *
     * <p>错误的值请求 / 路径解析配置应当返回 {@code null}
     *
     * @param pattern 路径解析配置
     * @param path 用户 URI 请求
     * @return 真正要被传入的值
     */
    private static String extractMatchingValue(String pattern, String path) {
        // 不支持空配置和空请求
        if (StringUtils.isEmpty(pattern) || StringUtils.isEmpty(path)) {
            // An empty pattern or path yields null, and the caller then keeps the original
            // argument.
            return null;
        }
        try {
            // 起始字符在路径中的位置为
            int beginIndex = pattern.indexOf("**");
            // 较请求多出来的步长为
            int tailLength = pattern.length() - (beginIndex + 1 + 1);
            String antMatchedString =
                    new AntPathMatcher().extractPathWithinPattern(pattern, path);
            return antMatchedString.substring(0, antMatchedString.length() - tailLength);
        } catch (Exception e) {
            // Any failure, such as a negative substring bound, is logged and becomes null, so the
            // unmodified argument is used.
            LOG.warn("Failed to extract matching value from {} with pattern {}", path, pattern, e);
            return null;
        }
    }
}
