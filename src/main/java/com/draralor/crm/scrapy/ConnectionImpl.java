package com.draralor.crm.scrapy;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;
import javax.resource.spi.ManagedConnection;

/**
 * ConnectionImpl implements the Connection interface. The prepago connection uses
 * the ManagedConnection implementation to actually perform the work, and delegates
 * the majority of the interface methods either to the ManagedConnection or the
 * unmodifiable metadata objects
 *
 */
public class ConnectionImpl implements Connection
{
	/** The closed connection error message */
	private static final String CLOSED_ERROR = "Connection closed";

	/** The local transactions not supported error message */
	private static final String TRANSACTIONS_NOT_SUPPORTED =
		"Local transactions not supported";

	/** The result sets not supported error message */
	private static final String RESULT_SETS_NOT_SUPPORTED =
		"Result sets not supported";

	/** True if the connection is still valid */
	private boolean valid;

	/** The ManagedConnection */
	private ManagedConnectionImpl mc;

	/**
	 * Creates a new default instance of the ConnectionImpl class
	 *
	 */
	public ConnectionImpl(ManagedConnection mc)
	{
		// The managed connection must be a ManagedConnectionImpl; any other type fails with
		// ClassCastException.
		this.mc = (ManagedConnectionImpl) mc;
		valid = true;
	}

	/**
	 * Sets the ManagedConnection value to null and the valid flag to false
	 *
	 * <br><br><b>Important:</b> This method cannot be private as it needs to be
	 * visible to the ManagedConnectionImpl class
	 *
	 */
	void invalidate()
	{
		// Only createInteraction, getMetaData and close check valid. The delegating methods below
		// need mc set, so they may only be called before invalidate.
		mc = null;
		valid = false;
	}

	/**
	 * Creates a new Interaction instance 
	 *
	 * @return A new default Interaction instance
	 */
	public Interaction createInteraction() throws ResourceException
	{
		// The connection must be valid
		if(valid)
		{
			// Return a new interaction
			return new InteractionImpl(this);
		}
		// Each error message starts with its own number, e.g. "(1)", so the failing call site can
		// be told apart.
		throw new ResourceException("(1) ." + CLOSED_ERROR);

	}

	/**
	 * Not supported
	 *
	 * @throws NotSupportedException always
	 */
	public LocalTransaction getLocalTransaction() throws ResourceException
	{
		// This throws even while the connection is valid.
		throw new NotSupportedException("(2) ." + TRANSACTIONS_NOT_SUPPORTED);
	}

	/**
	 * Returns a new ConnectionMetaData instance
	 *
	 * @return A new default ConnectionMetaData instance
	 */
	public ConnectionMetaData getMetaData() throws ResourceException
	{
		if(valid)
		{
			return new ConnectionMetaDataImpl();
		}
		throw new ResourceException("(3) ." + CLOSED_ERROR);
	}
    
    /**
	 * Not supported
	 *
	 * @throws NotSupportedException always
	 */
	public ResultSetInfo getResultSetInfo() throws ResourceException
	{
        // Not supported
        throw new NotSupportedException("(4) ." + RESULT_SETS_NOT_SUPPORTED);
	}

	/**
	 * Closes the connection
	 *
	 */
	public void close() throws ResourceException
	{
		// Closing an invalidated connection does nothing, so calling close twice is harmless.
		if(valid)
		{
			mc.close();
		}
	}
	public String getDisplay()
	{
        return mc.getDisplay();
	}
    //consultas
    public Object ejecutaConsulta(String sMapa, String[] nomParams,
                                  String[] params) throws Exception
    {
		try {
			return mc.ejecutaConsulta(sMapa, nomParams, params);
			
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and rethrown unchanged, so callers still see its original
			// type.
			throw e;

		}
    }
    //transacciones
    public Object ejecutaActualizacion(String sMapa, String[] nomParams,
                                       String[] params, short nTeclaFuncion) throws
        Exception
    {
		return mc.ejecutaActualizacion(sMapa, nomParams, params, nTeclaFuncion);
    }
    public String getMsgError(String sMapa){
        return mc.getMsgError(sMapa);
    }
    public int numError(String sMapa){
        return mc.numError(sMapa);
    }
    
    public String msgError(String sMapa){
        return mc.msgError(sMapa);
    }
    
    public String getNombrePantalla(String sMapa){
        return mc.getNombrePantalla(sMapa);
    }
    
    public boolean verificaNuevaPantalla(String sMapa) throws Exception{
        return mc.verificaNuevaPantalla(sMapa);
    }
}
