/*
 * Fixed product details shared by the handle-level and managed-level metadata, so both getMetaData
 * calls give the same answers.
 */
package com.draralor.crm.scrapy;

import javax.resource.cci.ConnectionMetaData;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Describes the EIS behind a connection handle and behind its managed connection
 *
 */
public class ConnectionMetaDataImpl implements ConnectionMetaData, ManagedConnectionMetaData
{
	/** EIS product name */
	private static final String PRODUCT_NAME = "CICS M2K";

	/** EIS product version */
	private static final String PRODUCT_VERSION = "1.0";

	/**
	 * The name and version are constants and are never read from the host.
	 */
	public String getEISProductName()
	{
		return PRODUCT_NAME;
	}

	public String getEISProductVersion()
	{
		return PRODUCT_VERSION;
	}

	/**
	 * Returns null: the user signs on inside the managed connection, not through the handle
	 */
	public String getUserName()
	{
		return null;
	}

	/**
	 * Returns 0, as the adapter sets no limit of its own
	 */
	public int getMaxConnections()
	{
		return 0;
	}
}
