package com.draralor.crm.scrapy;

import java.util.StringTokenizer;
import java.util.Vector;

import com.draralor.crm.scrapy.tn3270.Terminal3270;

/**
 * Clones deep-copy the column, cycle and limit fields, so changing a clone's fields leaves the
 * original unchanged.
 */
public class TablaPantalla extends CampoPantalla implements Cloneable
{
	public int nFilas;
	public int nCols;
	public CampoPantalla[] oCols;	
	public boolean bOrden;
	public CampoPantalla[] oCamposCiclo;
	public CampoPantalla oCampoLimIni,oCampoLimFin,oCampoLimCont;
	public CampoPantalla oCampoBuscaRegistro;
    public int nColFin;
	public int nVeces;
	public int nMaxRegs;
	public int nRegBusc;
	public int nAvance;
	public int[] nLlaves;
	public boolean bRegistroEncontrado;
	public String clase;

	public Vector vCols=new Vector();
	public Vector vCiclos=new Vector();
	
	@Override
	public Object clone()
	{
		TablaPantalla tabla=(TablaPantalla)super.clone();
		
		if (tabla.oCols!=null)
		{
			// Copy the array before replacing its elements, or the original would end up holding
			// the clones.
			tabla.oCols=tabla.oCols.clone();
			for (int i=0;i<tabla.oCols.length;i++)
				tabla.oCols[i]=(CampoPantalla)tabla.oCols[i].clone();
		}

		if (tabla.oCamposCiclo!=null)
		{
			tabla.oCamposCiclo=tabla.oCamposCiclo.clone();
			for (int i=0;i<tabla.oCamposCiclo.length;i++)
				tabla.oCamposCiclo[i]=(CampoPantalla)tabla.oCamposCiclo[i].clone();
		}
				
        if (tabla.oCampoLimIni!=null)
            tabla.oCampoLimIni=(CampoPantalla)tabla.oCampoLimIni.clone();
        if (tabla.oCampoLimFin!=null)
            tabla.oCampoLimFin=(CampoPantalla)tabla.oCampoLimFin.clone();
        if (tabla.oCampoLimCont!=null)
            tabla.oCampoLimCont=(CampoPantalla)tabla.oCampoLimCont.clone();		
        if (tabla.oCampoBuscaRegistro!=null)
            tabla.oCampoBuscaRegistro=(CampoPantalla)tabla.oCampoBuscaRegistro.clone();
        		
		if (tabla.nLlaves!=null)
			tabla.nLlaves=tabla.nLlaves.clone();
		
		return(tabla);
	}	
	
	TablaPantalla()
	{
	}
	
	/**
	 * Asigna las columnas definidas en un vector a un arreglo de columnas, cambia las posiciones
	 * de las columnas a partir de las filas y columnas que tienen definidas en el objeto oTabla
	 * @param oTabla Objeto con la definicion de la tabla
	 * @param nFila Fila usada para posicionar los campos limite
	 */
	public void asignaColumnas(TablaPantalla oTabla,int nFila)
	{
		if(oTabla==null)
			return;
			
		oCols=new CampoPantalla[oTabla.vCols.size()];
		for(int i=0;i<oTabla.vCols.size();i++)
		{
			// Same objects as in oTabla.vCols, so the row and offset set below also change
			// oTabla's columns.
			oCols[i]=(CampoPantalla)oTabla.vCols.elementAt(i);
			// A column with no row of its own (0 or less) takes the table's row.
			if(oCols[i].nFila <=0)
				oCols[i].nFila=oTabla.nFila;
			// 1-based row and column to a 0-based offset on an 80-column screen: row 2, column 5
			// gives 84.
			oCols[i].nPos=(oCols[i].nFila-1)*Terminal3270.COLUMNAS + oCols[i].nCol-1;			
		}
		
		if(oCampoLimIni!=null)
			oCampoLimIni.nPos=(nFila-1)*Terminal3270.COLUMNAS + oCampoLimIni.nCol-1;
		if(oCampoLimFin!=null)
			oCampoLimFin.nPos=(nFila-1)*Terminal3270.COLUMNAS + oCampoLimFin.nCol-1;				
		
		// After this, passing this object as oTabla would throw a NullPointerException.
		vCols=null;
	}		
	
	/**
	 * Obtiene los ciclos
	 * @param oTabla
	 */
	public void asignaCiclos(TablaPantalla oTabla)
	{
		// Cleared first, so a null or empty source leaves no cycles.
		oCamposCiclo=null;
		if(oTabla==null)
			return;		
		if(oTabla.vCiclos.size()==0)
			return;			
		oCamposCiclo=new CampoPantalla[oTabla.vCiclos.size()];
		for(int i=0;i<oTabla.vCiclos.size();i++)
			oCamposCiclo[i]=(CampoPantalla)oTabla.vCiclos.elementAt(i);
	}	
	
	/**
	 * Obtiene llaves
	 * @param sLlaves Llaves separadas por comas
	 * @return Arreglo con las llaves, o null si no hay llaves o son invalidas
	 */
	public int[] generaLlaves(String sLlaves)
	{
		try
		{
			if(sLlaves==null)
				return null;
			// Empty tokens are skipped: "1,,3" gives {1,3}, while "" or "," gives null.
			StringTokenizer stLlaves=new StringTokenizer(sLlaves,",");
			int i=0;
			nLlaves=null;
			if(stLlaves.hasMoreTokens())
				nLlaves=new int[stLlaves.countTokens()];
			while(stLlaves.hasMoreTokens())
				nLlaves[i++]=Integer.parseInt(stLlaves.nextToken());
			return nLlaves;				
		}
		catch(Exception ex)
		{
			// A token that is not an integer, " 2" included, lands here and clears nLlaves.
			ex.printStackTrace();
			nLlaves=null;
			return null;
		}
	}				
	
	@Override
	public void desplegar()
	{
		System.out.println("Tabla: " + sNombre + " Filas: " + nFilas + " Cols: " + nCols+ " Tipo: "+nTipo+" Fila: "+nFila);
		// nCols must not exceed oCols.length.
		for(int i=0;i<nCols;i++)
		{
			oCols[i].desplegar();
		}
	}
}
