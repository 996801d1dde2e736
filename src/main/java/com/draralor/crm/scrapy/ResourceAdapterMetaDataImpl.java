package com.draralor.crm.scrapy;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * ResourceAdapterMetaDataImpl implements a default ResourceAdapterMetaData
 * instance, see {@link javax.resource.cci.ResourceAdapterMetaData} for more details
 *
 */
public class ResourceAdapterMetaDataImpl implements ResourceAdapterMetaData
{
	// Constants
	/** Resource adapter version number */
	private static final String ADAPTER_VERSION = "1.0";
	
	/** Resource adapter vendor name */
	private static final String ADAPTER_VENDOR_NAME = "Integracion CRM";
	
	/** Resource adapter name */
	private static final String ADAPTER_NAME = "JCA Connector, PPAS";
	
	/** Resource adapter description */
	private static final String ADAPTER_DESCRIPTION = "Adpatador JCA para PPAS";
	
	/** JCA specification version number */
	private static final String SPEC_VERSION = "1.0";
	
	/** Class name of supported interaction */
	private static final String[] INTERACTION_SPECS_SUPPORTED =
		{"com.draralor.prepago.ppas.InteractionSpecImpl"};

	/**
	 * Returns the resource adapter version number
	 *
	 * @return The resource adapter version number
	 */
	public String getAdapterVersion()
	{
		// These values come from constants, so every instance reports the same ones.
		return ADAPTER_VERSION;
	}

	/**
	 * Returns the resource adapter vendor name
	 *
	 * @return The resource adapter vendor name
	 */
	public String getAdapterVendorName()
	{
		return ADAPTER_VENDOR_NAME;
	}

	/**
	 * Returns the resource adapter name
	 *
	 * @return The resource adapter name
	 */
	public String getAdapterName()
	{
		return ADAPTER_NAME;
	}

	/**
	 * Returns a resource adapter description
	 *
	 * @return The resource adapter description
	 */
	public String getAdapterShortDescription()
	{
		return ADAPTER_DESCRIPTION;
	}

	/**
	 * Returns the JCA specification version number
	 *
	 * @return The JCA specification version number
	 */
	public String getSpecVersion()
	{
		return SPEC_VERSION;
	}

	/**
	 * Returns the class name of the interaction which is supported 
	 * 
	 * @return The class name of the interaction which is supported 
	 */
	public String[] getInteractionSpecsSupported()
	{
		// The shared array itself is returned, so changing it changes what every later call sees.
		return INTERACTION_SPECS_SUPPORTED;
	}
	
	/**
	 * Returns true as the caller can call the execute(InteractionSpec, Record, Record)
	 * interaction method
	 *
	 * @return True
	 */
	public boolean supportsExecuteWithInputAndOutputRecord()
	{
		// Only the execute form with both input and output records is advertised, so callers must
		// pass an output record.
		return true;
	}
	
	/**
	 * Returns false
	 *
	 * @return False
	 */
	public boolean supportsExecuteWithInputRecordOnly()
	{
		return false;
	}

	/**
	 * Returns false as local transactions are not supported
	 *
	 * @return False
	 */
	public boolean supportsLocalTransactionDemarcation()
	{
		// This matches ConnectionImpl.getLocalTransaction, which always throws
		// NotSupportedException.
		return false;
	}
}
