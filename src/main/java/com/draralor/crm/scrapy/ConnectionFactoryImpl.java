/*
 * Gives out CCI connection handles for the adapter. With a container, the call goes to the
 * container's ConnectionManager, which picks or builds a ManagedConnectionImpl through mcf and
 * returns that connection's handle. Without one, the factory owns the managed connection itself,
 * and its listener is the only thing that ever ends the session.
 */
package com.draralor.crm.scrapy;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnection;

/**
 * Hands out connections through the container's ConnectionManager. Without one, each
 * getConnection signs on a managed connection of its own and ends it when its handle closes.
 *
 */
public class ConnectionFactoryImpl implements ConnectionFactory
{
	private ManagedConnectionFactoryImpl mcf;

	/** The container's manager, null outside a container */
	private ConnectionManager cm;

	private Reference reference;

	public ConnectionFactoryImpl(ManagedConnectionFactoryImpl mcf, ConnectionManager cm)
	{
		this.mcf = mcf;
		this.cm = cm;
	}

	public Connection getConnection() throws ResourceException
	{
		if (cm != null)
		{
			// The request info is always null, so every managed connection the container matches
			// or creates uses only the settings held in mcf.
			return (Connection) cm.allocateConnection(mcf, null);
		}
		final ManagedConnection mc = mcf.createManagedConnection(null, null);
		// connectionClosed delegates to connectionErrorOccurred, so both a closed handle and a
		// host drop end in destroy. The transaction callbacks stay empty because
		// ManagedConnectionImpl only raises closed and error events.
		mc.addConnectionEventListener(new ConnectionEventListener()
		{
			public void connectionClosed(ConnectionEvent event)
			{
				connectionErrorOccurred(event);
			}

			public void connectionErrorOccurred(ConnectionEvent event)
			{
				try
				{
					mc.destroy();
				}
				catch (ResourceException e)
				{
					// A failed destroy is only printed, and the event still counts as handled.
					e.printStackTrace();
				}
			}

			public void localTransactionStarted(ConnectionEvent event)
			{
			}

			public void localTransactionCommitted(ConnectionEvent event)
			{
			}

			public void localTransactionRolledback(ConnectionEvent event)
			{
			}
		});
		return (Connection) mc.getConnection(null, null);
	}

	public Connection getConnection(ConnectionSpec spec) throws ResourceException
	{
		// The spec is ignored, so every handle uses the settings of mcf.
		return getConnection();
	}

	/**
	 * Not supported: the caller hands in its own records
	 *
	 * @throws NotSupportedException always
	 */
	public RecordFactory getRecordFactory() throws ResourceException
	{
		throw new NotSupportedException("(12). RecordFactory no soportado");
	}

	public ResourceAdapterMetaData getMetaData() throws ResourceException
	{
		return new ResourceAdapterMetaDataImpl();
	}

	public void setReference(Reference reference)
	{
		this.reference = reference;
	}

	public Reference getReference()
	{
		return reference;
	}
}
