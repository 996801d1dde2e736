/*
 * Runs the adapter end to end against the Host helper. It covers map loading, sign-on inside
 * GenericConnectionManager and without a container, blocking after failed sign-ons, and handle
 * closing. It also covers screen reading, metadata, and the terminal's reaction to a protected
 * position and to a dropped line.
 */
package com.draralor.crm.scrapy;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;

import org.apache.geronimo.connector.outbound.GenericConnectionManager;
import org.junit.Before;
import org.junit.Test;

import com.draralor.crm.scrapy.tn3270.IsProtectedException;

/**
 * Loading the maps, connecting inside and outside a container, sign-on failures, closing, screen
 * information, metadata and the terminal's error paths, against the stand-in host
 */
public class ConexionTest
{
	private static final String[] TELEFONO = {"TELEFONO"};

	@Before
	public void habilita() throws Exception
	{
		// Blocks left by an earlier test would otherwise make sign-ons fail with "(40)".
		ServiceStatusManager.restart();
	}

	private static String[] consulta(ConnectionImpl c, String sTelefono) throws Exception
	{
		Map bean = (Map) c.ejecutaConsulta("M2KCTA", TELEFONO, new String[] {sTelefono});
		// Reduces the returned bean to its CUENTA value and its count of MOVIMIENTOS rows, for
		// example {"1000234567", "12"}.
		return new String[] {(String) bean.get("CUENTA"), "" + ((Map[]) bean.get("MOVIMIENTOS")).length};
	}

	@Test
	public void cargaMapas() throws Exception
	{
		// The static maps are cleared so the assertions show that building a factory fills them
		// again.
		ManagedConnectionFactoryImpl.mapas = null;
		Host.fabrica(1, "R", "C");
		assertEquals("MOVIMIENTOS", ManagedConnectionFactoryImpl.mapas.get("M2KCTA").oTablasSal[0].sNombre);
		assertEquals(4, MapaProvider.getInstance().getMapa("M2KCTA").oTablasSal[0].nCols);
		assertNull(MapaProvider.getInstance().getMapa("NOEXISTE"));
		// Counts this process's open descriptors under /proc. Twenty more getMapa calls must add
		// fewer than ten, so reading a map must not leave files open.
		int nAbiertos = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			MapaProvider.getInstance().getMapa("M2KCTA");
		assertTrue(new File("/proc/self/fd").list().length < nAbiertos + 10);
	}

	@Test
	public void conectaEnContenedorYReusaAlCerrar() throws Exception
	{
		GenericConnectionManager cm = Ejemplo.manager(Host.fabrica(Host.puerto(), "PRUEBAS", "CLAVE01"));
		ConnectionFactoryImpl cf = (ConnectionFactoryImpl) cm.createConnectionFactory();
		ConnectionImpl c = (ConnectionImpl) cf.getConnection();
		assertArrayEquals(new String[] {"1000234567", "12"}, consulta(c, "5551234567"));
		c.close();
		// A second close must not throw, and afterwards the handle's calls fail with codes "(1)"
		// and "(3)".
		c.close();
		try
		{
			c.createInteraction();
			fail();
		}
		catch (ResourceException e)
		{
			assertTrue(e.getMessage().startsWith("(1)"));
		}
		try
		{
			c.getMetaData();
			fail();
		}
		catch (ResourceException e)
		{
			assertTrue(e.getMessage().startsWith("(3)"));
		}
		ConnectionImpl c2 = (ConnectionImpl) cf.getConnection();
		assertArrayEquals(new String[] {"1000876543", "2"}, consulta(c2, "5559876543"));
		// The two handles came one after the other from one managed connection, so the pool reused
		// the signed-on session.
		assertEquals(1, cm.getConnectionCount());
		c2.close();
		cm.doStop();
	}

