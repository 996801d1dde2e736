/*
 * Exercises ConnectionImpl and MapaPantalla against the HostM2K process that Host starts, through
 * one managed connection opened before the class and destroyed after it. Each query goes through
 * consulta, which turns name/value pairs into the two arrays ejecutaConsulta takes for the M2KCTA
 * map. columna then reads one column out of the MOVIMIENTOS rows of the returned bean.
 * ServiceStatusManager is restarted before the class and after each test, so an entry blocked by
 * one test cannot make a later one fail.
 */
package com.draralor.crm.scrapy;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries, their errors, updates, blocked screens, the CCI interaction and the map rules, run on
 * the shipped map against the stand-in host
 */
public class ConsultaTest
{
	/**
	 * Shared by every test, so the host session behind it keeps whatever screen the previous test
	 * left.
	 */
	private static ManagedConnectionImpl mc;
	private static ConnectionImpl c;

	@BeforeClass
	public static void conecta() throws Exception
	{
		ServiceStatusManager.restart();
		mc = Host.conexion();
		c = (ConnectionImpl) mc.getConnection(null, null);
	}

	@After
	public void habilita() throws Exception
	{
		ServiceStatusManager.restart();
	}

	@AfterClass
	public static void desconecta() throws Exception
	{
		mc.destroy();
	}

	/**
	 * Assumes bean is a Map whose MOVIMIENTOS entry is a Map array; any other shape throws
	 * ClassCastException. Values keep the row order of that array.
	 */
	private static List<String> columna(Object bean, String sColumna)
	{
		List<String> valores = new ArrayList<String>();
		for (Map renglon : (Map[]) ((Map) bean).get("MOVIMIENTOS"))
			valores.add((String) renglon.get(sColumna));
		return valores;
	}

	/**
	 * Arguments alternate name, value; the integer halving drops an unpaired last argument, so
	 * five arguments give two pairs.
	 */
	private static Object consulta(String... sParams) throws Exception
	{
		String[] nombres = new String[sParams.length / 2], valores = new String[sParams.length / 2];
		for (int i = 0; i < nombres.length; i++)
		{
			nombres[i] = sParams[2 * i];
			valores[i] = sParams[2 * i + 1];
		}
		return c.ejecutaConsulta("M2KCTA", nombres, valores);
	}

	@Test
	public void consultaLeeCuentaYMovimientosDeTodasLasPaginas() throws Exception
	{
		// Twelve movements need at least twelve rows, but the host pages ten rows at a time, so a
		// count of 12 ending in folio 0001 shows the map followed every page. Folios run down from
		// 0012 because the host lists the newest first.
		Map bean = (Map) consulta("TELEFONO", "5551234567");
		assertEquals("JUAN PEREZ LOPEZ", bean.get("NOMBRE"));
		assertEquals("1520.50", bean.get("SALDO"));
		assertEquals("A", bean.get("ESTATUS"));
		assertEquals(12, columna(bean, "FOLIO").size());
		assertEquals("0012", columna(bean, "FOLIO").get(0));
		assertEquals("0001", columna(bean, "FOLIO").get(11));
		assertEquals("BONIFICACION POR PORTABILIDAD NUMERICA", columna(bean, "CONCEPTO").get(5));
		assertEquals("CARGO POR LLAMADAS DE LARGA DISTANCIA", columna(bean, "CONCEPTO").get(9));
	}

	@Test
	public void errorDelHostYParametroLargo() throws Exception
	{
		try
		{
			// An unregistered phone makes the host write its error line, which the query must
			// surface as IOHError with code -1 and that text.
			consulta("TELEFONO", "5550000000");
			fail();
		}
		catch (IOHError e)
		{
			assertEquals(-1, e.nError);
			assertEquals("ERROR: TELEFONO 5550000000 NO REGISTRADO", e.getMessage());
		}
		// The connection keeps the last error per map name; getMsgError prefixes the code in
		// parentheses.
		assertEquals(-1, c.numError("M2KCTA"));
		assertEquals("ERROR: TELEFONO 5550000000 NO REGISTRADO", c.msgError("M2KCTA"));
		assertEquals("(-1) ERROR: TELEFONO 5550000000 NO REGISTRADO", c.getMsgError("M2KCTA"));
		String sAntes = c.getDisplay();
		try
		{
			// Eleven digits do not fit the ten-character TELEFONO field (columns 12 to 21 of row 4
			// on the host screen). Code -10 is expected, and the unchanged display shows the
			// screen was left as it was.
			consulta("TELEFONO", "55512345678");
			fail();
		}
		catch (IOHError e)
		{
			assertEquals(-10, e.nError);
		}
		assertEquals(sAntes, c.getDisplay());
	}

	@Test
	public void actualizaEstatusConPF5() throws Exception
	{
		consulta("TELEFONO", "5559876543");
		// The host only takes PF5 while an account is shown, hence the query first; ESTATUS is the
		// one-character field at row 4, column 39.
		Map bean = (Map) c.ejecutaActualizacion("M2KCTA", new String[] {"ESTATUS"}, new String[] {"B"}, (short) 0xF5);
		assertEquals("B", bean.get("ESTATUS"));
		assertEquals("ESTATUS ACTUALIZADO A B", bean.get("MENSAJE"));
		// The change stays in the host's data, so this phone reads B for as long as the host
		// process lives.
		assertEquals("B", ((Map) consulta("TELEFONO", "5559876543")).get("ESTATUS"));
	}

