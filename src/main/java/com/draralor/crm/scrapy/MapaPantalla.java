/*
 * Loads one screen description from an XML catalog and uses it to run queries and updates on a
 * mainframe terminal session. Commons Digester rules call the asigna and agrega methods to collect
 * the identifier, command, input, output, table, error, limit and loop fields into vectors, and
 * asignaArreglos then turns those vectors into arrays. At run time, input values come from
 * name/value arrays or from a tagged message; the code reaches the screen by sending its
 * identifier, types the inputs, submits and pages through the results while checking error and
 * limit fields. Output text is copied into a bean, and table rows into arrays of row beans,
 * through PropertyUtils. The connection's sTelefono, sCuenta and nPosCursor carry state from one
 * query to the next.
 */
package com.draralor.crm.scrapy;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.digester.Digester;

import com.draralor.crm.scrapy.tn3270.Terminal3270;

/**
 * 
 * Clase en la que se definen los campos de cada una de las pantallas que se
 * utilizan para la comunicación entre el middleware y el mainframe,
 * esta información se lee de un catalogo XML.
 * 
 */
public class MapaPantalla  implements Cloneable{
	/**
	 * Fully qualified class that extraeCamposPantalla instantiates with its no-arg constructor; it
	 * comes from the clase attribute of pantalla/bean.
	 */
	public String nombreBean;
	/**
	 * oCampoID's sValor holds its name, and the screen text at its position must equal that value
	 * for the screen to count as shown. The array fields are filled by asignaArreglos from the
	 * parse vectors.
	 */
	public CampoPantalla oCampoID, oCampoComando, oCamposEnt[], oCamposSal[],
			oCamposError[], oCamposLimite[], oCampoCiclo;
	/**
	 * Tables in catalog order; extraeCamposPantalla stops at the first table whose searched record
	 * was selected.
	 */
	public TablaPantalla oTablasSal[];
	/**
	 * Reset by asignaParametrosEntrada on every call; extraeCampoError refills it with the text of
	 * all error fields.
	 */
	public String sMensajeError;
	/**
	 * Code taken from the error fields. Values 150 and 200 make ejecutaConsulta throw
	 * IOHUnexpectedScreenException, and other negative values raise IOHError through mensajeError.
	 */
	public int nError;
	/**
	 * Number of pages whose data limits all match that avanzaPantalla must see before stopping; it
	 * is 1 unless a counter limit supplies a number.
	 */
	public int nRepeticion;
	/**
	 * From the comando timeout attribute (0 when absent); passed to every enviaComando and
	 * avanzaPantalla call.
	 */
	public long nTimeOut;
	/**
	 * Table being built while a tabla element is read. The col, lim and loop callbacks create it
	 * lazily and add to it, and agregaTabla completes it and sets it back to null.
	 */
	private TablaPantalla oTablaTemp;
	/**
	 * These vectors exist only during parsing; asignaArreglos sets them to null, so the add
	 * callbacks cannot be used after construction.
	 */
	private Vector vCamposEnt, vCamposSal, vTablasSal, vCamposError, vCamposLim;
	/**
	 * Values for oCampoComando.nTipo; only CAMBIO_COMPLETO lets conservaParametros remember the
	 * phone and account inputs.
	 */
	public static int CAMBIO_COMPLETO = 1, CAMBIO_MEDIO = 2, CAMBIO_UNICO = 3;
	
	/**
	 * Field objects and field arrays are copied one level deep, and each table and the date
	 * format are cloned.
	 */
	public Object clone(){		
		MapaPantalla mapa= null;
		try{
			// super.clone copies every field by reference, arrays included, so the steps below
			// replace each shared field and array with its own copy; otherwise filling sValor on
			// one map would change the other.
			mapa = (MapaPantalla)super.clone();
			
			if (mapa.oCampoID != null){
				mapa.oCampoID=(CampoPantalla)mapa.oCampoID.clone();
			}
			if (mapa.oCampoCiclo != null){
				mapa.oCampoCiclo=(CampoPantalla)mapa.oCampoCiclo.clone();
			}
			if (mapa.oCampoComando != null){
				mapa.oCampoComando=(CampoPantalla)mapa.oCampoComando.clone();
			}
			
			if (mapa.oCamposEnt != null) {
				// The array itself is cloned before its elements are replaced, so the writes go
				// into the copy and not into the original's array.
				mapa.oCamposEnt=mapa.oCamposEnt.clone();
				for (int i=0;i<mapa.oCamposEnt.length;i++){
					mapa.oCamposEnt[i]=(CampoPantalla)mapa.oCamposEnt[i].clone();
				}
			}
			
			if (mapa.oCamposError != null) {				
				mapa.oCamposError=mapa.oCamposError.clone();
				for (int i=0;i<mapa.oCamposError.length;i++){
					mapa.oCamposError[i]=(CampoPantalla)mapa.oCamposError[i].clone();					
				}
			}
			
			if (mapa.oCamposLimite != null) {
				mapa.oCamposLimite=mapa.oCamposLimite.clone();
				for (int i=0;i<mapa.oCamposLimite.length;i++){
					mapa.oCamposLimite[i]=(CampoPantalla)mapa.oCamposLimite[i].clone();
				}
			}
			
			
			if (mapa.oCamposSal != null){
				mapa.oCamposSal = mapa.oCamposSal.clone();
				for (int i=0;i<mapa.oCamposSal.length;i++){
					mapa.oCamposSal[i]=(CampoPantalla)mapa.oCamposSal[i].clone();
				}
			}
			
			if (mapa.oTablasSal != null){
				mapa.oTablasSal = mapa.oTablasSal.clone();
				for (int i=0;i<mapa.oTablasSal.length;i++){
					mapa.oTablasSal[i]=(TablaPantalla)mapa.oTablasSal[i].clone();
				}
			}
			// SimpleDateFormat keeps mutable state while parsing, so each copy gets its own
			// instance.
			mapa.oFormatoFecha = (SimpleDateFormat)mapa.oFormatoFecha.clone();
			
		} catch (CloneNotSupportedException cex) {
			// The class implements Cloneable, so super.clone does not throw here; on any
			// CloneNotSupportedException the trace is printed and mapa is returned as far as it
			// was built.
			cex.printStackTrace();
		}
		
		return mapa;
	}

