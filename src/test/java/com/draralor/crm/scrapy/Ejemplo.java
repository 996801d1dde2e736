/*
 * Runs one account query the way a container would. It builds a ManagedConnectionFactoryImpl from
 * the command line, hands it to Geronimo's GenericConnectionManager, and takes a ConnectionImpl
 * from the factory that manager creates. It prints the account fields and each movement, or the
 * host's error code and text when the query raises IOHError. The handle is closed and the manager
 * stopped either way. Host reuses fabrica to set up the tests.
 */
package com.draralor.crm.scrapy;

import java.util.Arrays;
import java.util.Map;

import org.apache.geronimo.connector.outbound.GenericConnectionManager;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.NoTransactions;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.SinglePool;
import org.apache.geronimo.connector.outbound.connectiontracking.ConnectionTrackingCoordinator;
import org.apache.geronimo.transaction.manager.GeronimoTransactionManager;

/**
 * The host's part, as an application server does it: configures the factory, runs it under
 * Geronimo's connection manager and queries an account on the M2KCTA screen.
 *
 * Uso: Ejemplo host puerto cics metodoLogin usuario clave transaccion telefono
 */
public class Ejemplo
{
	public static void main(String[] args) throws Exception
	{
		GenericConnectionManager cm = manager(fabrica(args));
		ConnectionImpl conexion = (ConnectionImpl) ((ConnectionFactoryImpl) cm.createConnectionFactory()).getConnection();
		try
		{
			// args[7] is the phone; with fewer than eight arguments this throws
			// ArrayIndexOutOfBoundsException after the connection is already open.
			Map cuenta = (Map) conexion.ejecutaConsulta("M2KCTA", new String[] {"TELEFONO"}, new String[] {args[7]});
			for (Object campo : new String[] {"CUENTA", "NOMBRE", "ESTATUS", "SALDO"})
				System.out.println(campo + ": " + cuenta.get(campo));
			for (Map movimiento : (Map[]) cuenta.get("MOVIMIENTOS"))
				System.out.println(Arrays.asList(movimiento.get("FOLIO"), movimiento.get("FECHA"),
					movimiento.get("CONCEPTO"), movimiento.get("IMPORTE")));
		}
		catch (IOHError e)
		{
			System.out.println("Error " + e.nError + ": " + e.getMessage());
		}
		finally
		{
			conexion.close();
			cm.doStop();
		}
	}

	/** The factory set from the arguments: host puerto cics metodoLogin usuario clave transaccion */
	static ManagedConnectionFactoryImpl fabrica(String... args)
	{
		ManagedConnectionFactoryImpl mcf = new ManagedConnectionFactoryImpl();
		mcf.setHost(args[0]);
		mcf.setPuerto(Integer.valueOf(args[1]));
		// The CICS name doubles as the region; Host.fabrica overrides the region afterwards.
		mcf.setCics(args[2]);
		mcf.setRegion(args[2]);
		mcf.setCmdLogin("LOGON");
		mcf.setMetodoLogin(args[3]);
		mcf.setUsuario(args[4]);
		mcf.setClave(args[5]);
		mcf.setTransaccion(args[6]);
		mcf.setPantallaTimeOut(5000L);
		return mcf;
	}

	static GenericConnectionManager manager(ManagedConnectionFactoryImpl mcf) throws Exception
	{
		// A pool of at most 2 connections with none kept in reserve, waiting up to 5000 ms for a
		// free one and dropping idle ones after a minute, with no transactions.
		GenericConnectionManager cm = new GenericConnectionManager(NoTransactions.INSTANCE,
			new SinglePool(2, 0, 5000, 1, true, false, false), null, new ConnectionTrackingCoordinator(),
			new GeronimoTransactionManager(), mcf, "m2k", Ejemplo.class.getClassLoader());
		// doStart must run before createConnectionFactory; main stops the manager with doStop.
		cm.doStart();
		return cm;
	}
}
