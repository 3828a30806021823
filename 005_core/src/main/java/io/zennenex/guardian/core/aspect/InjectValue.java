/*
 * Runtime-retained marker for method parameters; it has no attributes, so code can only check
 * whether it is present.
 */
package io.zennenex.guardian.core.aspect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface InjectValue {
}
