/*
 * Builds the adapter's connection factories and managed connections from settings such as host,
 * port, user and region, which the setters fill in. On the first createConnectionFactory call it
 * reads mapas/mapas.config from the classpath and parses each listed XML file into a MapaPantalla.
 * These go into a static table shared by every instance of this class. Each
 * createManagedConnection then receives its own cloned table along with the settings as they stand
 * at that moment, so the setters must run before connections are created. When the container pools
 * connections, matchManagedConnections hands back the first one that is not locked.
 */
package com.draralor.crm.scrapy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

import org.apache.commons.configuration.XMLConfiguration;

public class ManagedConnectionFactoryImpl implements ManagedConnectionFactory
{
	
	private String host;
    private Integer puerto;
    private String cics;
    private String cmdLogin;
    private String usuario;
    private String clave;
    private String transaccion;
    private String region;
    private Long pantallaTimeOut;
    private String urlMapasPrincipal;
    private String urlMapasAlterno1;
    private String urlMapasAlterno2;
    private PrintWriter writer;
    
    /**
     * Static, so one table serves all factories; it stays null until the first
     * createConnectionFactory and is keyed by the id taken from mapas.config.
     */
    public static Hashtable<String, MapaPantalla> mapas;
    
	private	String metodoLogin;
    
	/**
	 * Prefix resolved against the class loader's root, so the files are looked up as classpath
	 * resources, not on the file system.
	 */
	private static final String BASE_PATH = "mapas/";

    
    public Object createConnectionFactory(ConnectionManager cm) throws ResourceException
    {
    	System.out.println("     Password: " + usuario);
	    // Loading happens once per class: later factories reuse whatever table is present, even
	    // one that came out empty or partial.
	    if (mapas == null){
	    	System.out.println("====== Cargando Mapas internos ======");
	    	System.out.println("     Host: " + host);
	        System.out.println("     Puerto: " + puerto);
	    	System.out.println("     CmdLogin: " + cmdLogin);
	    	System.out.println("     Usuario: " + usuario);
			System.out.println("     Mapas locales: TRUE");
	    	System.out.println("     Transaccion: " + transaccion);
	    	System.out.println("     Login: " + metodoLogin);
	    	System.out.println("     Mapas: " + urlMapasPrincipal);
	    	System.out.println("     MapasAlterno1: " + urlMapasAlterno1);
	    	System.out.println("     MapasAlterno2: " + urlMapasAlterno2);
	    	System.out.println("     Mapas pre-cargados en Memoria : "  + (mapas != null ));
	    	System.out.println("     Init mapas : ");
			loadMapas();
			
	    }
	    return new ConnectionFactoryImpl(this,cm);    
    }
    
