/*
 * Drives the static ServiceStatusManager directly and reads each failure by the four-character
 * code that opens its message, such as (42), with an empty string meaning success.
 */
package com.draralor.crm.scrapy;

import static org.junit.Assert.*;

import javax.resource.ResourceException;

import org.junit.Test;

/**
 * The five-input block of a screen and shutDown, startUp, restart with their errors
 */
public class ServiceStatusManagerTest
{
	private interface Accion
	{
		void run() throws ResourceException;
	}

	private static String error(Accion a)
	{
		try
		{
			a.run();
			return "";
		}
		catch (ResourceException e)
		{
			return e.getMessage().substring(0, 4);
		}
	}

	@Test
	public void cincoEntradasBloqueanLaPantalla() throws Exception
	{
		ServiceStatusManager.restart();
		// Four disabled inputs block only those inputs with (42); the fifth blocks the whole
		// screen P with (41), even for input 9.
		for (int i = 0; i < 4; i++)
			ServiceStatusManager.disable("P", new String[] {"" + i});
		assertEquals("(42)", error(() -> ServiceStatusManager.verify("P", new String[] {"0"})));
		assertEquals("", error(() -> ServiceStatusManager.verify("P", new String[] {"9"})));
		ServiceStatusManager.disable("P", new String[] {"4"});
		assertEquals("(41)", error(() -> ServiceStatusManager.verify("P", new String[] {"9"})));
		ServiceStatusManager.restart();
		assertEquals("", error(() -> ServiceStatusManager.verify("P", new String[] {"0"})));
	}

	@Test
	public void apagadoEncendidoYReinicio() throws Exception
	{
		ServiceStatusManager.disable("R", "U");
		// While down, a second shutDown gives (37), restart gives (39) and the disabled R/U entry
		// still passes verify. After startUp it passes too, and a second startUp gives (38).
		ServiceStatusManager.shutDown();
		assertEquals("(37)", error(ServiceStatusManager::shutDown));
		assertEquals("(39)", error(ServiceStatusManager::restart));
		assertEquals("", error(() -> ServiceStatusManager.verify("R", "U")));
		ServiceStatusManager.startUp();
		assertEquals("(38)", error(ServiceStatusManager::startUp));
		assertEquals("", error(() -> ServiceStatusManager.verify("R", "U")));
	}
}
