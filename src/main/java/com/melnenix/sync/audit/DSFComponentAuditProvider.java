/*
 * Writes audit entries for the "DSF" component to one of two SLF4J loggers. DSF_SYNCALL calls are
 * logged, with the DTO entity type and client ID, to a logger named after SynchronizationService.
 * Every other code gets a generic class.method(argument types) line in a default logger. Both
 * paths end in doAuditLogging, which adds the audit ID and user and writes only at INFO level.
 */
package com.melnenix.sync.audit;

import com.melnenix.sync.service.SynchronizationService;
import com.ibm.emptoris.audit.Argument;
import com.ibm.emptoris.audit.AuditContext;
import com.ibm.emptoris.audit.provider.ComponentAuditProvider;

import java.security.Principal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This audit provider supports auditing for the data sync framework.
 * If an audited method or field has an audit code other than {@link AuditCodes#DSF_SYNCALL},
 * the method will be written to the log with a default format.
 * Otherwise, the audit message will be created and formatted based on what makes sense for the audited method.
 * @see AuditCodes
 */
public class DSFComponentAuditProvider extends ComponentAuditProvider
{
	private static final Logger DefaultAuditLog = LoggerFactory.getLogger("com.melnenix.sync.audit.default");
	/**
	 * Named "<canonical name of SynchronizationService>.audit", so sync-all entries can be routed
	 * apart from default ones.
	 */
	private static final Logger SynchronizationServiceAuditLog = LoggerFactory.getLogger(SynchronizationService.class.getCanonicalName() + ".audit");
	
	@Override
	public Set<String> getComponentIds() 
	{
		// Only the DSF component ID is reported.
		return Collections.unmodifiableSet(Collections.singleton(AuditCodes.DSF));
	}

	@Override
	public void audit(AuditContext ctx) 
	{
		switch (ctx.getAuditCode())
		{
			case AuditCodes.DSF_SYNCALL:
				auditSyncAll(ctx.getAuditedClass(), ctx.getMethodName(), ctx.getArgs(), ctx);
				break;
			default:
				auditDefault(ctx.getAuditedClass(), ctx.getMethodName(), ctx.getArgs(), ctx);
				break;
		}
	}
	
	/**
	 * Builds the parameter-type list from the context's arguments: a String and an int give
	 * "Called: [com.x.Svc.sync(java.lang.String, int)"; a null or empty list gives "()".
	 */
	private void auditDefault(Class<?> clazz, String methodName, List<Argument> args, AuditContext ctx)
	{
		List<Argument> argList = ctx.getArgs();
		StringBuilder formals = new StringBuilder();
		if (argList != null)
		{
			Argument[] argArray = argList.toArray(new Argument[argList.size()]);
			for (int i=0; i<argArray.length; i++)
				formals.append(argArray[i].getType().getCanonicalName()).append(", ");
			// Removes the trailing ", " left by the loop, only when at least one argument was
			// appended.
			if (argArray.length > 0)
				formals.setLength(formals.length() - 2);
		}
		
		StringBuilder sb = new StringBuilder("Called: [");
		sb.append(ctx.getAuditedClass().getCanonicalName()).append('.').append(ctx.getMethodName()).append('(').append(formals).append(')'); 
		doAuditLogging(DefaultAuditLog, ctx.getAuditIdentifier(), sb.toString(), ctx.getPrincipal());
	}

	private void auditSyncAll(Class<?> clazz, String methodName, List<Argument> args, AuditContext ctx)
	{
		// The DSF_SYNCALL code requires the audited object to be a SynchronizationService; any
		// other object makes this cast throw.
		SynchronizationService<?> ss = (SynchronizationService<?>)ctx.getAuditedObject();
		Class<?> entityType = ss.getDtoBuilder().getEntityType();
		
		Map<String, Argument> arguments = ctx.getArgumentMap();
		// Looked up by the argument name "clientId" and cast to String; when absent the message
		// says "unspecified".
		Argument clientId = arguments.get("clientId");
		String clientIdStr = "unspecified";
		if (clientId != null)
			clientIdStr = (String)clientId.getValue();
		
		StringBuilder sb = new StringBuilder(ctx.getMethodName());
		// entityType is appended via Class.toString, e.g. "synchronizeAllChangedByClient() called
		// for DTO [class com.x.Foo] for client [c1]".
		sb.append("() called for DTO [").append(entityType).append("] for client [").append(clientIdStr).append("]");
		
		doAuditLogging(SynchronizationServiceAuditLog, ctx.getAuditIdentifier(), sb.toString(), ctx.getPrincipal());
	}
	
	private void doAuditLogging(Logger logger, String auditId, String msg, Principal p)
	{
		// The message is built only when INFO is enabled; a null principal is shown as "UNKNOWN",
		// giving "[<id>]: User:[UNKNOWN]: <msg>".
		if (logger.isInfoEnabled())
		{
			String user = (p != null) ? p.getName() : "UNKNOWN";
			StringBuilder sb = new StringBuilder("[");
			sb.append(auditId).append("]: User:[").append(user).append("]: ").append(msg); 
			logger.info(sb.toString());
		}
	}
}