	@Test
	public void consultaSinRespuestaBloqueaPantallaParaEsaEntrada() throws Exception
	{
		// The -1 timeout is in force only while lenta is created, and it is set back to 0 before
		// any query runs. The test expects lenta's query to time out and the shared connection not
		// to.
		MapaPantalla mapa = ManagedConnectionFactoryImpl.mapas.get("M2KCTA");
		mapa.nTimeOut = -1;
		ManagedConnectionImpl lenta = Host.conexion();
		mapa.nTimeOut = 0;
		try
		{
			lenta.ejecutaConsulta("M2KCTA", new String[] {"TELEFONO"}, new String[] {"5551234567"});
			fail();
		}
		catch (IOHTimeOutException e)
		{
		}
		// After the timeout that telephone entry on M2KCTA is blocked, so even the healthy
		// connection gets error (42); habilita lifts the block after the test.
		try
		{
			consulta("TELEFONO", "5551234567");
			fail();
		}
		catch (ResourceException e)
		{
			assertTrue(e.getMessage().startsWith("(42)"));
		}
		lenta.destroy();
	}

	/**
	 * Minimal MappedRecord that keeps only the record name, through which the test names the map
	 * to run.
	 */
	static class Mapeado extends HashMap implements MappedRecord
	{
		private String sNombre;

		public String getRecordName()
		{
			return sNombre;
		}

		public void setRecordName(String sNombre)
		{
			this.sNombre = sNombre;
		}

		public void setRecordShortDescription(String s)
		{
		}

		public String getRecordShortDescription()
		{
			return null;
		}
	}

	/**
	 * Output record; execute is expected to add the result bean at index 0.
	 */
	static class Indexado extends ArrayList implements IndexedRecord
	{
		public String getRecordName()
		{
			return null;
		}

		public void setRecordName(String s)
		{
		}

		public void setRecordShortDescription(String s)
		{
		}

		public String getRecordShortDescription()
		{
			return null;
		}
	}

	@Test
	public void interaccionCCI() throws Exception
	{
		Interaction interaccion = c.createInteraction();
		Mapeado entrada = new Mapeado();
		entrada.setRecordName("M2KCTA");
		entrada.put("TELEFONO", "5551234567");
		Indexado salida = new Indexado();
		// With a null InteractionSpec, the three-argument execute fills salida and returns true.
		// The two-argument form, which would have to build its own output record, is refused with
		// NotSupportedException.
		assertTrue(interaccion.execute(null, entrada, salida));
		assertEquals("1000234567", ((Map) salida.get(0)).get("CUENTA"));
		try
		{
			interaccion.execute(null, entrada);
			fail();
		}
		catch (NotSupportedException e)
		{
		}
	}

	@Test
	public void limitesDeFechaContadorYBusquedaDeRegistro() throws Exception
	{
		// A one-month range keeps folios 0010 to 0006, and MAXIMO 3 stops after the three newest
		// movements.
		assertEquals(java.util.Arrays.asList("0010", "0009", "0008", "0007", "0006"), columna(consulta("TELEFONO",
			"5551234567", "FECHAINI", "01/11/26", "FECHAFIN", "30/11/26"), "FOLIO"));
		assertEquals(java.util.Arrays.asList("0012", "0011", "0010"), columna(consulta("TELEFONO", "5551234567",
			"MAXIMO", "3"), "FOLIO"));
		// SELECCION marks the selection field of the row whose FOLIO matches, and the host answers
		// on screen row 23, which is index 22 of the display split into lines.
		consulta("TELEFONO", "5551234567", "SELECCION", "X", "FOLIO", "0003");
		assertEquals("MOVIMIENTO 0003 12/10/26 CARGO POR LLAMADAS DE LARGA DISTANCIA -45.30", c.getDisplay()
			.split("\n")[22].trim());
	}

	@Test
	public void cicloHastaMensajeXMLYRenglonVacio() throws Exception
	{
		// Rebuilds the map from the shipped XML with its loop turned from while to until and the
		// MAS name replaced by three blanks; it must still read all 12 movements.
		String sXml = new String(Files.readAllBytes(Paths.get("src/main/resources/mapas/M2KCTA.xml")), "UTF-8")
			.replace("name=\"MAS\"", "name=\"   \"").replace("\"while\"", "\"until\"");
		MapaPantalla hasta = new MapaPantalla(new ByteArrayInputStream(sXml.getBytes("UTF-8")));
		assertEquals(12, columna(hasta.ejecutaConsulta(mc, new String[] {"TELEFONO"},
			new String[] {"5551234567"}), "FOLIO").size());

		MapaPantalla mapa = MapaProvider.getInstance().getMapa("M2KCTA");
		// The same kind of query, given as an XML fragment instead of arrays.
		assertEquals("1000876543", ((Map) mapa.ejecutaConsulta(mc, "<TELEFONO>5559876543</TELEFONO>")).get("CUENTA"));

		consulta("TELEFONO", "5551234567");
		// Row 1 of the last page continues the concept of 0003: its date column is blank
		TablaPantalla tabla = mapa.oTablasSal[0];
		// With nColFin 2, registroVacio compares only the columns up to 2. There the continuation
		// row 1 is blank and row 0, the start of 0003, is not.
		tabla.nColFin = 2;
		assertTrue(mapa.registroVacio(mc, tabla, 1));
		assertFalse(mapa.registroVacio(mc, tabla, 0));
	}

	@Test
	public void clonTieneSusPropiasTablas()
	{
		MapaPantalla mapa = ManagedConnectionFactoryImpl.mapas.get("M2KCTA");
		// The clone must copy its output tables and their search field, so that changing the clone
		// leaves the shared map untouched.
		MapaPantalla clon = (MapaPantalla) mapa.clone();
		clon.oTablasSal[0].nRegBusc = 1;
		clon.oTablasSal[0].oCampoBuscaRegistro.sValor = "X";
		assertNotEquals(1, mapa.oTablasSal[0].nRegBusc);
		assertNotEquals("X", mapa.oTablasSal[0].oCampoBuscaRegistro.sValor);
	}
}
