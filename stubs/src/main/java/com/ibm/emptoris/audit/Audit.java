// Stand-in for the audit library's com.ibm.emptoris.audit.Audit annotation (not served by any registry).
package com.ibm.emptoris.audit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose every call is audited by {@link AuditAspect}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {
    /** The component id, matched against ComponentAuditProvider.getComponentIds(). */
    String component();

    /** The audit code within the component. */
    int code() default 0;

    /** The names of the method's parameters, by position; keys of AuditContext.getArgumentMap(). */
    String[] parameters() default {};
}
