// Stand-in for the audit library's com.ibm.emptoris.audit.provider.was.WebSpherePrincipalProvider
// (not served by any registry). The real one reads the caller from the WebSphere security runtime,
// which is not available here; it is only used when WSSubject is on the class path.
package com.ibm.emptoris.audit.provider.was;

import com.ibm.emptoris.audit.provider.PrincipalProvider;

import java.security.Principal;

/**
 * Knows no caller: always returns null.
 */
public class WebSpherePrincipalProvider implements PrincipalProvider {
    public Principal getCurrentPrincipal() {
        return null;
    }
}
