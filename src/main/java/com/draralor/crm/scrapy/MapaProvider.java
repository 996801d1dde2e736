/*
 * Loads one screen map on demand from the classpath. Each call rereads mapas/mapas.config and
 * parses only the XML file named on the first line whose id matches. Nothing is cached, so
 * repeated calls parse the file again.
 */
package com.draralor.crm.scrapy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MapaProvider {
	
	private static final String BASE_PATH = "mapas/";
	
	public static MapaProvider instance;
	
	/**
	 * Created lazily on first use; later calls return the same instance.
	 */
	public static MapaProvider getInstance() {
		if (instance == null) {
			instance = new MapaProvider();
		}
		return instance;
	}
	
	public MapaPantalla getMapa(String idMapa) {
		ClassLoader classLoader = getClass().getClassLoader();		
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(classLoader.getResource(BASE_PATH.concat("mapas.config")).openStream(), "UTF-8"))) {
		    
		    String line;
		    String[] tempArr;
		    String id =  null;
		    
		    // cada linea de mapas.config tiene la forma id=archivo.xml
		    while ((line = br.readLine()) != null) {
			  try {
				  tempArr = line.split("=");
				  id = tempArr[0];
				  // When a matching line fails to parse, it is logged and the scan continues, so a
				  // later line with the same id can still be returned.
				  if (id.equals(idMapa)) {
					  String pathXml = tempArr[1];
					  
					  System.out.print("          Cargando mapa: " + id);
									  				  				  
					  InputStream inputStream = classLoader.getResource(BASE_PATH.concat(pathXml)).openStream();
						  				  
					  MapaPantalla mapa = new MapaPantalla(inputStream);
									   
					  System.out.println(" - OK ");
					  return mapa;
				  }
			  } catch (Exception e) {
				  System.out.println("Error en mapa " + id + " - " + e.toString());
				  e.printStackTrace();
			  }
		    }
		    // Null means no line matched, or every match failed; a missing or unreadable
		    // mapas.config also yields null, through the catch below.
		    return null;
		} catch (Exception e) {
			System.out.println("Error en carga de mapas.config - " + e.toString());
			e.printStackTrace();
			return null;
		}
    }	
	
}
