/*
 * Holds one signed-on TN3270 session together with the screen maps that drive it. The constructor
 * connects a Terminal3270 and walks the sign-on screens. After that, MapaPantalla objects call
 * back into enviaComando, getSegmento and the other screen helpers to run queries and updates. The
 * container gets handles from getConnection, and this object reports handle closes and host drops
 * to its listeners. ServiceStatusManager is asked before work and told of failures, so a failing
 * region/user pair or query input is refused later.
 */
package com.draralor.crm.scrapy;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

import com.draralor.crm.scrapy.tn3270.RWTnAction;
import com.draralor.crm.scrapy.tn3270.Terminal3270;

/**
 * One TN3270 terminal session signed on to a CICS region, running the M2K screens through its
 * own copy of the screen maps. It hands out one ConnectionImpl at a time and is locked while that
 * handle is open.
 */
public class ManagedConnectionImpl implements ManagedConnection, RWTnAction
{
	/**
	 * AID codes as sent to the host; enviaComando masks each to one byte before sending.
	 */
	static final short ENTER = 0x7D, CLEAR = 0x6D, PF8 = 0xF8;

	/** Cuenta y telefono de la ultima consulta, ver MapaPantalla.conservaParametros */
	public String sCuenta = "";
	public String sTelefono = "";

	/** Posicion donde se teclea el id de la siguiente pantalla */
	public int nPosCursor;

	private Terminal3270 oTerminal;
	/**
	 * Maps a map id to its screen map; every query, update and error call looks up here.
	 */
	private Hashtable<String, MapaPantalla> mapas;
	/**
	 * The default wait for the keyboard, in milliseconds, used whenever a call passes 0.
	 */
	private long nTimeOut;
	private ConnectionImpl oConexion;
	private boolean bLock;
	private Vector<ConnectionEventListener> vListeners = new Vector<ConnectionEventListener>();
	private PrintWriter writer;

	/**
	 * Connects and signs on: logon, sign-on transaction with user and password, then the
	 * application's transaction. Any failure blocks the region/user pair.
	 */
	public ManagedConnectionImpl(String host, Integer puerto, String cics, String cmdLogin,
			String usuario, String clave, String transaccion, String region,
			Long pantallaTimeOut, Hashtable<String, MapaPantalla> mapas, String metodoLogin)
			throws ResourceException
	{
		// Checked before any socket is opened, so a pair that is already blocked fails at once.
		ServiceStatusManager.verify(region, usuario);
		this.mapas = mapas;
		nTimeOut = pantallaTimeOut;
		oTerminal = new Terminal3270(this);
		try
		{
			oTerminal.conecta(host, puerto);
			// The first wait is for the host's opening screen to unlock the keyboard.
			espera(0);
			enviaComando(oTerminal.getCursor(), cmdLogin + " " + cics, true, ENTER, 0);
			enviaComando(-1, null, true, CLEAR, 0);
			enviaComando(oTerminal.getCursor(), metodoLogin, true, ENTER, 0);
			// The user is typed into the first input field without sending, so user and password
			// go to the host together with one ENTER.
			enviaComando(campoEntrada(0), usuario, false, ENTER, 0);
			enviaComando(campoEntrada(1), clave, true, ENTER, 0);
			// The sign-on screen comes back, with its message, when the host refuses
			if (oTerminal.campoEntrada(1) >= 0)
			{
				throw new com.draralor.crm.scrapy.tn3270.IOHUnexpectedScreenException(
					"Firma rechazada: " + ultimaLinea());
			}
			enviaComando(-1, null, true, CLEAR, 0);
			enviaComando(oTerminal.getCursor(), transaccion, true, ENTER, 0);
			// A screen with no input field after the transaction fails the sign-on. Otherwise the
			// cursor position is kept as the place where later screen ids are typed.
			campoEntrada(0);
			nPosCursor = oTerminal.getCursor();
		}
		catch (Exception e)
		{
			// The failure text uses the cause's message. When that message is null, the cause
			// itself is concatenated, which gives its class name.
			oTerminal.desconecta();
			ServiceStatusManager.disable(region, usuario);
			throw new ResourceException("(5). No fue posible firmarse en " + region + "["
				+ usuario + "]: " + (e.getMessage() != null ? e.getMessage() : e), e);
		}
	}

