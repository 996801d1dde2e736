/*
 * HostM2K: a plain stand-in for the mainframe (VTAM, CICS and the M2K application), which
 * cannot be had here. It is not the real host: a TN3270 server on 127.0.0.1 that serves the
 * logon, CICS, sign-on, menu and account query screens from the data file HostM2K.datos.
 *
 * Uso: java stubs/HostM2K.java PUERTO [archivo de datos]   (desde la raiz del proyecto)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HostM2K
{
	static final Charset EBCDIC = Charset.forName("Cp037");
	static final byte[] CODIGOS = new BigInteger("40C1C2C3C4C5C6C7C8C94A4B4C4D4E4F"
		+ "50D1D2D3D4D5D6D7D8D95A5B5C5D5E5F6061E2E3E4E5E6E7E8E96A6B6C6D6E6F"
		+ "F0F1F2F3F4F5F6F7F8F97A7B7C7D7E7F", 16).toByteArray();
	static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240,
		EOR = 239;
	static final int ENTER = 0x7D, CLEAR = 0x6D, PF5 = 0xF5, PF8 = 0xF8;
	static final int PROTEGIDO = 0x60, TITULO = 0xE8, ENTRADA = 0x40, OCULTO = 0x4C;
	static final int FILAS_PAGINA = 10, ANCHO_CONCEPTO = 20;
	static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/yy");

	static Map<String, String> config = new HashMap<>();
	/** telefono -> cuenta, nombre, estatus, saldo */
	static Map<String, String[]> cuentas = new HashMap<>();
	/** telefono -> folio, fecha, concepto, importe; mas recientes primero */
	static Map<String, List<String[]>> movimientos = new HashMap<>();

	public static void main(String[] args) throws Exception
	{
		for (String linea : Files.readAllLines(Paths.get(args.length > 1 ? args[1] : "stubs/HostM2K.datos")))
		{
			int nIgual = linea.indexOf('=');
			if (linea.startsWith("#") || nIgual < 0)
				continue;
			String sClave = linea.substring(0, nIgual);
			String[] sValores = linea.substring(nIgual + 1).split("\\|");
			if (sClave.equals("cuenta"))
				cuentas.put(sValores[0], new String[] {sValores[1], sValores[2], sValores[3], sValores[4]});
			else if (sClave.equals("movimiento"))
				movimientos.computeIfAbsent(sValores[0], t -> new ArrayList<>()).add(
					new String[] {sValores[1], sValores[2], sValores[3], sValores[4]});
			else
				config.put(sClave, sValores[0]);
		}
		for (List<String[]> lista : movimientos.values())
			lista.sort(Comparator.comparing((String[] m) -> LocalDate.parse(m[1], FECHA)).reversed());
		ServerSocket oServidor = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("HostM2K escuchando en 127.0.0.1:" + oServidor.getLocalPort());
		while (true)
		{
			Socket oSocket = oServidor.accept();
			new Thread(new Sesion(oSocket)).start();
		}
	}

	static int pos(int fila, int col)
	{
		return (fila - 1) * 80 + col - 1;
	}

	/** Un Erase/Write con sus ordenes */
	static class Pantalla
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();

		Pantalla()
		{
			o.write(0xF5);
			o.write(0xC3); // restaura el teclado y apaga los MDT
		}

		Pantalla sba(int fila, int col)
		{
			int p = pos(fila, col);
			o.write(0x11);
			o.write(CODIGOS[p >> 6]);
			o.write(CODIGOS[p & 0x3F]);
			return this;
		}

		Pantalla texto(int fila, int col, String s)
		{
			sba(fila, col);
			o.write(s.getBytes(EBCDIC), 0, s.length());
			return this;
		}

		Pantalla campo(int fila, int col, int atributo)
		{
			sba(fila, col);
			o.write(0x1D);
			o.write(atributo);
			return this;
		}

		Pantalla cursor(int fila, int col)
		{
			sba(fila, col);
			o.write(0x13);
			return this;
		}
	}

	static class Sesion implements Runnable
	{
		Socket socket;
		InputStream in;
		OutputStream out;
		String etapa = "LOGON";
		boolean firmado;
		String telefono;
		int pagina;
		String mensaje = "", error = "";

		Sesion(Socket socket)
		{
			this.socket = socket;
		}

		public void run()
		{
			try (Socket s = socket)
			{
				in = s.getInputStream();
				out = s.getOutputStream();
				// Sends the TERMINAL-TYPE SEND subnegotiation at once instead of waiting for the
				// client's WILL, as a TN3270 server would. leeRegistro discards the type the
				// client returns, so the screen stays 24 by 80 whatever the terminal model.
				out.write(new byte[] {(byte) IAC, (byte) DO, 24, (byte) IAC, (byte) SB, 24, 1, (byte) IAC, (byte) SE,
					(byte) IAC, (byte) DO, 25, (byte) IAC, (byte) WILL, 25, (byte) IAC, (byte) DO, 0, (byte) IAC, (byte) WILL, 0});
				pinta();
				byte[] r;
				while ((r = leeRegistro()) != null)
				{
					if (r.length > 0)
						atiende(r);
					pinta();
				}
			}
			catch (IOException e)
			{
				// la terminal cerro la sesion
			}
		}

		/** Lee hasta IAC EOR; contesta o ignora la negociacion telnet */
		byte[] leeRegistro() throws IOException
		{
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0)
			{
				if (b != IAC)
				{
					r.write(b);
					continue;
				}
				int orden = in.read(), opcion;
				if (orden == IAC)
					r.write(IAC);
				else if (orden == EOR)
					return r.toByteArray();
				else if (orden == SB)
					while ((b = in.read()) >= 0 && !(b == IAC && in.read() == SE))
						;
				else if (orden == DO && (opcion = in.read()) != 0 && opcion != 25)
					out.write(new byte[] {(byte) IAC, (byte) WONT, (byte) opcion});
				else if (orden == WILL && (opcion = in.read()) != 0 && opcion != 24 && opcion != 25)
					out.write(new byte[] {(byte) IAC, (byte) DONT, (byte) opcion});
				else if (orden == DONT || orden == WONT)
					in.read();
			}
			return null;
		}

		/** Campos modificados (posicion del primer caracter -> texto), o el texto sin formato en -1 */
		Map<Integer, String> campos(byte[] r)
		{
			Map<Integer, String> campos = new HashMap<>();
			if (etapa.equals("CICS"))
			{
				campos.put(-1, new String(r, 3, r.length - 3, EBCDIC).trim());
				return campos;
			}
			for (int i = 3; i + 2 < r.length; )
			{
				// Decodes only the 12-bit buffer address form; the 3270 data stream also allows
				// 14-bit binary addresses, which a real host accepts and this stub does not
				// decode.
				int p = (r[i + 1] & 0x3F) << 6 | (r[i + 2] & 0x3F);
				int fin = i + 3;
				while (fin < r.length && r[fin] != 0x11)
					fin++;
				campos.put(p, new String(r, i + 3, fin - i - 3, EBCDIC).trim());
				i = fin;
			}
			return campos;
		}

		void atiende(byte[] r)
		{
			int aid = r[0] & 0xFF;
			mensaje = "";
			error = "";
			if (aid == CLEAR || r.length < 3)
			{
				if (!etapa.equals("LOGON"))
					etapa = "CICS";
				return;
			}
			Map<Integer, String> campos = campos(r);
			if (etapa.equals("LOGON"))
			{
				String[] sLogon = campos.getOrDefault(pos(20, 12), "").split("\\s+");
				if (aid == ENTER && sLogon.length == 2 && sLogon[0].equalsIgnoreCase("LOGON")
					&& sLogon[1].equals(config.get("applid")))
				{
					etapa = "CICS";
					mensaje = "CICS " + config.get("applid") + " LISTO";
				}
				else
					error = "COMANDO NO RECONOCIDO";
			}
			else if (etapa.equals("CICS"))
			{
				String trx = campos.get(-1).split("\\s+")[0];
				if (trx.equals(config.get("firma")))
					etapa = "FIRMA";
				else if (trx.equals(config.get("transaccion")) && firmado)
					etapa = "M2K000";
				else if (trx.equals(config.get("transaccion")))
					mensaje = "TRANSACCION " + trx + " REQUIERE FIRMA";
				else if (trx.length() > 0)
					mensaje = "TRANSACCION " + trx + " NO RECONOCIDA";
			}
			else if (etapa.equals("FIRMA"))
			{
				if (config.get("usuario").equals(campos.get(pos(5, 12)))
					&& config.get("clave").equals(campos.get(pos(6, 12))))
				{
					firmado = true;
					etapa = "CICS";
					mensaje = "FIRMA COMPLETA";
				}
				else
					mensaje = "USUARIO O CLAVE NO VALIDOS";
			}
			else
				aplicacion(aid, campos);
		}

		/** Menu y consulta de cuenta */
		void aplicacion(int aid, Map<Integer, String> campos)
		{
			String comando = campos.getOrDefault(pos(3, 16), "");
			if (aid == ENTER && comando.length() > 0)
			{
				if (comando.equals("M2K000") || comando.equals("M2KCTA"))
				{
					etapa = comando;
					telefono = null;
				}
				else
					error = "ERROR: PANTALLA " + comando + " NO EXISTE";
				return;
			}
			if (etapa.equals("M2K000"))
			{
				error = "ERROR: TECLEE EL ID DE UNA PANTALLA";
				return;
			}
			List<List<String[]>> paginas = paginas();
			if (aid == ENTER)
			{
				List<String[]> renglones = telefono == null ? new ArrayList<String[]>() : paginas.get(pagina);
				for (int i = 0; i < renglones.size(); i++)
					if (renglones.get(i)[4] != null && !campos.getOrDefault(pos(10 + i, 2), "").isEmpty())
					{
						String[] m = movimiento(renglones.get(i)[0]);
						mensaje = "MOVIMIENTO " + m[0] + " " + m[1] + " " + m[2] + " " + m[3].trim();
						return;
					}
				String tel = campos.get(pos(4, 12));
				if (tel != null && cuentas.containsKey(tel))
				{
					telefono = tel;
					pagina = 0;
				}
				else if (tel != null)
				{
					telefono = null;
					error = "ERROR: TELEFONO " + tel + " NO REGISTRADO";
				}
			}
			else if (aid == PF8 && telefono != null && pagina + 1 < paginas.size())
				pagina++;
			else if (aid == PF8)
				mensaje = "NO HAY MAS MOVIMIENTOS";
			else if (aid == PF5 && telefono != null && campos.containsKey(pos(4, 39)))
			{
				synchronized (cuentas)
				{
					cuentas.get(telefono)[2] = campos.get(pos(4, 39));
				}
				mensaje = "ESTATUS ACTUALIZADO A " + campos.get(pos(4, 39));
			}
			else
				error = "ERROR: TECLA NO VALIDA";
		}

		String[] movimiento(String folio)
		{
			for (String[] m : movimientos.get(telefono))
				if (m[0].equals(folio))
					return m;
			return null;
		}

		/**
		 * Renglones de la cuenta mostrada en paginas de 10: folio, fecha, concepto, importe y una
		 * marca del campo de seleccion; un concepto largo sigue en el renglon siguiente
		 */
		List<List<String[]>> paginas()
		{
			List<List<String[]>> paginas = new ArrayList<>();
			List<String[]> pagina = new ArrayList<>();
			paginas.add(pagina);
			for (String[] m : movimientos.getOrDefault(telefono, new ArrayList<>()))
			{
				List<String[]> renglones = new ArrayList<>();
				for (int i = 0; i < m[2].length(); i += ANCHO_CONCEPTO)
				{
					String concepto = m[2].substring(i, Math.min(m[2].length(), i + ANCHO_CONCEPTO));
					renglones.add(i == 0 ? new String[] {m[0], m[1], concepto, m[3], "S"}
						: new String[] {"", "", concepto, "", null});
				}
				if (pagina.size() + renglones.size() > FILAS_PAGINA)
				{
					pagina = new ArrayList<>();
					paginas.add(pagina);
				}
				pagina.addAll(renglones);
			}
			return paginas;
		}

		void pinta() throws IOException
		{
			Pantalla p = new Pantalla();
			if (etapa.equals("LOGON"))
				p.campo(1, 1, TITULO).texto(1, 2, "HOSTM2K - ACCESO A APLICACIONES")
					.texto(20, 2, "COMANDO:").campo(20, 11, ENTRADA).campo(20, 80, PROTEGIDO)
					.texto(24, 2, error).cursor(20, 12);
			else if (etapa.equals("CICS"))
				p.texto(1, 1, mensaje).cursor(1, 1);
			else if (etapa.equals("FIRMA"))
				p.campo(1, 1, TITULO).texto(1, 2, "FIRMA CICS " + config.get("applid"))
					.texto(5, 2, "USUARIO:").campo(5, 11, ENTRADA).campo(5, 20, PROTEGIDO)
					.texto(6, 2, "CLAVE:").campo(6, 11, OCULTO).campo(6, 20, PROTEGIDO)
					.texto(24, 2, mensaje).cursor(5, 12);
			else
			{
				p.campo(1, 1, TITULO).texto(1, 2, etapa)
					.texto(1, 30, etapa.equals("M2K000") ? "MENU PRINCIPAL" : "CONSULTA DE CUENTA")
					.texto(3, 2, "COMANDO ===>").campo(3, 15, ENTRADA).campo(3, 24, PROTEGIDO);
				if (etapa.equals("M2K000"))
					p.texto(5, 2, "M2KCTA  CONSULTA DE CUENTA");
				else
					pintaCuenta(p);
				p.texto(23, 2, mensaje).texto(24, 2, error).cursor(3, 16);
			}
			enviar(p.o.toByteArray());
		}

		void pintaCuenta(Pantalla p)
		{
			String[] c = telefono == null ? new String[] {"", "", "", ""} : cuentas.get(telefono);
			p.texto(4, 2, "TELEFONO:").campo(4, 11, ENTRADA).texto(4, 12, telefono == null ? "" : telefono)
				.campo(4, 22, PROTEGIDO).texto(4, 30, "ESTATUS:").campo(4, 38, ENTRADA).texto(4, 39, c[2])
				.campo(4, 40, PROTEGIDO)
				.texto(6, 2, "CUENTA:").texto(6, 12, c[0]).texto(6, 30, "NOMBRE:").texto(6, 38, c[1])
				.texto(7, 2, "SALDO:").texto(7, 12, c[3])
				.texto(9, 2, "S FOLIO FECHA    CONCEPTO             IMPORTE");
			if (telefono == null)
				return;
			List<List<String[]>> paginas = paginas();
			List<String[]> renglones = paginas.get(pagina);
			for (int i = 0; i < renglones.size(); i++)
			{
				String[] renglon = renglones.get(i);
				if (renglon[4] != null)
					p.campo(10 + i, 1, ENTRADA).campo(10 + i, 3, PROTEGIDO);
				p.texto(10 + i, 4, renglon[0]).texto(10 + i, 10, renglon[1]).texto(10 + i, 19, renglon[2])
					.texto(10 + i, 41, renglon[3]);
			}
			if (pagina + 1 < paginas.size())
				p.texto(20, 76, "MAS");
		}

		void enviar(byte[] registro) throws IOException
		{
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (byte b : registro)
			{
				o.write(b);
				if ((b & 0xFF) == IAC)
					o.write(IAC);
			}
			o.write(IAC);
			o.write(EOR);
			out.write(o.toByteArray());
			out.flush();
		}
	}
}
