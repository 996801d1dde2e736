package com.draralor.crm.scrapy.tn3270;

/**
 * Excepcion lanzada en caso de que se presente una pantalla no esperada 
 */
public class IOHUnexpectedScreenException extends Exception
{
	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public IOHUnexpectedScreenException(String sMensaje)
	{
		super(sMensaje);
	}	
}
