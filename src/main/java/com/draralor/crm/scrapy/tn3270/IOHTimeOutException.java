package com.draralor.crm.scrapy.tn3270;

/**
 * Excepcion lanzada en caso de time out
 */
public class IOHTimeOutException extends Exception
{
	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public IOHTimeOutException(String sMensaje)
	{
		super(sMensaje);
	}	
}
