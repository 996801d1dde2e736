/*
 * Emulates a 24x80 TN3270 display over a plain telnet socket. A daemon reader thread started by
 * conecta splits the incoming stream into records at IAC EOR and answers option negotiation. It
 * applies each 3270 command to a 1920-byte buffer, where every position holds either a character
 * or a field attribute. Callers type with escribe, send keys with enviaAID, and then block in
 * espera until a record's WCC restores the keyboard. Buffer access from both threads goes through
 * this object's lock, and espera's wake-ups go through oEspera.
 */
package com.draralor.crm.scrapy.tn3270;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Terminal TN3270 modelo 2 (24 x 80). Negocia telnet, guarda el buffer de pantalla con sus
 * campos, escribe en el, envia teclas AID y avisa a su RWTnAction de lo que recibe.
 */
public class Terminal3270 implements Runnable
{
	public static final int COLUMNAS = 80;
	/**
	 * 1920 positions. Every address here is reduced modulo this, so position 1919 is followed by
	 * position 0.
	 */
	public static final int TAMANO = 24 * COLUMNAS;
	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251,
		SB = 250, SE = 240, EOR = 239;
	private static final int BINARY = 0, TERMINAL_TYPE = 24, OPCION_EOR = 25;
	private static final int CLEAR = 0x6D, PA1 = 0x6C, PA2 = 0x6E, PA3 = 0x6B, SIN_AID = 0x60;
	private static final Charset EBCDIC = Charset.forName("Cp037");
	/** Codigos de 6 bits de las direcciones de 12 bits */
	private static final byte[] CODIGOS = new BigInteger("40C1C2C3C4C5C6C7C8C94A4B4C4D4E4F"
		+ "50D1D2D3D4D5D6D7D8D95A5B5C5D5E5F6061E2E3E4E5E6E7E8E96A6B6C6D6E6F"
		+ "F0F1F2F3F4F5F6F7F8F97A7B7C7D7E7F", 16).toByteArray();

	private final RWTnAction oAccion;
	private final WaitObject oEspera = new WaitObject();
	private Socket oSocket;
	private OutputStream oSalida;
	/**
	 * Holds one byte per position: a character or an attribute, where 0 is a null shown as blank.
	 * The attribute bits used are 0x20 for protected and 0x01 for modified (MDT).
	 */
	private final byte[] nDatos = new byte[TAMANO];
	private final boolean[] bAtributo = new boolean[TAMANO];
	private int nCursor;
	/**
	 * Kept so that a Read Modified from the host is answered with the key that was sent last.
	 */
	private int nUltimoAID = SIN_AID;
	/**
	 * Starts locked, so the first espera waits for the host's first record that restores the
	 * keyboard.
	 */
	private volatile boolean bBloqueado = true;
	private volatile boolean bConectado;

	public Terminal3270(RWTnAction oAccion)
	{
		this.oAccion = oAccion;
	}

	public void conecta(String sHost, int nPuerto) throws IOException
	{
		oSocket = new Socket(sHost, nPuerto);
		oSalida = oSocket.getOutputStream();
		bConectado = true;
		Thread oLector = new Thread(this, "tn3270 " + sHost + ":" + nPuerto);
		oLector.setDaemon(true);
		oLector.start();
	}