	/**
	 * Turns the terminal's -1 into an exception that quotes the host's last message line.
	 */
	private int campoEntrada(int n) throws com.draralor.crm.scrapy.tn3270.IOHUnexpectedScreenException
	{
		int nPos = oTerminal.campoEntrada(n);
		if (nPos < 0)
		{
			throw new com.draralor.crm.scrapy.tn3270.IOHUnexpectedScreenException(
				"Pantalla inesperada: " + ultimaLinea());
		}
		return nPos;
	}

	private String ultimaLinea()
	{
		// The screen has 24 lines of 80 columns. Scanning from the bottom finds the host's
		// message, and a fully blank screen gives "".
		String[] sLineas = getDisplay().split("\n");
		for (int i = sLineas.length - 1; i >= 0; i--)
		{
			if (sLineas[i].trim().length() > 0)
				return sLineas[i].trim();
		}
		return "";
	}

	private void espera(long nTiempo) throws Exception
	{
		try
		{
			// A map's own timeout wins when it is not 0
			oTerminal.espera(nTiempo != 0 ? nTiempo : nTimeOut);
		}
		catch (com.draralor.crm.scrapy.tn3270.IOHTimeOutException e)
		{
			// Rethrown as this package's IOHTimeOutException, which is the type ejecutaConsulta
			// catches to block a query.
			throw new IOHTimeOutException(e.getMessage());
		}
	}

	/**
	 * Types sTexto at nPos when nPos >= 0 and sTexto is not null, then sends the AID and waits
	 * when bEnvia is true
	 */
	public void enviaComando(int nPos, String sTexto, boolean bEnvia, short nTecla, long nTiempo)
			throws Exception
	{
		if (nPos >= 0 && sTexto != null)
			oTerminal.escribe(nPos, sTexto);
		if (bEnvia)
		{
			// Sending locks the keyboard, and espera blocks until the host's reply unlocks it. So
			// when this returns normally, the next call sees the answer screen.
			oTerminal.enviaAID(nTecla & 0xFF);
			espera(nTiempo);
		}
	}

	public void avanzaPantalla(long nTiempo) throws Exception
	{
		enviaComando(-1, null, true, PF8, nTiempo);
	}

	public void limpiaPantalla()
	{
		oTerminal.borraEntradas();
	}

	public void borraParametro(int nPos, int nTam) throws Exception
	{
		// Erase EOF from nPos to the end of the field; it also marks the field modified so it goes
		// out with the next key.
		oTerminal.borraFinCampo(nPos);
	}

	public String getSegmento(int nPos, int nTam)
	{
		return oTerminal.getSegmento(nPos, nTam);
	}

	public String getDisplay()
	{
		return oTerminal.getPantalla();
	}

	/**
	 * A query that times out blocks its screen for the same input
	 */
	public Object ejecutaConsulta(String sMapa, String[] nomParams, String[] params) throws Exception
	{
		// Blocked map/input combinations fail here before anything is sent. An id that is not in
		// mapas makes get return null, and the call ends in a NullPointerException.
		ServiceStatusManager.verify(sMapa, params);
		try
		{
			return mapas.get(sMapa).ejecutaConsulta(this, nomParams, params);
		}
		catch (IOHTimeOutException e)
		{
			ServiceStatusManager.disable(sMapa, params);
			throw e;
		}
	}

	public Object ejecutaActualizacion(String sMapa, String[] nomParams, String[] params,
			short nTeclaFuncion) throws Exception
	{
		return mapas.get(sMapa).ejecutaActualizacion(this, nomParams, params, nTeclaFuncion);
	}

	public String getMsgError(String sMapa)
	{
		// For example, nError -20 with message "X" gives "(-20) X".
		return "(" + numError(sMapa) + ") " + msgError(sMapa);
	}