	@Test
	public void conectaSinContenedor() throws Exception
	{
		ManagedConnectionFactoryImpl mcf = Host.fabrica(Host.puerto(), "PRUEBAS", "CLAVE01");
		ManagedConnectionFactoryImpl.mapas = null;
		ConnectionImpl c = (ConnectionImpl) ((ConnectionFactoryImpl) mcf.createConnectionFactory()).getConnection();
		assertArrayEquals(new String[] {"1000234567", "12"}, consulta(c, "5551234567"));
		// The managed connection is taken from the handle's private field mc before close, because
		// without a container closing the handle destroys it.
		Field campo = ConnectionImpl.class.getDeclaredField("mc");
		campo.setAccessible(true);
		ManagedConnectionImpl mc = (ManagedConnectionImpl) campo.get(c);
		c.close();
		try
		{
			// With the session destroyed, sending a key must fail with IOException.
			mc.enviaComando(-1, null, true, ManagedConnectionImpl.ENTER, 0);
			fail();
		}
		catch (IOException e)
		{
		}
	}

	@Test
	public void firmaRechazadaOHostInalcanzableBloqueanLaRegion() throws Exception
	{
		ManagedConnectionFactoryImpl mcf = Host.fabrica(Host.puerto(), "R1", "MALA");
		try
		{
			// A wrong password brings the sign-on screen back. The error starts with "(5)" and
			// ends with the host's last non-blank line.
			mcf.createManagedConnection(null, null);
			fail();
		}
		catch (ResourceException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("(5)") && e.getMessage().endsWith("USUARIO O CLAVE NO VALIDOS"));
		}
		// Even with the right password, the pair is now blocked, so the attempt fails with "(40)"
		// until restart.
		mcf.setClave("CLAVE01");
		try
		{
			mcf.createManagedConnection(null, null);
			fail();
		}
		catch (ResourceException e)
		{
			assertTrue(e.getMessage().startsWith("(40)"));
		}
		ServiceStatusManager.restart();
		mcf.createManagedConnection(null, null).destroy();