	/**
	 * 
	 * Lectura de pantallas apartir de un catalogo
	 * 
	 * @param stream
	 * 
	 */
	public MapaPantalla(InputStream stream) {

		try {
			// Attribute names in the parameter order of the callbacks. agregaEtiqueta uses the
			// first nParams of them, so asignaID (4) receives name, fila, columna and longitud,
			// and asignaError (6) also receives tipo and numero.
			String sParams[] = { "name", "fila", "columna", "longitud", "tipo",
					"numero", "timeout" };
			// Matches the twelve parameters of agregaTabla one to one, from name through clase.
			String sParamsTabla[] = { "name", "filas", "columnas", "fila",
					"tipo", "orden", "colfin", "max", "veces", "avance",
					"llave", "clase" };
			String paramBean[] = { "clase" };

			Digester digester = new Digester();

			// Created before the rules fire so that the callbacks have somewhere to add fields.
			vCamposEnt = new Vector();
			vCamposSal = new Vector();
			vTablasSal = new Vector();
			vCamposError = new Vector();
			vCamposLim = new Vector();

			// With this map on top of the stack, every call-method rule invokes its method on this
			// instance.
			digester.push(this);

			// An attribute missing from the element arrives as null; each callback returns false
			// without storing anything when a required value is missing.
			agregaEtiqueta(digester, "pantalla/id", "asignaID", 4, sParams);
			agregaEtiqueta(digester, "pantalla/comando", "asignaComando", 7,
					sParams);
			agregaEtiqueta(digester, "pantalla/bean", "asignaNombreBean", 1,
					paramBean);
			agregaEtiqueta(digester, "pantalla/entradas/in",
					"agregaEntradas", 4, sParams);
			agregaEtiqueta(digester, "pantalla/salidas/out",
					"agregaSalidas", 4, sParams);
			// Call-method rules fire when their element ends, so the nested col, lim and loop
			// callbacks run before agregaTabla, which then finds its columns already held in
			// oTablaTemp.
			agregaEtiqueta(digester, "pantalla/salidas/tabla",
					"agregaTabla", 12, sParamsTabla);
			agregaEtiqueta(digester, "pantalla/salidas/tabla/col",
					"agregaColumnaTabla", 4, sParams);
			agregaEtiqueta(digester, "pantalla/salidas/tabla/lim",
					"agregaLimiteTabla", 5, sParams);
			agregaEtiqueta(digester, "pantalla/salidas/tabla/loop",
					"agregaCicloTabla", 5, sParams);
			agregaEtiqueta(digester, "pantalla/loop",
					"asignaCiclo", 5, sParams);
			agregaEtiqueta(digester, "pantalla/limites/lim",
					"agregaLimite", 5, sParams);
			agregaEtiqueta(digester, "pantalla/errores/err",
					"asignaError", 6, sParams);

			digester.parse(stream);
			// asignaArreglos runs only after a successful parse. When parsing fails the error is
			// thrown, so no half-built map is loaded.
			asignaArreglos();
		} catch (Exception e) {
			// Parse errors and number-format errors from the callbacks both surface as an
			// unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Registers one call-method rule for sTag and one parameter rule for each of its nParams
	 * arguments; sParams must have at least nParams entries.
	 */
	public void agregaEtiqueta(Digester digester, String sTag,
			String sMetodo, int nParams, String[] sParams) {
		digester.addCallMethod(sTag, sMetodo, nParams);
		for (int i = 0; i < nParams; i++) {
			// A parameter rule without an attribute name takes the element's body text instead.
			if (sParams[i].equals("")) {
				digester.addCallParam(sTag, i);
			} else {
				digester.addCallParam(sTag, i, sParams[i]);
			}
		}
	}

	public boolean asignaID(String sNombre, String sFila, String sCol,
			String sLong) {

		if (sNombre == null || sFila == null || sCol == null || sLong == null) {
			return false;
		}

		// The identifier's name serves twice: cambiaPantalla types it as the command that opens
		// the screen, and verificaNuevaPantalla compares the screen text with it.
		oCampoID = new CampoPantalla(CampoPantalla.ID, sNombre, sFila, sCol,
				sLong);
		oCampoID.sValor = sNombre;
		return true;
	}

	/**
	 * Keeps the bean class name; a null value leaves nombreBean unchanged.
	 */
	public boolean asignaNombreBean(String clase) {
		if (clase == null) {
			return false;
		}
		this.nombreBean = clase;
		
		return true;
	}

	public boolean asignaComando(String sNombre, String sFila, String sCol,
			String sLong, String sTipo, String sNumero, String sTimeOut) {

		if (sFila == null || sCol == null || sLong == null) {
			return false;
		}

		// Only row, column and length are required. The name defaults to COMANDO, and timeout and
		// numero default to "0".
		if (sNombre == null) {
			sNombre = "COMANDO";
		}
		if (sTipo == null) {
			sTipo = "";
		}
		if (sTimeOut == null) {
			sTimeOut = "0";
		}
		if (sNumero == null) {
			sNumero = "0";
		}

		oCampoComando = new CampoPantalla(CampoPantalla.COMANDO, sNombre,
				sFila, sCol, sLong);
		if (sTipo == null)
			sTipo = "completo";
		// Type "medio" maps to CAMBIO_MEDIO and "unico" to CAMBIO_UNICO; any other value,
		// including an absent one, gives CAMBIO_COMPLETO.
		oCampoComando.nTipo = CAMBIO_COMPLETO;
		if (sTipo.equals("medio")) {
			oCampoComando.nTipo = CAMBIO_MEDIO;
		}
		if (sTipo.equals("unico")) {
			oCampoComando.nTipo = CAMBIO_UNICO;
		}
		// A non-numeric timeout throws NumberFormatException, which the constructor wraps.
		nTimeOut = Long.parseLong(sTimeOut);
		return true;
	}

	public boolean asignaError(String sNombre, String sFila, String sCol,
			String sLong, String sTipo, String sNum) {

		if (sFila == null || sCol == null || sLong == null) {
			return false;
		}
		
		if (sNum == null) {
			sNum = "0";
		}
		
		if (sTipo == null) {
			sTipo = "" + CampoPantalla.ERROR;
		}		
		// An empty name means the field only adds its text to sMensajeError; a non-empty name is
		// both the text searched in the segment and the bean property that receives it.
		if (sNombre == null){
			sNombre = "";
		}

		CampoPantalla oCampoError = new CampoPantalla(CampoPantalla.ERROR,
				sNombre, sFila, sCol, sLong);
		// The error number is kept in sValor, which extraeCampoError parses. The value "200" also
		// marks the response area that nuevaConsulta checks for blankness.
		oCampoError.sValor = sNum;
		vCamposError.add(oCampoError);
		return true;
	}

	public boolean agregaEntradas(String sNombre, String sFila, String sCol,
			String sLong) {
		if (sNombre == null || sFila == null || sCol == null || sLong == null) {
			return false;
		}
		// Each input's sValor is filled per call by asignaParametrosEntrada, matched by name.
		vCamposEnt.add(new CampoPantalla(CampoPantalla.ENTRADA, sNombre, sFila,
				sCol, sLong));
		return true;
	}

	public boolean agregaSalidas(String sNombre, String sFila, String sCol,
			String sLong) {
		if (sNombre == null || sFila == null || sCol == null || sLong == null) {
			return false;
		}
		// The name must be a String property of the bean, because extraeCamposPantalla sets it by
		// that name.
		vCamposSal.add(new CampoPantalla(CampoPantalla.SALIDA, sNombre,
				sFila, sCol, sLong));
		return true;
	}

	public boolean agregaColumnaTabla(String sNombre, String sFila,
			String sCol, String sLong) {
		if ( sCol == null || sLong == null) {
			return false;
		}
		// Row defaults to 0 and name to empty. Columns accumulate in vCols in document order until
		// agregaTabla passes them to asignaColumnas.
		if (sFila == null)
			sFila = "0";
		if (sNombre == null)
			sNombre = "";
		if (oTablaTemp == null)
			oTablaTemp = new TablaPantalla();
		oTablaTemp.vCols.add(new CampoPantalla(CampoPantalla.COLUMNA_TABLA,
				sNombre, sFila, sCol, sLong));
		return true;
	}

	public boolean agregaTabla(String sNombre, String sFilas, String sCols,
			String sFila, String sTipo, String sOrden, String sColFin,
			String sMax, String sVeces, String sAvance, String sLlave,
			String clase) {
		if (sFilas == null || sCols == null || sFila == null || sNombre == null) {
			return false;
		}
		// Defaults: ordered, vertical ("ver"), end column 1, one repetition, 20000 rows at most
		// and one screen row per table row.
		if (sOrden == null)
			sOrden = "true";
		if (sTipo == null)
			sTipo = "ver";
		if (sColFin == null) {
			sColFin = "1";
		}
		if (sVeces == null) {
			sVeces = "1";
		}
		if (sMax == null) {
			sMax = "20000";
		}
		if (sAvance == null) {
			sAvance = "1";
		}
		oTablaTemp.clase = clase;
		oTablaTemp.sNombre = sNombre;
		oTablaTemp.nFilas = Integer.parseInt(sFilas);
		oTablaTemp.nCols = Integer.parseInt(sCols);

		oTablaTemp.nFila = Integer.parseInt(sFila);
		oTablaTemp.nTipo = CampoPantalla.TABLA;
		oTablaTemp.nColFin = Integer.parseInt(sColFin);
		oTablaTemp.nVeces = Integer.parseInt(sVeces);
		oTablaTemp.nMaxRegs = Integer.parseInt(sMax);
		// nRegBusc starts at the maximum; asignaParametrosTabla resets it for every query and may
		// lower it with the counter limit.
		oTablaTemp.nRegBusc = Integer.parseInt(sMax);
		oTablaTemp.nAvance = Integer.parseInt(sAvance);
		oTablaTemp.generaLlaves(sLlave);
		// Only "hor" gives TABLA_HOR; every other type stays TABLA.
		if (sTipo.equals("hor")) {
			oTablaTemp.nTipo = CampoPantalla.TABLA_HOR;
		}
		// Only the exact text "true" makes the table ordered.
		oTablaTemp.bOrden = sOrden.equals("true");
		// Asigna las columnas
		oTablaTemp.asignaColumnas(oTablaTemp, oTablaTemp.nFila);
		oTablaTemp.asignaCiclos(oTablaTemp);
		// Termina de asignar las columnas
		oTablaTemp.vCols = null;
		oTablaTemp.bRegistroEncontrado = false;
		vTablasSal.add(oTablaTemp);
		oTablaTemp = null;
		return true;
	}

	public boolean agregaLimiteTabla(String sNombre, String sFila,
			String sCol, String sLong, String sTipo) {
		if (sNombre == null || sTipo == null) {
			return false;
		}
		// Column, length and row default to "1". Only the dato limit keeps its row; the ini, fin
		// and cont limits are built with row "0".
		if (sCol == null) {
			sCol = "1";
		}
		if (sLong == null) {
			sLong = "1";
		}
		if (sFila == null) {
			sFila = "1";
		}
		if (oTablaTemp == null) {
			oTablaTemp = new TablaPantalla();
		}
		// An unknown type stores nothing, yet the method still returns true.
		if (sTipo.equals("ini")) {
			oTablaTemp.oCampoLimIni = new CampoPantalla(CampoPantalla.LIM_INICIAL,
					sNombre, "0", sCol, sLong);
		}
		if (sTipo.equals("fin")) {
			oTablaTemp.oCampoLimFin = new CampoPantalla(CampoPantalla.LIM_FINAL,
					sNombre, "0", sCol, sLong);
		}
		if (sTipo.equals("cont")) {
			oTablaTemp.oCampoLimCont = new CampoPantalla(
					CampoPantalla.LIM_CONTADOR, sNombre, "0", sCol, sLong);
		}
		if (sTipo.equals("dato")) {
			oTablaTemp.oCampoBuscaRegistro = new CampoPantalla(
					CampoPantalla.LIM_DATO, sNombre, sFila, sCol, sLong);
		}
		return true;
	}

	public boolean agregaCicloTabla(String sNombre, String sFila, String sCol,
			String sLong, String sTipo) {
		// This local variable hides the field of the same name, so table loops never touch the
		// screen-level loop.
		CampoPantalla oCampoCiclo;
		if (sFila == null || sCol == null || sLong == null || sTipo == null) {
			return false;
		}
		if (sNombre == null) {
			sNombre = "";
		}
		if (oTablaTemp == null) {
			oTablaTemp = new TablaPantalla();
		}
		oCampoCiclo = null;
		if (sTipo.equals("while")) {
			oCampoCiclo = new CampoPantalla(CampoPantalla.CICLO_MIENTRAS,
					sNombre, sFila, sCol, sLong);
		}

		if (sTipo.equals("until")) {
			oCampoCiclo = new CampoPantalla(CampoPantalla.CICLO_HASTA,
					sNombre, sFila, sCol, sLong);
		}

		if (oCampoCiclo != null) {
			// The name is the text that verificaCiclo(TablaPantalla) looks for on screen.
			oCampoCiclo.sValor = sNombre;
			oTablaTemp.vCiclos.add(oCampoCiclo);
			return true;
		} else
			return false;
	}

	public void asignaArreglos() {

		// Arrays are sized from the vectors and keep catalog order; a section missing from the
		// catalog gives an empty array, not null.
		oCamposEnt = new CampoPantalla[vCamposEnt.size()];
		oCamposSal = new CampoPantalla[vCamposSal.size()];
		oTablasSal = new TablaPantalla[vTablasSal.size()];
		oCamposError = new CampoPantalla[vCamposError.size()];
		oCamposLimite = new CampoPantalla[vCamposLim.size()];

		vCamposEnt.toArray(oCamposEnt);
		vCamposSal.toArray(oCamposSal);
		vTablasSal.toArray(oTablasSal);
		vCamposError.toArray(oCamposError);
		vCamposLim.toArray(oCamposLimite);

		vCamposEnt = null;
		vCamposSal = null;
		vTablasSal = null;
		vCamposError = null;
		vCamposLim = null;

	}

	public boolean asignaCiclo(String sNombre, String sFila, String sCol,
			String sLong, String sTipo) {
		if (sFila == null || sCol == null || sLong == null || sNombre == null
				|| sTipo == null) {
			return false;
		}
		// An unknown type leaves oCampoCiclo as it was and still returns true.
		if (sTipo.equals("while")) {
			oCampoCiclo = new CampoPantalla(CampoPantalla.CICLO_MIENTRAS,
					sNombre, sFila, sCol, sLong);
		}

		if (sTipo.equals("until")) {
			oCampoCiclo = new CampoPantalla(CampoPantalla.CICLO_HASTA, sNombre,
					sFila, sCol, sLong);
		}

		if (oCampoCiclo != null) {
			oCampoCiclo.sValor = sNombre;
		}
		return true;
	}

	public boolean agregaLimite(String sNombre, String sFila, String sCol,
			String sLong, String sTipo) {
		int nTipo = 0;
		if (sNombre == null || sTipo == null) {
			return false;
		}
		// Row, column and length default to "0"; an unknown type stores the field with nTipo 0,
		// which no later check matches.
		if (sFila == null) {
			sFila = "0";
		}
		if (sCol == null) {
			sCol = "0";
		}
		if (sLong == null) {
			sLong = "0";
		}
		if (sTipo.equals("ini")) {
			nTipo = CampoPantalla.LIM_INICIAL;
		}
		if (sTipo.equals("fin")) {
			nTipo = CampoPantalla.LIM_FINAL;
		}
		if (sTipo.equals("dato")) {
			nTipo = CampoPantalla.LIM_DATO;
		}
		if (sTipo.equals("cont")) {
			nTipo = CampoPantalla.LIM_CONTADOR;
		}
		vCamposLim.add(new CampoPantalla(nTipo, sNombre, sFila, sCol, sLong));
		return true;
	}

	/**
	 * 
	 * Invoca a la pantalla para obtener información.
	 * 
	 * @param oScrapy
	 * @param msgXML
	 * @return
	 * @throws Exception
	 * 
	 */
	public Object ejecutaConsulta(ManagedConnectionImpl oScrapy, String msgXML)
			throws Exception {
		// A non-empty result is a validation message, and mensajeError throws IOHError with code
		// -10, so no screen traffic happens.
		String sRes = asignaParametrosEntrada(null, null, msgXML);
		if (sRes.length() > 0) {
			mensajeError(-10, sRes, oScrapy);
		}
		return ejecutaConsulta(oScrapy);
	}

	/**
	 * 
	 * Invoca a la pantalla para obtener información.
	 * 
	 * @param oScrapy
	 * @param nomParams
	 * @param params
	 * @return
	 * @throws Exception
	 * 
	 */
	public Object ejecutaConsulta(ManagedConnectionImpl oScrapy,
			String[] nomParams, String[] params) throws Exception {
		// Same flow as the tagged-message variant, with values looked up by name in the parallel
		// arrays.
		String sRes = asignaParametrosEntrada(nomParams, params, null);
		if (sRes.length() > 0) {
			mensajeError(-10, sRes, oScrapy);
		}

		return ejecutaConsulta(oScrapy);
	}

	private Object ejecutaConsulta(ManagedConnectionImpl oScrapy)
			throws Exception {
		// verificaNuevaConsulta reads and clears the phone and account remembered by the previous
		// query, so it must run before conservaParametros stores new ones.
		boolean bNuevoParametro = verificaNuevaConsulta(oScrapy);
		boolean bNuevaPantalla = verificaNuevaPantalla(oScrapy);
		// The screen is cleared, the map switches to its screen and submits with ENTER, then
		// avanzaPantalla pages until the limits are met.
		aplicarCambios(oScrapy, bNuevoParametro, bNuevaPantalla);
		avanzaPantalla(oScrapy);

		// Codes 150 and 200 signal an unexpected screen, while other negative codes go to
		// mensajeError, which always throws; zero and other positive codes let extraction go
		// ahead.
		if (nError == 150 || nError == 200) {
			throw new IOHUnexpectedScreenException(
					"(32). Error al ejecutar la consulta");
		}

		if (nError < 0) {
			mensajeError(nError, sMensajeError, oScrapy);
		}

		// Input values are cleared here, so every query needs fresh parameters.
		conservaParametros(oScrapy);
		return extraeCamposPantalla(oScrapy);
	}

	/**
	 * 
	 * Invoca a la pantalla para actualizar información.
	 * 
	 * @param oScrapy
	 * @param nomParams
	 * @param params
	 * @param nTeclaFuncion
	 * @return
	 * @throws Exception
	 * 
	 */
	public Object ejecutaActualizacion(ManagedConnectionImpl oScrapy,
			String[] nomParams, String[] params, short nTeclaFuncion)
			throws Exception {
		// Sends the inputs on the screen already shown with the given function key, without
		// navigating, paging or clearing fields. It does not call conservaParametros, so the input
		// values stay set.
		String sRes = asignaParametrosEntrada(nomParams, params, null);
		if (sRes.length() > 0) {
			mensajeError(-10, sRes, oScrapy);
		}
		nuevaConsulta(oScrapy, false, nTeclaFuncion);
		return extraeCamposPantalla(oScrapy);
	}

	public String asignaParametrosEntrada(String[] nomParams, String[] params,
			String msgXML) throws Exception {
		// Error state is reset so a failure from the previous call does not leak into this one.
		sMensajeError = "";
		nError = 0;
		for (int i = 0; i < oCamposEnt.length; i++) {
			if (msgXML != null) {
				oCamposEnt[i].sValor = getMsgXML(msgXML, oCamposEnt[i].sNombre);
			} else
				oCamposEnt[i].sValor = buscaParametro(oCamposEnt[i].sNombre,
						nomParams, params);

			// A value longer than the field aborts with a message. A shorter non-empty value is
			// padded with spaces, e.g. nTam 10 and "ABC" gives "ABC" plus seven spaces. An empty
			// value stays empty, and nuevaConsulta does not type it.
			if (oCamposEnt[i].sValor.length() > oCamposEnt[i].nTam) {
				return "Longitud no valida en parametro: "
						+ oCamposEnt[i].sNombre + " (" + oCamposEnt[i].sValor
						+ ")";
			}
			if (oCamposEnt[i].sValor.length() > 0) {
				while (oCamposEnt[i].sValor.length() < oCamposEnt[i].nTam) {
					oCamposEnt[i].sValor += " ";
				}
			}
		}

		// Reset to 1 on every call so a counter from an earlier query does not carry over.
		nRepeticion = 1;
		for (int i = 0; i < oCamposLimite.length; i++) {
			if (msgXML != null) {
				oCamposLimite[i].sValor = getMsgXML(msgXML,
						oCamposLimite[i].sNombre).trim();
			} else
				oCamposLimite[i].sValor = buscaParametro(
						oCamposLimite[i].sNombre, nomParams, params);
			if (oCamposLimite[i].nTipo == CampoPantalla.LIM_CONTADOR) {
				// An empty or non-numeric counter value throws NumberFormatException.
				nRepeticion = Integer.parseInt(oCamposLimite[i].sValor);
			}
		}

		asignaParametrosTabla(nomParams, params, msgXML);
		return "";
	}

	/**
	 * For each table, fills the date and counter limits from the parameters by name. For example,
	 * max 20000 and cont "15" limit reading to 15 rows, while an empty counter keeps 20000.
	 */
	public String asignaParametrosTabla(String[] nomParams, String[] params,
			String msgXML) throws Exception {
		for (int i = 0; i < oTablasSal.length; i++) {

			if (oTablasSal[i].oCampoLimIni != null) {
				if (msgXML != null) {
					oTablasSal[i].oCampoLimIni.sValor = getMsgXML(msgXML,
							oTablasSal[i].oCampoLimIni.sNombre).trim();
				} else {
					oTablasSal[i].oCampoLimIni.sValor = buscaParametro(
							oTablasSal[i].oCampoLimIni.sNombre, nomParams,
							params).trim();
				}
			}

			if (oTablasSal[i].oCampoLimFin != null) {
				if (msgXML != null) {
					oTablasSal[i].oCampoLimFin.sValor = getMsgXML(msgXML,
							oTablasSal[i].oCampoLimFin.sNombre).trim();
				} else {
					oTablasSal[i].oCampoLimFin.sValor = buscaParametro(
							oTablasSal[i].oCampoLimFin.sNombre, nomParams,
							params).trim();
				}
			}
			oTablasSal[i].nRegBusc = oTablasSal[i].nMaxRegs;

			if (oTablasSal[i].oCampoLimCont != null) {
				if (msgXML != null) {
					oTablasSal[i].oCampoLimCont.sValor = getMsgXML(msgXML,
							oTablasSal[i].oCampoLimCont.sNombre).trim();
				} else {
					oTablasSal[i].oCampoLimCont.sValor = buscaParametro(
							oTablasSal[i].oCampoLimCont.sNombre, nomParams,
							params).trim();
				}
				if (oTablasSal[i].oCampoLimCont.sValor.length() > 0) {
					oTablasSal[i].nRegBusc = Integer
							.parseInt(oTablasSal[i].oCampoLimCont.sValor);
				}
			}

			if (oTablasSal[i].oCampoBuscaRegistro != null) {
				if (msgXML != null) {
					oTablasSal[i].oCampoBuscaRegistro.sValor = getMsgXML(msgXML,
							oTablasSal[i].oCampoBuscaRegistro.sNombre).trim();
				} else
					oTablasSal[i].oCampoBuscaRegistro.sValor = buscaParametro(
							oTablasSal[i].oCampoBuscaRegistro.sNombre,
							nomParams, params).trim();
				// Cleared for every query so a selection from an earlier query does not stop
				// extraction.
				oTablasSal[i].bRegistroEncontrado = false;

				// With a non-empty search value, each column's sValor takes the parameter of the
				// same name; buscaRegistro later matches rows against these values.
				if (oTablasSal[i].oCampoBuscaRegistro.sValor.length() != 0) {
					for (int j = 0; j < oTablasSal[i].nCols; j++) {
						oTablasSal[i].oCols[j].sValor = null;
						if (msgXML != null) {
							oTablasSal[i].oCols[j].sValor = getMsgXML(msgXML,
									oTablasSal[i].oCols[j].sNombre).trim();
						} else
							oTablasSal[i].oCols[j].sValor = buscaParametro(
									oTablasSal[i].oCols[j].sNombre, nomParams,
									params).trim();

					}
				}

			}

		}
		return "";
	}

	public boolean verificaNuevaPantalla(ManagedConnectionImpl oScrapy)
			throws Exception {
		// Exact comparison with the untrimmed segment of nTam characters, so the catalog length
		// must equal the identifier's text length for a match.
		if (oCampoID.sValor.equals(oScrapy.getSegmento(oCampoID.nPos,
				oCampoID.nTam))) {
			return false;
		}

		return true;
	}

	public boolean verificaNuevaConsulta(ManagedConnectionImpl oScrapy)
			throws Exception {

		// The remembered values were padded by asignaParametrosEntrada, so they compare equal to
		// this call's padded inputs. They are cleared here whatever the outcome.
		String sTelefono = oScrapy.sTelefono;
		String sCuenta = oScrapy.sCuenta;
		oScrapy.sTelefono = "";
		oScrapy.sCuenta = "";

		for (int i = 0; i < oCamposEnt.length; i++) {
			if (oCamposEnt[i].sNombre.equals("CUENTA")) {
				// The query counts as the same one only when no error is pending and a CUENTA or
				// TELEFONO input repeats the remembered value.
				if (nError == 0 && sCuenta.length() > 0) {
					if (sCuenta.equals(oCamposEnt[i].sValor)) {						
						return false;						
					}
				}
			}			
			if (oCamposEnt[i].sNombre.equals("TELEFONO")) {
				if (nError == 0 && sTelefono.length() > 0) {
					if (sTelefono.equals(oCamposEnt[i].sValor)) {											
						return false;						
					}
				}
			}
		}
		return true;
	}

	public int aplicarCambios(ManagedConnectionImpl oScrapy,
			boolean bNuevoParametro, boolean bNuevaPantalla) throws Exception {

		// aplicarCambios always performs the same three steps and returns 4.
		oScrapy.limpiaPantalla();
		cambiaPantalla(oScrapy);
		nuevaConsulta(oScrapy, false, ManagedConnectionImpl.ENTER);
		return 4;
	}

	public boolean cambiaPantalla(ManagedConnectionImpl oScrapy) throws Exception {
		try {
			// The identifier is typed at the cursor position that conservaParametros saved,
			// usually the command field of the previous screen, and then ENTER is pressed.
			oScrapy.enviaComando(oScrapy.nPosCursor, oCampoID.sNombre, true,
					ManagedConnectionImpl.ENTER, nTimeOut);
			if (verificaNuevaPantalla(oScrapy)) {
				System.out.println("despues de cambiar pantalla");
				System.out.println(oScrapy.getDisplay());
				throw new IOHUnexpectedScreenException(
						"(33). Error al cambiar de pantalla");
			}
		} catch (IOHTimeOutException e) {
			// A timeout is tolerated when the expected screen arrived anyway; otherwise it is
			// rethrown with code 34.
			e.printStackTrace(System.out);
			if (verificaNuevaPantalla(oScrapy)) {
				throw new IOHTimeOutException("(34). " + e.toString());
			}
		}
		return true;
	}

	public boolean nuevaConsulta(ManagedConnectionImpl oScrapy,
			boolean bBorraParams, short nTeclaFuncion) throws Exception {
		// Each non-empty input is typed at its position without submitting; the single call after
		// the loop then presses the function key once for all of them.
		for (int i = 0; i < oCamposEnt.length; i++) {
			if (bBorraParams) {
				oScrapy.borraParametro(oCamposEnt[i].nPos, oCamposEnt[i].nTam);
			}

			if (oCamposEnt[i].sValor.length() > 0) {
				oScrapy.enviaComando(oCamposEnt[i].nPos, oCamposEnt[i].sValor,
						false, nTeclaFuncion, nTimeOut);
			}
		}
		oScrapy.enviaComando(-1, null, true, nTeclaFuncion, nTimeOut);
		for (int i = 0; i < oCamposError.length; i++) {
			// The first error field numbered "200" is the response area: if it is blank after
			// submitting, the screen gave no answer and an exception is thrown.
			if (oCamposError[i].sValor.equals("200")) {
				if (oScrapy.getSegmento(oCamposError[i].nPos,
						oCamposError[i].nTam).trim().length() == 0) {
					throw new IOHUnexpectedScreenException(
							"(35). No se obtuvo respuesta en la pantalla "
									+ oCampoID.sNombre + " de M2K.");
				} else {
					return true;
				}
			}
		}
		return true;

	}

	public boolean verificaResultado(ManagedConnectionImpl oScrapy)
			throws Exception {
		// True when a stored TELEFONO or CUENTA value equals the trimmed screen text at that
		// input's position.
		for (int i = 0; i < oCamposEnt.length; i++) {
			if (oCamposEnt[i].sNombre.equals("TELEFONO")
					|| oCamposEnt[i].sNombre.equals("CUENTA")) {
				if (oCamposEnt[i].sValor.length() > 0) {
					if (oCamposEnt[i].sValor
							.equals(oScrapy.getSegmento(oCamposEnt[i].nPos,
									oCamposEnt[i].nTam).trim())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public Object extraeCamposPantalla(ManagedConnectionImpl oScrapy) throws Exception {
		// Primero extrae la información fija, despues lee las tablas
		Object bean = Class.forName(nombreBean).newInstance();
		
		// Fixed outputs are copied first as trimmed strings, then the tables are read, then the
		// error text is written into the bean.
		for (int i = 0; i < oCamposSal.length; i++) {
			PropertyUtils.setProperty(bean, oCamposSal[i].sNombre, oScrapy
					.getSegmento(oCamposSal[i].nPos, oCamposSal[i].nTam).trim());
		}
		for (int i = 0; i < oTablasSal.length; i++) {
			extraerTablas(oScrapy, i, bean);
			if (oTablasSal[i].bRegistroEncontrado)
				break;
		}
		
		extraeCampoError(oScrapy, bean);
		return bean;
	}

	public void extraerTablas(ManagedConnectionImpl oScrapy, int ind, Object bean)
			throws Exception {
		// Reads nVeces consecutive table entries starting at ind, e.g. veces 2 at index 0 reads
		// entries 0 and 1. Only a selection in entry ind stops the run early.
		if (oTablasSal[ind].nVeces <= 0) {
			return;
		}
		for (int i = 0; i < oTablasSal[ind].nVeces; i++) {
			if (oTablasSal[ind].bRegistroEncontrado)
				break;
			extraerTabla(oScrapy, oTablasSal[ind + i], bean);
		}
		
	}

	public void extraerTabla(ManagedConnectionImpl oScrapy, TablaPantalla oTabla, Object bean)
			throws Exception {
		int i, nReg, nAgrup;
		boolean bFueraLim;
		String sLlave, sLlaveAnt;
		String[] sRenglon = null;
		String[] sRenglonAnt = null;
		nReg = 0;
		bFueraLim = false;
		sLlaveAnt = null;
		ArrayList arrayList = new ArrayList();
		// Horizontal tables append to rows already stored under the same property; other tables
		// replace the property.
		if (oTabla.nTipo == TablaPantalla.TABLA_HOR) {
			Object oldRows = PropertyUtils.getProperty(bean, oTabla.sNombre);
			if (oldRows != null) {
				Object[] arrayOldRows = (Object[])oldRows;
				arrayList.addAll(Arrays.asList(arrayOldRows));
			}
		}
		// Each outer pass reads one screen page, and the inner loop reads its visible rows.
		while (true) {
			for (i = 0; i < oTabla.nFilas; i++) {
				// The first empty row ends the page.
				if (registroVacio(oScrapy, oTabla, i)) {
					break;
				}

				if (nReg >= oTabla.nRegBusc || nReg >= oTabla.nMaxRegs)
					break;

				// Number of screen rows one record spans: 1 without keys, more when continuation
				// rows follow a keyed row.
				nAgrup = obtenerAvanceRenglon(oScrapy, oTabla, i);				
				sRenglon = extraerRenglon(oScrapy, oTabla, i, nAgrup);

				// After a matching row is selected, extraction stops and the table property is not
				// set.
				if (buscaRegistro(oScrapy, oTabla, sRenglon, i)) {
					return;
				}

				// Verificar si se cumplen los limites; con orden se deja de leer
				if (verificaLimitesFecha(oScrapy, oTabla.oCampoLimIni, i,
						oTabla.nAvance) > 0) {
					// A positive result means the start date is after the row's date. An ordered
					// table stops reading altogether, e.g. start 10/05/23 and row 09/05/23; an
					// unordered table skips just this record.
					if (oTabla.bOrden) {
						bFueraLim = true;
						break;
					}
					// Jumps past the record's continuation rows; the loop's i++ then lands on the
					// next record.
					i = i + nAgrup - 1;
					continue;
				}

				if (verificaLimitesFecha(oScrapy, oTabla.oCampoLimFin, i,
						oTabla.nAvance) < 0) {
					// A negative result means the end date is before the row's date, so the row is
					// too recent.
					if (oTabla.bOrden) {
						bFueraLim = true;
						break;
					}
					i = i + nAgrup - 1;
					continue;
				}
				
				// Verificar si se agrupa el renglon
				if (oTabla.nLlaves == null) {
					// Without keys, each record becomes one row bean at once and counts toward
					// nReg.
					nReg++;
					escribirRenglon(sRenglon, oTabla, arrayList);
				} else {
					// With keys, one record is held back. A new key writes the held record, while
					// the same key merges into it. E.g. rows (A, x), (A, y), (B, z) write (A, xy)
					// when B arrives, and B is held.
					sLlave = obtenerLlave(oScrapy, oTabla, i);
					if (sLlaveAnt != null && !sLlave.equals(sLlaveAnt)) {
						nReg++;
						escribirRenglon(sRenglonAnt, oTabla, arrayList);
						// Cloned so the held record does not share the array of the current row.
						sRenglonAnt = sRenglon.clone();
					} else {
						sRenglonAnt = agruparRenglon(sRenglonAnt, sRenglon,
								oTabla);
					}
					sLlaveAnt = sLlave;
				}
				
				i = i + nAgrup - 1;

			}
			// A table without loop fields reads only the current page.
			if (oTabla.oCamposCiclo == null)
				break;
			if (bFueraLim)
				break;
			if (nReg >= oTabla.nRegBusc || nReg >= oTabla.nMaxRegs)
				break;
			// Advances to the next page only while the table's loop condition asks for more.
			if (!verificaCiclo(oScrapy, oTabla))
				break;
			oScrapy.avanzaPantalla(nTimeOut);
		}

		// The last held record is written only if the row limit was not reached.
		if (nReg < oTabla.nRegBusc && nReg < oTabla.nMaxRegs)
			if (oTabla.nLlaves != null && sRenglonAnt != null) {
				escribirRenglon(sRenglonAnt, oTabla, arrayList);
			}
		// The array's element type is the table's class, e.g. clase X gives X[], so the property
		// setter receives the exact array type.
		Object rows = Array.newInstance(Class.forName(oTabla.clase),
				arrayList.size());
		Object[] arrayRows = (Object[])rows;
		arrayList.toArray(arrayRows);
		PropertyUtils.setProperty(bean, oTabla.sNombre, rows);
	}
	
	/**
	 * Reads rows one screen width apart, ignoring nAvance, stops at the first row whose first
	 * column is blank and appends to rows already in the property.
	 */
	public void extraerTablaHor(ManagedConnectionImpl oScrapy,
			TablaPantalla tabla, Object bean) throws Exception{
		String sPrimerCampo;
		ArrayList arrayList = new ArrayList();
		Object oldRows = PropertyUtils.getProperty(bean, tabla.sNombre);
				
		if (oldRows != null){			
			Object[] arrayOldRows = (Object[])oldRows;
			for(int k=0;k<arrayOldRows.length; k++){
				arrayList.add(arrayOldRows[k]);
			}			
		}				
		for (int i = 0; i < tabla.nFilas; i++) {
			sPrimerCampo = oScrapy.getSegmento(tabla.oCols[0].nPos + i * Terminal3270.COLUMNAS,
											   tabla.oCols[0].nTam).trim();
			if (sPrimerCampo.equals(""))
				break;
			Object row = Class.forName(tabla.clase).newInstance();
			for (int j = 0; j < tabla.nCols; j++) {
				PropertyUtils.setProperty(row, tabla.oCols[j].sNombre, oScrapy
						.getSegmento(tabla.oCols[j].nPos + i * Terminal3270.COLUMNAS,
								tabla.oCols[j].nTam).trim());
			}

			arrayList.add(row);
		}
		Object rows = Array.newInstance(Class.forName(tabla.clase),arrayList.size());
		Object[] arrayRows = (Object[])rows;
		arrayList.toArray(arrayRows);		
		PropertyUtils.setProperty(bean, tabla.sNombre, rows);				
	}

	private int obtenerAvanceRenglon(ManagedConnectionImpl oScrapy,
			TablaPantalla oTabla, int nFila) throws Exception {
		// Without keys, each record spans exactly one row.
		if (oTabla.nLlaves == null){
			return 1;
		}
				
		String sLlave = "";
		int n;
		// Counts rows until the next non-empty key, an empty row or the table end. E.g. a key at
		// row 2, blank keys at rows 3 and 4 and a key at row 5 give 3.
		for (n = nFila + 1; n < oTabla.nFilas; n++) {
			sLlave = obtenerLlave(oScrapy, oTabla, n);
			if (sLlave.length() > 0 || registroVacio(oScrapy, oTabla, n)) {
				break;
			}
		}
		return n - nFila;
	}

	private String obtenerLlave(ManagedConnectionImpl oScrapy,
			TablaPantalla oTabla, int nFila) throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < oTabla.nLlaves.length; i++) {
			// Key numbers are 1-based column numbers; the trimmed texts of the key columns are
			// joined without separators.
			CampoPantalla oLlave = oTabla.oCols[oTabla.nLlaves[i] - 1];
			// A table row is nAvance screen rows high, so row 3 with nAvance 2 starts six screen
			// widths below the column's base position.
			sb.append(oScrapy.getSegmento(oLlave.nPos + nFila
					* oTabla.nAvance * Terminal3270.COLUMNAS, oLlave.nTam).trim());
		}
		return sb.toString();
	}

	private String[] extraerRenglon(ManagedConnectionImpl oScrapy,
			TablaPantalla oTabla, int nFilaIni, int nAgrup) throws Exception {
		// Sized by oCols but filled up to nCols; each column joins its texts from nAgrup
		// consecutive rows.
		String sRenglon[] = new String[oTabla.oCols.length];
		for (int j = 0; j < oTabla.nCols; j++) {
			int fila = nFilaIni;
			StringBuffer stringBuffer = new StringBuffer();
			for (int i=0; i<nAgrup; i++){
				String sSeg = oScrapy.getSegmento(oTabla.oCols[j].nPos + fila
						* oTabla.nAvance * Terminal3270.COLUMNAS, oTabla.oCols[j].nTam);
								
				// Only trailing whitespace is removed, so leading spaces of continuation lines are
				// kept in the joined text.
				sSeg = sSeg.replaceAll("\\s+$","");				
				stringBuffer.append(sSeg);
				fila++;
			}
			sRenglon[j] = stringBuffer.toString();			
		}
		return sRenglon;
	}

	private void escribirRenglon(String[] sRenglon, TablaPantalla tabla,
			ArrayList arrayList) throws Exception {
		Object row = Class.forName(tabla.clase).newInstance();

		for (int j = 0; j < sRenglon.length; j++) {
			// Each value goes to the property named after its column, indexed in the same order as
			// oCols.
			PropertyUtils.setProperty(row, tabla.oCols[j].sNombre, sRenglon[j]);
		}		
		arrayList.add(row);
	}

	private String[] agruparRenglon(String[] sRenglonAnt, String[] sRenglon,		
			TablaPantalla oTabla) throws Exception {
		// The first record of a group is copied, and later ones are appended to it in place.
		if (sRenglonAnt == null)
			return sRenglon.clone();
		for (int i = 0; i < sRenglonAnt.length; i++) {
			boolean bLlave = false;
			for (int j = 0; j < oTabla.nLlaves.length; j++) {
				// Key columns keep their first value, and every other column appends the new text.
				if (oTabla.nLlaves[j] - 1 == i)
					bLlave = true;
			}
			if (!bLlave){
				sRenglonAnt[i] += sRenglon[i];
			}

		}
		return sRenglonAnt;
	}

	/**
	 * Both screen dates and parameter dates use this two-digit-year pattern; clone gives each copy
	 * its own instance.
	 */
	private SimpleDateFormat oFormatoFecha = new SimpleDateFormat("dd/MM/yy");

	public int verificaLimitesFecha(ManagedConnectionImpl oScrapy,
			CampoPantalla oCampoLim, int nFila, int nAvance) throws Exception {
		String sFecha = "";
		int i;
		// No limit, or an empty limit value, means any date is accepted.
		if (oCampoLim == null) {
			return 0;
		}
		if (oCampoLim.sValor.length() == 0) {
			return 0;
		}

		// Walks from nFila back toward row 0 until a non-empty date appears, so continuation rows
		// take the date shown above them.
		for (i = nFila; (i >= 0 && sFecha.length() == 0); i--)
			sFecha = oScrapy.getSegmento(oCampoLim.nPos + i * nAvance * Terminal3270.COLUMNAS,
					oCampoLim.nTam).trim();

		if (sFecha.length() == 0) {
			return 0;
		}

		// A date that does not fit the pattern throws ParseException; the result is -1, 0 or 1
		// from Date.compareTo.
		Date oFechaPant = oFormatoFecha.parse(sFecha);
		Date oFechaParam = oFormatoFecha.parse(oCampoLim.sValor);
		return oFechaParam.compareTo(oFechaPant);
	}

	public boolean verificaLimitesDato(ManagedConnectionImpl oScrapy) throws Exception {
		// True when some LIM_DATO field's value is missing from its screen segment; an empty value
		// always counts as found, since indexOf("") is 0.
		if (oCamposLimite.length == 0) {
			return false;
		}

		for (int i = 0; i < oCamposLimite.length; i++) {
			if (oCamposLimite[i].nTipo == CampoPantalla.LIM_DATO) {
				String sLim = oScrapy.getSegmento(oCamposLimite[i].nPos,
						oCamposLimite[i].nTam).trim();
				if (sLim.indexOf(oCamposLimite[i].sValor) < 0) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean verificaCiclo(ManagedConnectionImpl oScrapy,
			TablaPantalla oTabla) {
		String sMens;
		// No loop fields means there is always a next page.
		if (oTabla.oCamposCiclo == null) {
			return true;
		}
		// Recorre cada uno de los ciclos de la tabla
		for (int i = 0; i < oTabla.oCamposCiclo.length; i++) {
			// Returns true as soon as a while field's text appears in its segment or an until
			// field's text does not.
			sMens = oScrapy.getSegmento(oTabla.oCamposCiclo[i].nPos,
					oTabla.oCamposCiclo[i].nTam);
			if (oTabla.oCamposCiclo[i].nTipo == CampoPantalla.CICLO_MIENTRAS) {
				if (sMens.indexOf(oTabla.oCamposCiclo[i].sValor) >= 0) {
					return true;
				}
			}
			if (oTabla.oCamposCiclo[i].nTipo == CampoPantalla.CICLO_HASTA) {
				if (sMens.indexOf(oTabla.oCamposCiclo[i].sValor) < 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * False when the loop should stop: a while field's text is absent, or an until field's text is
	 * present, e.g. until "FIN" stops once "FIN" appears. A null field also gives false.
	 */
	public boolean verificaCiclo(ManagedConnectionImpl oScrapy,
			CampoPantalla oCampo) {
		if (oCampo == null) {
			return false;
		}
		String sMens = oScrapy.getSegmento(oCampo.nPos, oCampo.nTam);
		if (oCampo.nTipo == CampoPantalla.CICLO_MIENTRAS) {
			if (sMens.indexOf(oCampo.sValor) < 0) {
				return false;
			}
		}
		if (oCampo.nTipo == CampoPantalla.CICLO_HASTA) {
			if (sMens.indexOf(oCampo.sValor) >= 0) {
				return false;
			}
		}
		return true;
	}

	public boolean buscaRegistro(ManagedConnectionImpl oScrapy,
			TablaPantalla oTabla, String[] sRenglon, int fila) throws Exception {
		// Active only when the dato limit has a non-empty value from the parameters.
		if (oTabla.oCampoBuscaRegistro == null) {
			return false;
		}
		if (oTabla.oCampoBuscaRegistro.sValor.length() == 0) {
			return false;
		}
		for (int i=0;i<oTabla.nCols;i++){
			// Null or empty column values match any row; every non-empty value must equal the
			// extracted row text.
			if (oTabla.oCols[i].sValor == null){
				continue;
			}
			if (!oTabla.oCols[i].sValor.equals(sRenglon[i])){
				if (oTabla.oCols[i].sValor.length() > 0)
					return false;
			}
		}
		// Types the search value in the dato field on the matched row, offset like a table row,
		// presses ENTER and marks the table so the later tables are skipped.
		oScrapy.enviaComando(oTabla.oCampoBuscaRegistro.nPos + fila
				* oTabla.nAvance * Terminal3270.COLUMNAS, oTabla.oCampoBuscaRegistro.sValor, true,
				ManagedConnectionImpl.ENTER, nTimeOut);
		oTabla.bRegistroEncontrado = true;
		return true;
	}

	public boolean avanzaPantalla(ManagedConnectionImpl oScrapy) throws Exception {
		int nRep = 0;
		while (true) {
			// Error fields are read on every page, and a negative code stops paging at once.
			if (oCamposError.length > 0) {
				nError = extraeCampoError(oScrapy,null);
				if (nError < 0)
					return false;
			}
			// Without screen-level limits or a loop field, one page is enough.
			if (oCamposLimite.length == 0)
				return true;
			if (oCampoCiclo == null)
				return true;

			// A page counts when every data limit is found; with nRepeticion 2, the second
			// matching page ends the loop.
			if (!verificaLimitesDato(oScrapy)) {
				if (oCamposLimite.length > 0)
					nRep++;
			}
			if (nRep >= nRepeticion)
				return true;
			// When the loop field says there is no further page before enough matches, code -20 is
			// set, and ejecutaConsulta turns it into IOHError.
			if (!verificaCiclo(oScrapy, oCampoCiclo)) {
				sMensajeError = "No se encontraron datos";
				nError = -20;
				return false;
			}
			oScrapy.avanzaPantalla(nTimeOut);
		}

	}
	
	public String buscaParametro(String campoBusc, String[] nomParams,
			String[] params) {
		// Names compare case-insensitively and the first match wins; a missing name gives an empty
		// string.
		for (int i = 0; i < nomParams.length; i++) {
			if (nomParams[i].equalsIgnoreCase(campoBusc)) {
				return params[i];
			}
		}
		return "";
	}
	
	/**
	 * Unlike buscaParametro, this compares case-sensitively and gives -1 for a missing name.
	 */
	public int buscaIndiceParametro(String campoBusc, String[] nomParams){
		for (int i=0;i<nomParams.length;i++){
			if (nomParams[i].equals(campoBusc)){
				return i;
			}
		}
		return -1;
	}

	public void mensajeError(int nErr, String sError, ManagedConnectionImpl oScrapy)
			throws IOHError {
		nError = nErr;
		sMensajeError = sError;
		// Clearing the remembered phone and account makes the next query count as new; the method
		// always throws.
		oScrapy.sCuenta = "";
		oScrapy.sTelefono = "";
		throw new IOHError(nErr, sError);
	}

	public int extraeCampoError(ManagedConnectionImpl oScrapy,Object bean) throws Exception {
		int nErr = 0;
		StringBuffer sbErr = new StringBuffer();
		if (oCamposError.length == 0)
			return 0;
		// Every segment is added to the message, separated by spaces. A named field whose name
		// appears in its segment sets the code from its number, and a later match overrides an
		// earlier one.
		for (int i = 0; i < oCamposError.length; i++) {
			String sSeg = oScrapy.getSegmento(oCamposError[i].nPos,
					oCamposError[i].nTam).trim();
			sbErr.append(sSeg);
			sbErr.append(" ");
			if (oCamposError[i].sNombre.length() > 0) {
				if (bean != null)
					PropertyUtils.setProperty(bean, oCamposError[i].sNombre, sSeg);
				if (sSeg.indexOf(oCamposError[i].sNombre) >= 0) {
					nErr = Integer.parseInt(oCamposError[i].sValor);
				}
			}
		}
		sMensajeError = sbErr.toString().trim();
		return nErr;
	}

	public void conservaParametros(ManagedConnectionImpl oScrapy) {
		// Only CAMBIO_COMPLETO commands remember the padded phone and account; every input value
		// is cleared either way.
		oScrapy.sTelefono = "";
		oScrapy.sCuenta = "";
		for (int i = 0; i < oCamposEnt.length; i++) {
			if (oCampoComando.nTipo == CAMBIO_COMPLETO) {
				if (oCamposEnt[i].sNombre.equals("TELEFONO")) {
					oScrapy.sTelefono = oCamposEnt[i].sValor;
				}
				if (oCamposEnt[i].sNombre.equals("CUENTA")) {
					oScrapy.sCuenta = oCamposEnt[i].sValor;
				}
			}
			oCamposEnt[i].sValor = "";
		}
		// cambiaPantalla types the next screen identifier at the command field saved here.
		oScrapy.nPosCursor = oCampoComando.nPos;
	}

	public String getPantalla(ManagedConnectionImpl oScrapy) {
		// Raw, untrimmed text at the identifier's position.
		return oScrapy.getSegmento(oCampoID.nPos, oCampoID.nTam);
	}

	public boolean registroVacio(ManagedConnectionImpl oScrapy, TablaPantalla oTabla,
			int nReg) throws Exception {
		// With nColFin above 0, the row is empty when that 1-based column is blank; since colfin
		// defaults to 1, the first column decides. Otherwise every column must be blank.
		if (oTabla.nColFin > 0) {
			String sCampo = oScrapy
					.getSegmento(oTabla.oCols[oTabla.nColFin - 1].nPos
							+ nReg * oTabla.nAvance * Terminal3270.COLUMNAS,
							oTabla.oCols[oTabla.nColFin - 1].nTam).trim();
			if (sCampo.equals("")) {
				return true;
			}
			return false;
		}

		for (int j = 0; j < oTabla.nCols; j++) {
			String sCampo = oScrapy.getSegmento(oTabla.oCols[j].nPos
					+ nReg * oTabla.nAvance * Terminal3270.COLUMNAS, oTabla.oCols[j].nTam).trim();
			if (!sCampo.equals("")) {
				return false;
			}
		}
		return true;
	}
	
	public String getMsgXML(String sMsg, String param){
		int nPosIni = -1, nPosFin=0;
		// A plain text search, not XML parsing: it takes the first opening tag and reads up to the
		// first closing tag or the end, e.g. "<CUENTA>123</CUENTA>" gives "123". An absent tag
		// gives an empty string.
		nPosIni = sMsg.indexOf("<"+param+">");
		if (nPosIni > -1){
			nPosIni += param.length()+2;
			nPosFin = sMsg.indexOf("</"+param+">");
			if (nPosFin < 0)
				nPosFin = sMsg.length();
			return sMsg.substring(nPosIni, nPosFin);
		}		
		return "";
	}
}