	/**
	 * Cierra la sesion sin avisar al RWTnAction
	 */
	public void desconecta()
	{
		// Cleared first so that the reader, when it fails on the closed socket, reports nothing
		// through termina.
		bConectado = false;
		try
		{
			if (oSocket != null)
				oSocket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		synchronized (oEspera)
		{
			oEspera.notifyAll();
		}
	}

	/**
	 * Lee los registros del host hasta que termina la linea
	 */
	public void run()
	{
		ByteArrayOutputStream oRegistro = new ByteArrayOutputStream();
		try
		{
			InputStream oEntrada = oSocket.getInputStream();
			int b;
			while ((b = oEntrada.read()) >= 0)
			{
				if (b != IAC)
				{
					oRegistro.write(b);
					continue;
				}
				// After IAC, a second IAC is a literal 255 data byte and EOR ends a record. The
				// option byte after DONT or WONT is read and ignored, and any other command byte
				// is dropped.
				int nOrden = oEntrada.read();
				if (nOrden == IAC)
					oRegistro.write(IAC);
				else if (nOrden == EOR)
				{
					procesaRegistro(oRegistro.toByteArray());
					oRegistro.reset();
				}
				else if (nOrden == DO || nOrden == WILL)
					negocia(nOrden, oEntrada.read());
				else if (nOrden == DONT || nOrden == WONT)
					oEntrada.read();
				else if (nOrden == SB)
					subnegocia(oEntrada);
			}
			// End of stream means the host closed the line. An IOException, including the one
			// caused by desconecta, is only reported while the connection is still marked open.
			termina(RWTnAction.DISCONNECTED_BY_REMOTE_HOST);
		}
		catch (IOException e)
		{
			termina(RWTnAction.CONNECTION_ERROR);
		}
	}

	private void termina(int nEstado)
	{
		if (bConectado)
		{
			oAccion.status(nEstado);
			desconecta();
		}
	}

	/**
	 * Acepta BINARY y EOR en ambos sentidos y TERMINAL-TYPE de este lado; rechaza lo demas,
	 * TN3270E incluido
	 */
	private void negocia(int nOrden, int nOpcion) throws IOException
	{
		// For example, DO TERMINAL-TYPE gets WILL, WILL TERMINAL-TYPE gets DONT, and DO for an
		// option not listed gets WONT.
		boolean bAcepta = nOpcion == BINARY || nOpcion == OPCION_EOR
			|| (nOpcion == TERMINAL_TYPE && nOrden == DO);
		if (nOrden == DO)
			envia(new byte[] {(byte) IAC, (byte) (bAcepta ? WILL : WONT), (byte) nOpcion});
		else
			envia(new byte[] {(byte) IAC, (byte) (bAcepta ? DO : DONT), (byte) nOpcion});
	}

	private void subnegocia(InputStream oEntrada) throws IOException
	{
		int nOpcion = oEntrada.read(), nTipo = oEntrada.read(), b;
		while ((b = oEntrada.read()) >= 0 && !(b == IAC && oEntrada.read() == SE))
			;
		// Type 1 asks for the terminal type; the reply is IAC SB TERMINAL-TYPE 0, then the name,
		// then IAC SE.
		if (nOpcion == TERMINAL_TYPE && nTipo == 1)
		{
			ByteArrayOutputStream oRespuesta = new ByteArrayOutputStream();
			oRespuesta.write(new byte[] {(byte) IAC, (byte) SB, TERMINAL_TYPE, 0});
			oRespuesta.write("IBM-3278-2".getBytes("US-ASCII"));
			oRespuesta.write(new byte[] {(byte) IAC, (byte) SE});
			envia(oRespuesta.toByteArray());
		}
	}

	private void procesaRegistro(byte[] nRegistro) throws IOException
	{
		if (nRegistro.length == 0)
			return;
		int nWcc = 0;
		// Each command is matched in both of its code forms. Write keeps the buffer, Erase/Write
		// clears it first, and Erase All Unprotected clears input and always restores the
		// keyboard. Read Modified is answered with the last AID, and any other command changes
		// nothing.
		switch (nRegistro[0] & 0xFF)
		{
			case 0xF1: case 0x01:
				nWcc = escribeRegistro(nRegistro, false);
				break;
			case 0xF5: case 0x05: case 0x7E: case 0x0D:
				nWcc = escribeRegistro(nRegistro, true);
				break;
			case 0x6F: case 0x0F:
				borraEntradas();
				nWcc = 0x02;
				break;
			case 0xF6: case 0x06: case 0x6E: case 0x0E:
				enviaRegistro(leeModificados(nUltimoAID));
				break;
		}
		oAccion.incomingData();
		// WCC bit 0x04 rings the alarm. Bit 0x02 restores the keyboard, which wakes espera and
		// reports READY.
		if ((nWcc & 0x04) != 0)
			oAccion.beep();
		if ((nWcc & 0x02) != 0)
		{
			bBloqueado = false;
			synchronized (oEspera)
			{
				oEspera.notifyAll();
			}
			oAccion.status(RWTnAction.READY);
		}
	}

	/**
	 * Aplica un Write o Erase/Write con sus ordenes al buffer y regresa el WCC
	 */
	private synchronized int escribeRegistro(byte[] r, boolean bBorra)
	{
		// A plain Write continues from the cursor, while Erase/Write starts from position 0.
		int nDir = nCursor;
		if (bBorra)
		{
			Arrays.fill(nDatos, (byte) 0);
			Arrays.fill(bAtributo, false);
			nDir = nCursor = 0;
		}
		// r[0] is the command and r[1] the WCC, and orders start at index 2. A WCC with 0x01 set
		// clears every field's MDT before the data is applied.
		int nWcc = r.length > 1 ? r[1] & 0xFF : 0;
		if ((nWcc & 0x01) != 0)
			for (int i = 0; i < TAMANO; i++)
				if (bAtributo[i])
					nDatos[i] &= ~0x01;
		for (int i = 2; i < r.length; i++)
		{
			switch (r[i] & 0xFF)
			{
				case 0x1D: // SF
					// SF stores the next byte as an attribute at nDir, and writing then moves past
					// it.
					ponAtributo(nDir, r[++i]);
					nDir = avanza(nDir);
					break;
				case 0x29: // SFE
				case 0x2C: // MF
					boolean bSFE = (r[i] & 0xFF) == 0x29;
					// Each pair is a type and a value, and only type 0xC0, the field attribute, is
					// kept. For example, 29 01 C0 20 leaves i on the 20, and the outer loop steps
					// past it. MF changes an attribute only where one already stands.
					int nPares = r[++i] & 0xFF;
					byte nAtributo = bSFE ? 0 : nDatos[nDir];
					for (int k = 0; k < nPares; k++, i += 2)
						if ((r[i + 1] & 0xFF) == 0xC0)
							nAtributo = r[i + 2];
					if (bSFE || bAtributo[nDir])
						ponAtributo(nDir, nAtributo);
					nDir = avanza(nDir);
					break;
				case 0x11: // SBA
					nDir = direccion(r[i + 1], r[i + 2]);
					i += 2;
					break;
				case 0x28: // SA
					i += 2;
					break;
				case 0x13: // IC
					nCursor = nDir;
					break;
				case 0x05: // PT
					nDir = siguienteEntrada(nDir);
					break;
				case 0x3C: // RA
					int nFin = direccion(r[i + 1], r[i + 2]);
					// i+3 lands on the fill character, or on GE, in which case the byte after it
					// is used. The fill stops just before nFin, so an end equal to the start fills
					// the whole buffer.
					i += 3;
					if ((r[i] & 0xFF) == 0x08)
						i++;
					do
					{
						ponCaracter(nDir, r[i]);
						nDir = avanza(nDir);
					}
					while (nDir != nFin);
					break;
				case 0x12: // EUA
					int nHasta = direccion(r[i + 1], r[i + 2]);
					i += 2;
					do
					{
						// EUA clears only unprotected data positions and leaves attributes and
						// protected text.
						if (!bAtributo[nDir] && !protegido(nDir))
							nDatos[nDir] = 0;
						nDir = avanza(nDir);
					}
					while (nDir != nHasta);
					break;
				case 0x08: // GE
					// GE skips to the following byte and falls through, so that byte is stored as
					// the character.
					i++;
				default:
					ponCaracter(nDir, r[i]);
					nDir = avanza(nDir);
			}
		}
		return nWcc;
	}

	private void ponAtributo(int nPos, byte nAtributo)
	{
		bAtributo[nPos] = true;
		nDatos[nPos] = nAtributo;
	}

	private void ponCaracter(int nPos, byte nCaracter)
	{
		bAtributo[nPos] = false;
		nDatos[nPos] = nCaracter;
	}

	private static int avanza(int nPos)
	{
		return (nPos + 1) % TAMANO;
	}

	private static int direccion(byte b1, byte b2)
	{
		// When the top two bits of the first byte are 0, the two bytes form a 14-bit address, so
		// 01 00 gives 256. Otherwise each byte gives 6 bits, so C1 50 gives 1*64+16 = 80, which is
		// row 2, column 1.
		if ((b1 & 0xC0) == 0)
			return ((b1 & 0x3F) << 8 | (b2 & 0xFF)) % TAMANO;
		return ((b1 & 0x3F) << 6 | (b2 & 0x3F)) % TAMANO;
	}

	/**
	 * Posicion del atributo del campo que contiene nPos, -1 en una pantalla sin formato
	 */
	private int atributo(int nPos)
	{
		for (int i = 0; i < TAMANO; i++)
		{
			// Walks back from nPos itself and wraps around. For example, nPos 5 checks 5, 4, ...,
			// 0, 1919, and so on.
			int j = (nPos - i + TAMANO) % TAMANO;
			if (bAtributo[j])
				return j;
		}
		return -1;
	}

	private boolean protegido(int nPos)
	{
		int nAtributo = atributo(nPos);
		// An attribute position counts as protected, and on an unformatted screen no position is
		// protected.
		return nAtributo == nPos || (nAtributo >= 0 && (nDatos[nAtributo] & 0x20) != 0);
	}

	private int siguienteEntrada(int nPos)
	{
		for (int i = 0; i < TAMANO; i++)
		{
			int j = (nPos + i) % TAMANO;
			// The search includes nPos and returns the position after the first unprotected
			// attribute, or 0 when there is none.
			if (bAtributo[j] && (nDatos[j] & 0x20) == 0)
				return avanza(j);
		}
		return 0;
	}

	/**
	 * Posicion del primer caracter del campo de entrada numero n (desde 0), -1 si no lo hay
	 */
	public synchronized int campoEntrada(int n)
	{
		// n only counts down on unprotected attributes, so n 1 gives the position after the second
		// one from the top.
		for (int i = 0; i < TAMANO; i++)
			if (bAtributo[i] && (nDatos[i] & 0x20) == 0 && n-- == 0)
				return avanza(i);
		return -1;
	}

	/**
	 * Teclea el texto desde nPos y enciende el MDT de su campo
	 */
	public synchronized void escribe(int nPos, String sTexto) throws IsProtectedException
	{
		byte[] nTexto = sTexto.getBytes(EBCDIC);
		for (int i = 0; i < nTexto.length; i++)
		{
			int p = (nPos + i) % TAMANO;
			// Stops at the first protected position, and the bytes typed before it stay in the
			// buffer.
			if (protegido(p))
				throw new IsProtectedException();
			nDatos[p] = nTexto[i];
			int nAtributo = atributo(p);
			if (nAtributo >= 0)
				nDatos[nAtributo] |= 0x01;
		}
		nCursor = (nPos + nTexto.length) % TAMANO;
		// The listener gets a 1-based row and column, so nCursor 85 gives row 2, column 6.
		oAccion.cursorMove(nCursor / COLUMNAS + 1, nCursor % COLUMNAS + 1);
	}

	/**
	 * Erase Input: limpia los campos no protegidos y apaga su MDT, sin enviar nada
	 */
	public synchronized void borraEntradas()
	{
		// Starts from the attribute that governs position 0, found by looking back from the last
		// position, because a field can wrap from the end of the screen to its start.
		int nAtributo = atributo(TAMANO - 1), nPrimera = -1;
		// Data is cleared where its field is unprotected. On an unformatted screen, where
		// nAtributo stays -1, every position is cleared.
		for (int i = 0; i < TAMANO; i++)
		{
			if (bAtributo[i])
			{
				nAtributo = i;
				if ((nDatos[i] & 0x20) == 0)
				{
					nDatos[i] &= ~0x01;
					if (nPrimera < 0)
						nPrimera = avanza(i);
				}
			}
			else if (nAtributo < 0 || (nDatos[nAtributo] & 0x20) == 0)
				nDatos[i] = 0;
		}
		nCursor = Math.max(nPrimera, 0);
	}

	/**
	 * Erase EOF: limpia desde nPos hasta el fin de su campo
	 */
	public synchronized void borraFinCampo(int nPos) throws IsProtectedException
	{
		if (protegido(nPos))
			throw new IsProtectedException();
		int nAtributo = atributo(nPos);
		for (int p = nPos; !bAtributo[p]; p = avanza(p))
		{
			nDatos[p] = 0;
			// With no attribute anywhere, the loop would never find one, so an unformatted screen
			// is cleared only up to the last position.
			if (nAtributo < 0 && p == TAMANO - 1)
				break;
		}
		if (nAtributo >= 0)
			nDatos[nAtributo] |= 0x01;
	}

	/**
	 * Envia una tecla AID y bloquea el teclado hasta que el host lo restaure
	 */
	public void enviaAID(int nAID) throws IOException
	{
		byte[] nRegistro;
		synchronized (this)
		{
			// Locked before sending, so a following espera cannot return on the previous restore.
			bBloqueado = true;
			nUltimoAID = nAID;
			if (nAID == CLEAR)
			{
				Arrays.fill(nDatos, (byte) 0);
				Arrays.fill(bAtributo, false);
				nCursor = 0;
			}
			// CLEAR also empties the local buffer. CLEAR and the PA keys send only the AID byte,
			// and the other keys send the modified fields.
			if (nAID == CLEAR || nAID == PA1 || nAID == PA2 || nAID == PA3)
				nRegistro = new byte[] {(byte) nAID};
			else
				nRegistro = leeModificados(nAID);
		}
		oAccion.status(RWTnAction.X_WAIT);
		enviaRegistro(nRegistro);
	}

	/**
	 * Read Modified: AID, cursor y los campos con MDT, o todo el buffer sin formato
	 */
	private synchronized byte[] leeModificados(int nAID)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(nAID);
		escribeDireccion(o, nCursor);
		// atributo(0) scans the whole buffer, so any attribute at all marks the screen as
		// formatted.
		boolean bFormato = atributo(0) >= 0;
		for (int i = 0; i < TAMANO; i++)
		{
			if (!bFormato && nDatos[i] != 0)
				o.write(nDatos[i]);
			if (bFormato && bAtributo[i] && (nDatos[i] & 0x01) != 0)
			{
				// Each modified field goes out as SBA, the address of its first character, and its
				// non-null characters; nulls are left out.
				o.write(0x11);
				escribeDireccion(o, avanza(i));
				for (int p = avanza(i); !bAtributo[p]; p = avanza(p))
					if (nDatos[p] != 0)
						o.write(nDatos[p]);
			}
		}
		return o.toByteArray();
	}

