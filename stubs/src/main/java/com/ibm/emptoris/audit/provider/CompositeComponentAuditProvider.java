// Stand-in for the audit library's com.ibm.emptoris.audit.provider.CompositeComponentAuditProvider
// (not served by any registry).
package com.ibm.emptoris.audit.provider;

import com.ibm.emptoris.audit.AuditContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each audited call to the provider registered for its component; calls of other components
 * are not audited.
 */
public class CompositeComponentAuditProvider implements AuditProvider {
    private final Map<String, ComponentAuditProvider> providers = new ConcurrentHashMap<String, ComponentAuditProvider>();

    /** Registers the provider for each of its component ids, replacing any earlier one. */
    public void register(ComponentAuditProvider provider) {
        for (String componentId : provider.getComponentIds()) {
            providers.put(componentId, provider);
        }
    }

    public boolean supports(String componentId) {
        return providers.containsKey(componentId);
    }

    public void audit(AuditContext ctx) {
        ComponentAuditProvider provider = ctx.getComponent() != null ? providers.get(ctx.getComponent()) : null;
        if (provider != null) {
            provider.audit(ctx);
        }
    }
}
