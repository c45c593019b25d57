// Stand-in for the audit library's com.ibm.emptoris.audit.provider.ComponentAuditProvider (not served by any registry).
package com.ibm.emptoris.audit.provider;

import java.util.Set;

/**
 * An audit provider for the components it names, registered with a {@link CompositeComponentAuditProvider}.
 */
public abstract class ComponentAuditProvider implements AuditProvider {
    public abstract Set<String> getComponentIds();
}
