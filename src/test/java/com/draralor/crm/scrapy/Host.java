/*
 * Starts HostM2K once per JVM on a free local port and builds connections to it with the
 * credentials its data expects. Every call after the first reuses the same process and port.
 */
package com.draralor.crm.scrapy;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Starts the stand-in host for the tests, as java stubs/HostM2K.java PORT on a free port
 */
class Host
{
	private static int puerto;

	static synchronized int puerto() throws Exception
	{
		// Zero means not started yet; the method is synchronized, so concurrent callers start only
		// one process.
		if (puerto == 0)
		{
			puerto = libre();
			inicia(puerto);
		}
		return puerto;
	}

	private static void inicia(int nPuerto) throws Exception
	{
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HostM2K.java",
			"" + nPuerto).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		// Blocks until the first output line, the listening message, so callers never connect
		// before the socket is open.
		new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
	}

	static int libre() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** A factory set for the stand-in's data, with its maps loaded */
	static ManagedConnectionFactoryImpl fabrica(int nPuerto, String sRegion, String sClave) throws Exception
	{
		ManagedConnectionFactoryImpl mcf = Ejemplo.fabrica("127.0.0.1", "" + nPuerto, "CICSM2K", "CESN", "USRM2K", sClave, "M2K1");
		mcf.setRegion(sRegion);
		mcf.createConnectionFactory(null);
		return mcf;
	}

	static ManagedConnectionImpl conexion() throws Exception
	{
		return (ManagedConnectionImpl) fabrica(puerto(), "PRUEBAS", "CLAVE01").createManagedConnection(null, null);
	}
}
