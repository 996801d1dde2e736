/*
 * Turns a CCI execute call into a query on the owning ConnectionImpl. The input entries are
 * flattened into two parallel string arrays, which go with the record name to ejecutaConsulta.
 * Errors come back either as the adapter's own ResourceException or wrapped under code (8).
 */
package com.draralor.crm.scrapy;

import java.util.Iterator;
import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

/**
 * Runs a screen query from a MappedRecord: the record name is the map id and its entries are
 * the parameters. The bean read from the screen is added to the IndexedRecord output.
 *
 */
public class InteractionImpl implements Interaction
{
	/** The connection that created this interaction */
	private ConnectionImpl connection;

	public InteractionImpl(ConnectionImpl connection)
	{
		this.connection = connection;
	}

	public void close() throws ResourceException
	{
	}

	public Connection getConnection()
	{
		return connection;
	}

	public boolean execute(InteractionSpec spec, Record input, Record output) throws ResourceException
	{
		MappedRecord entrada = (MappedRecord) input;
		// Both arrays share one index, so nomParams[i] and params[i] always come from the same
		// entry. Their order is whatever the record's entry set iterates.
		String[] nomParams = new String[entrada.size()];
		String[] params = new String[entrada.size()];
		int i = 0;
		for (Iterator it = entrada.entrySet().iterator(); it.hasNext(); i++)
		{
			Map.Entry parametro = (Map.Entry) it.next();
			nomParams[i] = String.valueOf(parametro.getKey());
			// String.valueOf turns a null value into the text "null". For example, the entry
			// TELEFONO=5551234567 gives "TELEFONO" and "5551234567".
			params[i] = String.valueOf(parametro.getValue());
		}
		try
		{
			((IndexedRecord) output).add(connection.ejecutaConsulta(entrada.getRecordName(), nomParams, params));
		}
		catch (ResourceException e)
		{
			// Adapter errors pass through with their own code. Anything else, such as an IOHError,
			// is wrapped with "(8). " in front of its message.
			throw e;
		}
		catch (Exception e)
		{
			throw new ResourceException("(8). " + e.getMessage(), e);
		}
		return true;
	}

	/**
	 * Not supported, as ResourceAdapterMetaDataImpl says
	 *
	 * @throws NotSupportedException always
	 */
	public Record execute(InteractionSpec spec, Record input) throws ResourceException
	{
		throw new NotSupportedException("(9). Se requiere un registro de salida");
	}

	public ResourceWarning getWarnings() throws ResourceException
	{
		return null;
	}

	public void clearWarnings() throws ResourceException
	{
	}
}
