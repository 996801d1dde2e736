package com.draralor.crm.scrapy.tn3270;

/**
 * Excepcion lanzada en caso de escribir en un campo protegido
 */
public class IsProtectedException extends Exception
{
	/**
	 * Carries no message; the exception type alone reports the case.
	 */
	public IsProtectedException()
	{
		super();
	}	
}
