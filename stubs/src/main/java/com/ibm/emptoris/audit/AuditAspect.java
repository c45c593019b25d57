// Stand-in for the audit library's com.ibm.emptoris.audit.AuditAspect (not served by any registry):
// an annotation-style AspectJ aspect, woven at build time by the aspectj-maven-plugin.
package com.ibm.emptoris.audit;

import com.ibm.emptoris.audit.provider.AuditProvider;
import com.ibm.emptoris.audit.provider.PrincipalProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Audits each call of a method marked {@link Audit}, on entry, through the audit provider set here.
 * Both providers are JVM-wide and null until set; nothing is audited while the audit provider is null.
 */
@Aspect
public class AuditAspect {
    private static volatile AuditProvider auditProvider;
    private static volatile PrincipalProvider principalProvider;

    public static AuditProvider getAuditProvider() {
        return auditProvider;
    }

    public static void setAuditProvider(AuditProvider provider) {
        auditProvider = provider;
    }

    public static PrincipalProvider getPrincipalProvider() {
        return principalProvider;
    }

    public static void setPrincipalProvider(PrincipalProvider provider) {
        principalProvider = provider;
    }

    @Before("execution(* *(..)) && @annotation(audit)")
    public void audit(JoinPoint jp, Audit audit) {
        AuditProvider provider = auditProvider;
        if (provider == null) {
            return;
        }
        MethodSignature sig = (MethodSignature) jp.getSignature();
        Class<?>[] types = sig.getParameterTypes();
        Object[] values = jp.getArgs();
        String[] names = audit.parameters();
        List<Argument> args = new ArrayList<Argument>(values.length);
        Map<String, Argument> argumentMap = new HashMap<String, Argument>();
        for (int i = 0; i < values.length; i++) {
            Argument arg = new Argument(i < names.length ? names[i] : null, types[i], values[i]);
            args.add(arg);
            if (arg.getName() != null) {
                argumentMap.put(arg.getName(), arg);
            }
        }
        PrincipalProvider pp = principalProvider;
        provider.audit(new AuditContext(jp.getThis(), sig.getDeclaringType(), sig.getName(), args, argumentMap,
                audit.code(), audit.component(), pp != null ? pp.getCurrentPrincipal() : null, UUID.randomUUID().toString()));
    }
}