	public int numError(String sMapa)
	{
		return mapas.get(sMapa).nError;
	}

	public String msgError(String sMapa)
	{
		return mapas.get(sMapa).sMensajeError;
	}

	public String getNombrePantalla(String sMapa)
	{
		return mapas.get(sMapa).getPantalla(this);
	}

	public boolean verificaNuevaPantalla(String sMapa) throws Exception
	{
		return mapas.get(sMapa).verificaNuevaPantalla(this);
	}

	public boolean isLock()
	{
		return bLock;
	}

	public Object getConnection(Subject subject, ConnectionRequestInfo cxRequestInfo)
			throws ResourceException
	{
		// cleanup first invalidates any earlier handle, so at most one ConnectionImpl is live for
		// each managed connection.
		cleanup();
		oConexion = new ConnectionImpl(this);
		bLock = true;
		return oConexion;
	}

	/**
	 * Called by the handle: invalidates it, unlocks and tells the listeners
	 */
	public void close()
	{
		// The handle is read before cleanup clears it. A second close then finds null and sends no
		// event.
		ConnectionImpl oHandle = oConexion;
		cleanup();
		if (oHandle != null)
			avisa(ConnectionEvent.CONNECTION_CLOSED, oHandle, null);
	}

	public void cleanup()
	{
		// The container calls cleanup before it puts the connection back in its pool, and the
		// terminal session stays signed on.
		if (oConexion != null)
			oConexion.invalidate();
		oConexion = null;
		bLock = false;
	}

	public void destroy() throws ResourceException
	{
		cleanup();
		// desconecta clears the connected flag before closing, so this deliberate end produces no
		// status callback.
		oTerminal.desconecta();
	}

	private void avisa(int nTipo, ConnectionImpl oHandle, Exception e)
	{
		ConnectionEvent oEvento = new ConnectionEvent(this, nTipo, e);
		oEvento.setConnectionHandle(oHandle);
		// Iterates over a copy, so a listener that adds or removes listeners, or destroys this
		// connection, does not disturb the loop.
		for (ConnectionEventListener oListener : new Vector<ConnectionEventListener>(vListeners))
		{
			if (nTipo == ConnectionEvent.CONNECTION_CLOSED)
				oListener.connectionClosed(oEvento);
			else
				oListener.connectionErrorOccurred(oEvento);
		}
	}

	/**
	 * Not supported: a handle stays with the managed connection that made it
	 */
	public void associateConnection(Object connection) throws ResourceException
	{
		throw new NotSupportedException("(7). associateConnection no soportado");
	}

	public void addConnectionEventListener(ConnectionEventListener listener)
	{
		vListeners.add(listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener)
	{
		vListeners.remove(listener);
	}

	public XAResource getXAResource() throws ResourceException
	{
		throw new NotSupportedException("(11). Transacciones no soportadas");
	}

	public LocalTransaction getLocalTransaction() throws ResourceException
	{
		throw new NotSupportedException("(11). Transacciones no soportadas");
	}

	public ManagedConnectionMetaData getMetaData() throws ResourceException
	{
		return new ConnectionMetaDataImpl();
	}

	public void setLogWriter(PrintWriter writer) throws ResourceException
	{
		this.writer = writer;
	}

	public PrintWriter getLogWriter() throws ResourceException
	{
		return writer;
	}

	/**
	 * The host ending the line tells the container, which destroys this connection
	 */
	public void status(int status)
	{
		// Called from the terminal's reader thread; READY and X_WAIT are ignored. The event
		// carries the current handle, which is null when no handle is out.
		if (status == DISCONNECTED_BY_REMOTE_HOST || status == CONNECTION_ERROR)
		{
			avisa(ConnectionEvent.CONNECTION_ERROR_OCCURRED, oConexion,
				new ResourceException("(13). El host termino la conexion"));
		}
	}

	public void incomingData()
	{
	}

	public void cursorMove(int row, int col)
	{
	}

	public void broadcastMessage(String msg)
	{
	}

	public void beep()
	{
	}
}