	private static void escribeDireccion(ByteArrayOutputStream o, int nPos)
	{
		// The 12-bit form: the high 6 bits, then the low 6, each through CODIGOS. For example,
		// position 85 uses entries 1 and 21.
		o.write(CODIGOS[nPos >> 6]);
		o.write(CODIGOS[nPos & 0x3F]);
	}

	private void enviaRegistro(byte[] nRegistro) throws IOException
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte b : nRegistro)
		{
			o.write(b);
			// A data byte of 255 is doubled so the host does not take it as IAC. The closing IAC
			// EOR ends the record.
			if ((b & 0xFF) == IAC)
				o.write(IAC);
		}
		o.write(IAC);
		o.write(EOR);
		envia(o.toByteArray());
	}

	private void envia(byte[] nBytes) throws IOException
	{
		// The reader thread and the callers' threads both write, so writes are serialised on the
		// stream.
		synchronized (oSalida)
		{
			oSalida.write(nBytes);
			oSalida.flush();
		}
	}

	/**
	 * Espera a que el host restaure el teclado
	 */
	public void espera(long nTimeOut) throws IOHTimeOutException, IOException, InterruptedException
	{
		long nFin = System.currentTimeMillis() + nTimeOut;
		synchronized (oEspera)
		{
			// Loops because wait can return early; the remaining time is recomputed on each pass.
			// A timeout of 0 fails at once while the keyboard is locked.
			while (bBloqueado && bConectado)
			{
				long nResta = nFin - System.currentTimeMillis();
				if (nResta <= 0)
					throw new IOHTimeOutException("No hubo respuesta del host en " + nTimeOut + " ms");
				oEspera.wait(nResta);
			}
		}
		// A dropped line also ends the wait, and it surfaces as an IOException rather than a
		// timeout.
		if (!bConectado)
			throw new IOException("La conexion con el host termino");
	}

	/**
	 * Texto de nTam posiciones desde nPos; nulos y atributos se ven como blancos
	 */
	public synchronized String getSegmento(int nPos, int nTam)
	{
		byte[] nTexto = new byte[nTam];
		for (int i = 0; i < nTam; i++)
		{
			// floorMod allows a negative nPos; for example, -1 reads the last position.
			int p = Math.floorMod(nPos + i, TAMANO);
			nTexto[i] = bAtributo[p] || nDatos[p] == 0 ? 0x40 : nDatos[p];
		}
		return new String(nTexto, EBCDIC);
	}

	/**
	 * Las 24 lineas de la pantalla
	 */
	public String getPantalla()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < TAMANO; i += COLUMNAS)
			sb.append(getSegmento(i, COLUMNAS)).append('\n');
		return sb.toString();
	}

	public synchronized int getCursor()
	{
		return nCursor;
	}
}