		// An unknown sign-on transaction leaves no input field, so the message quotes the host's
		// reply.
		mcf.setMetodoLogin("CESX");
		try
		{
			mcf.createManagedConnection(null, null);
			fail();
		}
		catch (ResourceException e)
		{
			assertTrue(e.getMessage(), e.getMessage().endsWith("TRANSACCION CESX NO RECONOCIDA"));
		}
		// A failure with no message of its own is named by its class
		ServiceStatusManager.restart();
		mcf.setMetodoLogin("CESN");
		// The longer password runs into a protected position while it is being typed.
		mcf.setClave("CLAVE0123");
		try
		{
			mcf.createManagedConnection(null, null);
			fail();
		}
		catch (ResourceException e)
		{
			assertTrue(e.getMessage(), e.getMessage().endsWith(IsProtectedException.class.getName()));
		}
		// The first attempt fails while signing on with "(5)" and blocks the pair, so the second
		// is refused with "(40)".
		ManagedConnectionFactoryImpl inalcanzable = Host.fabrica(Host.libre(), "R2", "CLAVE01");
		for (String sInicio : new String[] {"(5)", "(40)"})
		{
			try
			{
				inalcanzable.createManagedConnection(null, null);
				fail();
			}
			catch (ResourceException e)
			{
				assertTrue(e.getMessage().startsWith(sInicio));
			}
		}
	}

	@Test
	public void informacionDePantallaYMetadatos() throws Exception
	{
		ManagedConnectionImpl mc = Host.conexion();
		ConnectionImpl c = (ConnectionImpl) mc.getConnection(null, null);
		assertTrue(c.getDisplay().startsWith(" M2K000"));
		assertTrue(c.verificaNuevaPantalla("M2KCTA"));
		consulta(c, "5559876543");
		String[] sLineas = c.getDisplay().split("\n");
		assertEquals(24, sLineas.length);
		assertEquals("SALDO:    -75.25", sLineas[6].trim());
		assertEquals("M2KCTA", c.getNombrePantalla("M2KCTA"));
		assertFalse(c.verificaNuevaPantalla("M2KCTA"));
		assertFalse(((ConnectionFactoryImpl) Host.fabrica(1, "R", "C").createConnectionFactory()).getMetaData()
			.supportsExecuteWithInputRecordOnly());
		assertEquals("CICS M2K", c.getMetaData().getEISProductName());
		assertEquals("CICS M2K", mc.getMetaData().getEISProductName());
		mc.destroy();
	}

	@Test
	public void terminalRechazaPosicionProtegidaYAvisaLineaCaida() throws Exception
	{
		ManagedConnectionImpl mc = Host.conexion();
		try
		{
			// Position 0 of the signed-on screen is expected to be protected. Since bEnvia is
			// false, the failure comes from typing alone, and nothing is sent.
			mc.enviaComando(0, "X", false, ManagedConnectionImpl.ENTER, 0);
			fail();
		}
		catch (IsProtectedException e)
		{
		}
		mc.destroy();

		// A relay between the terminal and the stand-in: once cut, it passes no more of the host's
		// bytes and drops the line when the terminal sends its next key
		final ServerSocket oRelevo = new ServerSocket(0);
		final AtomicBoolean bCortado = new AtomicBoolean();
		new Thread(() -> {
			// The relay accepts the terminal, opens its own line to the host, and copies both
			// ways, with host-to-terminal on a second thread.
			try (ServerSocket oEscucha = oRelevo; Socket oTerminal = oEscucha.accept(); Socket oHost = new Socket("127.0.0.1", Host.puerto()))
			{
				new Thread(() -> copia(oHost, oTerminal, bCortado, false)).start();
				copia(oTerminal, oHost, bCortado, true);
			}
			catch (Exception e)
			{
			}
		}).start();
		ManagedConnectionFactoryImpl mcf = Host.fabrica(oRelevo.getLocalPort(), "R3", "CLAVE01");
		// A 60-second timeout lets the test tell the dropped line apart from a timeout, since the
		// IOException must come well before it.
		mcf.setPantallaTimeOut(60000L);
		mc = (ManagedConnectionImpl) mcf.createManagedConnection(null, null);
		final AtomicBoolean bError = new AtomicBoolean();
		mc.addConnectionEventListener(new ConnectionEventListener()
		{
			public void connectionErrorOccurred(ConnectionEvent event)
			{
				bError.set(true);
			}

			public void connectionClosed(ConnectionEvent event)
			{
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
		// The cut comes after sign-on, so the ENTER below is the next key. The relay then closes
		// both sockets, the terminal's reader sees end of stream, status raises the error event,
		// and desconecta wakes espera, which throws IOException.
		bCortado.set(true);
		long nInicio = System.currentTimeMillis();
		try
		{
			mc.enviaComando(-1, null, true, ManagedConnectionImpl.ENTER, 0);
			fail();
		}
		catch (IOException e)
		{
			assertTrue(System.currentTimeMillis() - nInicio < 60000);
		}
		// The error event that status raised reached the listener.
		assertTrue(bError.get());
	}

	/** Passes bytes from oDe to oA; once cut, drops them, or ends the line when bCorta */
	private static void copia(Socket oDe, Socket oA, AtomicBoolean bCortado, boolean bCorta)
	{
		try
		{
			InputStream oEntrada = oDe.getInputStream();
			byte[] nBytes = new byte[4096];
			for (int n; (n = oEntrada.read(nBytes)) > 0;)
			{
				// On the terminal-to-host side, a cut ends the loop, and the caller's
				// try-with-resources then closes both sockets. On the other side, bytes after the
				// cut are read and dropped.
				if (bCortado.get() && bCorta)
					break;
				if (!bCortado.get())
					oA.getOutputStream().write(nBytes, 0, n);
			}
		}
		catch (IOException e)
		{
		}
	}
}
