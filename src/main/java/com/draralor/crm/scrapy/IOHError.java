/*
 * A checked exception that carries a screen's numeric error code in the public nError field,
 * beside the host's message text.
 */
package com.draralor.crm.scrapy;

/**
 * Error reportado por una pantalla: nError es el codigo del mapa (-10 parametro de longitud no
 * valida, -20 sin datos, o el de su campo de error) y el mensaje es el texto del host.
 */
public class IOHError extends Exception {
    public int nError;

    public IOHError(int nError, String sMensaje){
        super(sMensaje);
        this.nError = nError;
    }
}
