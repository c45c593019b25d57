/*
 * Holds one shared composite audit provider and one principal provider, both created once in the
 * static initializer and handed out by static getters, so every caller gets the same instances.
 */
package com.melnenix.sync.audit;

import com.ibm.emptoris.audit.provider.CompositeComponentAuditProvider;
import com.ibm.emptoris.audit.provider.PrincipalProvider;
import com.ibm.emptoris.audit.provider.was.WebSpherePrincipalProvider;

import java.security.Principal;

public class DefaultComponentAuditProviderFactory
{
	private static final CompositeComponentAuditProvider auditProvider;
	private static final PrincipalProvider principalProvider;
	
	static
	{
		//Setup the tracking
		auditProvider = new  CompositeComponentAuditProvider();
		
		// Use the WebSphere principal provider only when WebSphere security is available
		PrincipalProvider provider;
		try
		{
			// Probes for the application server's subject class by name; if it is present,
			// principals come from the server, otherwise from a provider that always returns null,
			// which DSFComponentAuditProvider logs as "UNKNOWN".
			Class.forName("com.ibm.websphere.security.auth.WSSubject");
			provider = new WebSpherePrincipalProvider();
		}
		catch (ClassNotFoundException e)
		{
			provider = new PrincipalProvider()
					{

						@Override
						public Principal getCurrentPrincipal() {
							return null;
						}
				
					};
		}
		
		principalProvider = provider;
	}
	
	public static CompositeComponentAuditProvider getDefaultAuditProvider()
	{
		return auditProvider;
	}
	
	public static PrincipalProvider getDefaultPrincipalProvider()
	{
		return principalProvider;
	}
	
	private DefaultComponentAuditProviderFactory()
	{    	
		// Private constructor to prevent class from being instantiated
		throw new UnsupportedOperationException();
	}

	public Object clone()
	{
		throw new UnsupportedOperationException();
	}
}
