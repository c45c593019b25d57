// Stand-in for the audit library's com.ibm.emptoris.audit.provider.PrincipalProvider (not served by any registry).
package com.ibm.emptoris.audit.provider;

import java.security.Principal;

/**
 * Tells who makes the audited call.
 */
public interface PrincipalProvider {
    /** The current caller, or null if unknown. */
    Principal getCurrentPrincipal();
}