	private void loadMapas() throws ResourceException{
		// The table is assigned before anything is read, so if reading mapas.config fails the
		// table is left empty but non-null, and later calls do not try again.
		mapas = new Hashtable<String, MapaPantalla>();
		ClassLoader classLoader = getClass().getClassLoader();		
		
		// getResource returns null when mapas.config is not on the classpath; the
		// NullPointerException that follows lands in the outer catch, which logs it and returns
		// normally instead of throwing. The try-with-resources closes the reader on every path.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(classLoader.getResource(BASE_PATH.concat("mapas.config")).openStream(), "UTF-8"))) {
		    
		    String line;
		    String[] tempArr;
		    String id =  null;
		    
		    // cada linea de mapas.config tiene la forma id=archivo.xml
		    while ((line = br.readLine()) != null) {
			  // Each line has its own try, so a bad line or a map that fails to parse is logged
			  // and skipped while the rest still load.
			  try {
				  // For "X=x.xml" the id is "X" and the file is "x.xml"; for "a=b=c" the file is
				  // "b"; a line with no '=' (a blank line included) throws at tempArr[1] and is
				  // skipped.
				  tempArr = line.split("=");
				  id = tempArr[0];
				  String pathXml = tempArr[1];
				  
				  System.out.print("          Cargando mapa: " + id);
				  				  				  
				  InputStream inputStream = classLoader.getResource(BASE_PATH.concat(pathXml)).openStream();
				  				  
				  MapaPantalla mapa = new MapaPantalla(inputStream);
				  // A repeated id replaces the map loaded earlier under the same key.
				  mapas.put(id, mapa);
								  
				  System.out.println(" - OK ");
				  
			  } catch (Exception e) {
				  System.out.println("Error en mapa " + id + " - " + e.toString());
				  e.printStackTrace();
			  }
		    }
		} catch (Exception e) {
			System.out.println("Error en carga de mapas.config - " + e.toString());
			e.printStackTrace();
		}
    }
	
    private XMLConfiguration getRepositorioMapas() throws ResourceException
    {
    	// Sources are tried in this order: principal, then alterno1, then alterno2.
    	String[] repositorios = new String[]{urlMapasPrincipal,urlMapasAlterno1,urlMapasAlterno2};
    	for(int i =0;i<repositorios.length;i++)
    	{
	    	try
	        {
	            URL url = new URL(repositorios[i]);
	            // The first URL that yields a configuration wins; a null or malformed URL, or a
	            // failed load, only logs and moves on to the next one.
	            XMLConfiguration configuration = new XMLConfiguration(url);
	            return configuration;
	        }
	        catch(Exception e)
	        {
	        	System.out.println("Error al cargar repositorio[" + i +"]" + repositorios[i] + " - " + e.toString());
	        	e.printStackTrace();
	        }
    	}
    	// Reached only when all three sources have failed.
    	throw new ResourceException("(10). No se encontro repositorio de mapas valido");
    }
    
    /**
     * Gives each connection its own copy by storing clone() of every MapaPantalla. It requires
     * maps to be loaded by createConnectionFactory.
     */
    public Hashtable<String,MapaPantalla> getMapasClone(){
    	Hashtable<String,MapaPantalla> clon = new Hashtable<String,MapaPantalla>();
    	String nombreMapa;
    	MapaPantalla mapa, mapaClon;
    	for (Enumeration<String> enumeration = mapas.keys(); enumeration.hasMoreElements();) {
    		nombreMapa = enumeration.nextElement();
    		mapa = mapas.get(nombreMapa);
    		mapaClon = (MapaPantalla) mapa.clone();
    		clon.put(nombreMapa, mapaClon);
    	}
    	return clon;
    }
    
	public Object createConnectionFactory() throws ResourceException
	{
		// Loads the maps as the other overload does, with no ConnectionManager.
		return createConnectionFactory(null);
	}

	public ManagedConnection createManagedConnection(Subject subject, ConnectionRequestInfo cxRequestInfo) throws ResourceException
	{
		Hashtable<String, MapaPantalla> mapasClon = getMapasClone();
		// The current field values are passed at call time, so setter changes affect only
		// connections created afterwards; the argument order must match the ManagedConnectionImpl
		// constructor.
		return new ManagedConnectionImpl(host,puerto,cics,cmdLogin,usuario,clave,transaccion,region,pantallaTimeOut, mapasClon, metodoLogin);
	}

	/**
	 * Every element of the raw set is cast to ManagedConnectionImpl, so any other type in it
	 * throws ClassCastException. Returning null tells the container that nothing matched, and
	 * under JCA it then creates a new connection.
	 */
	public ManagedConnection matchManagedConnections(Set connectionSet, Subject subject,
			ConnectionRequestInfo cxRequestInfo) throws ResourceException 
	{
		ManagedConnectionImpl match = null;
		Iterator iterator = connectionSet.iterator();
		while(iterator.hasNext())
		{
			match = (ManagedConnectionImpl) iterator.next();
			if(!match.isLock())
			{
				return match;
			}
		}
		return null;
	}

	/**
	 * Any two instances are equal whatever their settings; the constant hashCode of 0 below keeps
	 * equals and hashCode consistent.
	 */
	@Override
	public boolean equals(Object other) 
	{
		return other instanceof ManagedConnectionFactoryImpl;
	}

	@Override
	public int hashCode() 
	{
		return 0;
	}

	/**
	 * The writer is only stored and returned; this class's own logging goes to System.out.
	 */
	public void setLogWriter(PrintWriter writer) throws ResourceException 
	{
		this.writer = writer;
	}

	public PrintWriter getLogWriter() throws ResourceException 
	{
		return writer;
	}
	
	public String getUrlMapasPrincipal(){
		return urlMapasPrincipal;
	}
	
	public String getUrlMapasAlterno1(){
		return urlMapasAlterno1;
	}

	public String getUrlMapasAlterno2(){
		return urlMapasAlterno2;
	}
	
    public String getHost(){
        return host;
    }
    
    public Integer getPuerto(){
        return puerto;
    }
    
    public String getCics(){
        return cics;
    }
    
    public String getCmdLogin(){
        return cmdLogin;
    }
    
    public String getUsuario(){
        return usuario;
	}
    
    public String getClave(){
        return clave;
	}
    
    public String getTransaccion(){
        return transaccion;
	}

    public String getRegion(){
        return region;
	}
    
    public Long getPantallaTimeOut(){
        return pantallaTimeOut;
	}
    
	public String getMetodoLogin() {
		return metodoLogin;
	}
	
	public void setUrlMapasPrincipal(String urlMapasPrincipal){
		this.urlMapasPrincipal = urlMapasPrincipal;
	}
	
	public void setUrlMapasAlterno1(String urlMapasAlterno1){
		this.urlMapasAlterno1 = urlMapasAlterno1;
	}
	
	public void setUrlMapasAlterno2(String urlMapasAlterno2){
		this.urlMapasAlterno2 = urlMapasAlterno2;
	}
	
    public void setHost(String host){
        this.host = host;
    }
    
    public void setPuerto(Integer puerto){
    	this.puerto = puerto;
    }
    
    public void setCics(String cics){
        this.cics = cics;
    }
    
    public void setCmdLogin(String cmd){
    	cmdLogin = cmd;
    }
    
    public void setUsuario(String usuario){
        this.usuario = usuario;
	}
    
    public void setClave(String password){
    	clave = password;
	}
    
    public void setTransaccion(String transaccion){
        this.transaccion = transaccion;
	}
    
    public void setRegion(String region){
        this.region = region;
	}
    public void setPantallaTimeOut(Long value) {
        pantallaTimeOut = value;
    }

	public void setMetodoLogin(String login) {
		metodoLogin = login;
	}
    
}
