// Stand-in for the audit library's com.ibm.emptoris.audit.provider.AuditProvider (not served by any registry).
package com.ibm.emptoris.audit.provider;

import com.ibm.emptoris.audit.AuditContext;

/**
 * Receives each audited call from {@link com.ibm.emptoris.audit.AuditAspect}.
 */
public interface AuditProvider {
    void audit(AuditContext ctx);
}
