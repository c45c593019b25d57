package com.melnenix.sync.audit;

/**
 * Defines the integer values for specific audit codes.
 * All unknown codes will be treated the same as code 0.
 */
public final class AuditCodes
{
	/** The component ID that these codes pertain to */
	public static final String DSF = "DSF";
	
	/**
	 * The code that is applied when a code is unspecified. 
	 */
	public static final int UNKNOWN = 0;

	
	/**
	 * Audit code for the SynchronizationService.synchronizeAllChangedByClient(...) methods 
	 */
	public static final int DSF_SYNCALL = 1;


	private AuditCodes()
	{    	
		// Private constructor to prevent class from being instantiated
		throw new UnsupportedOperationException();
	}

	public Object clone()
	{
		throw new UnsupportedOperationException();
	}
}
