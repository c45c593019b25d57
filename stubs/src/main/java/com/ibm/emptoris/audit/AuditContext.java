// Stand-in for the audit library's com.ibm.emptoris.audit.AuditContext (not served by any registry).
package com.ibm.emptoris.audit;

import java.security.Principal;
import java.util.List;
import java.util.Map;

/**
 * What is known about one audited call, built by {@link AuditAspect} and handed to the audit provider.
 */
public class AuditContext {
    private final Object auditedObject;
    private final Class<?> auditedClass;
    private final String methodName;
    private final List<Argument> args;
    private final Map<String, Argument> argumentMap;
    private final int auditCode;
    private final String component;
    private final Principal principal;
    private final String auditIdentifier;

    public AuditContext(Object auditedObject, Class<?> auditedClass, String methodName, List<Argument> args,
            Map<String, Argument> argumentMap, int auditCode, String component, Principal principal, String auditIdentifier) {
        this.auditedObject = auditedObject;
        this.auditedClass = auditedClass;
        this.methodName = methodName;
        this.args = args;
        this.argumentMap = argumentMap;
        this.auditCode = auditCode;
        this.component = component;
        this.principal = principal;
        this.auditIdentifier = auditIdentifier;
    }

    /** The object whose method was called; null for a static method. */
    public Object getAuditedObject() {
        return auditedObject;
    }

    public Class<?> getAuditedClass() {
        return auditedClass;
    }

    public String getMethodName() {
        return methodName;
    }

    /** The arguments in parameter order. */
    public List<Argument> getArgs() {
        return args;
    }

    /** The arguments named by {@link Audit#parameters()}, by name. */
    public Map<String, Argument> getArgumentMap() {
        return argumentMap;
    }

    public int getAuditCode() {
        return auditCode;
    }

    public String getComponent() {
        return component;
    }

    /** The caller, or null when the principal provider knows none. */
    public Principal getPrincipal() {
        return principal;
    }

    /** A unique id of this audit event. */
    public String getAuditIdentifier() {
        return auditIdentifier;
    }
}
