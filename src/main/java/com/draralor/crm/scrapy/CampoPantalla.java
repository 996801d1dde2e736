package com.draralor.crm.scrapy;

import com.draralor.crm.scrapy.tn3270.Terminal3270;

/**
 * One field located on an 80-column screen. clone() is the shallow Object copy, so the copy shares
 * the same String references for name and value.
 */
public class CampoPantalla implements Cloneable {

    public static int ID = 1;
    public static int COMANDO = 2;
    public static int ENTRADA = 3;
    public static int SALIDA = 4;
    public static int TABLA = 5;
    public static int TABLA_HOR = 6;
    public static int ERROR = 7;
    public static int CICLO_MIENTRAS = 8; // ciclo para recorrer campos iniciados con cierta cadena
    public static int CICLO_HASTA = 9;  // ciclo para recorrer n campos iniciados con cierta cadena
    public static int LIM_INICIAL = 10;
    public static int LIM_FINAL = 11;
    public static int LIM_DATO = 12;
    public static int LIM_CONTADOR = 13;
    public static int COLUMNA_TABLA = 14;
    public int nFila; // fila donde se encuentra el dato en pantalla
    public int nCol; // columna donde se encuentra el dato en pantalla
    public int nPos; // posicion en pantalla del dato
    public String sNombre; // patron con que empieza el campo o cadena donde ubicarlo
    public int nTam; // Tamano del dato en pantalla
    public int nTipo;
    public String sValor;

    CampoPantalla(){
    }
    CampoPantalla(int tipo, String nombre, String fila, String col, String tam) {
        try {
            nTipo = tipo;
            sValor = "";
            // Table fields keep only the type and an empty value. Name, row, column, size and
            // position stay at their defaults.
            if (nTipo == TABLA || nTipo == TABLA_HOR) {
                return;
            }
            sNombre = nombre;
            // Row and column are 1-based, and the position is a 0-based offset in an 80-column
            // buffer. For example, row 2, column 5 gives (1 * 80) + 4 = 84.
            nFila = Integer.parseInt(fila);
            nCol = Integer.parseInt(col);
            nTam = Integer.parseInt(tam);
            // pantalla de 80 columnas
            nPos = ((nFila - 1) * Terminal3270.COLUMNAS) + nCol - 1;

        } catch (Exception e) {
            // A non-numeric row, column or size is only printed. Values parsed before it are kept,
            // and nPos stays 0.
            e.printStackTrace();
        }
    }

    public void desplegar() {
        System.out.println("Campo: " + sNombre + " Fila: " + nFila + " Col: " + nCol + " Pos: " + nPos + " Tam: " + nTam + " Tipo: " + nTipo + " Valor: " + sValor);
    }

	@Override
    public Object clone() {
    	Object obj = null;
		try {
	      // The class implements Cloneable, so Object.clone does not throw here.
	      obj = super.clone();
		} catch(CloneNotSupportedException cex) {
			cex.printStackTrace();
		}
	    return obj;
    }
}
