/*
 * Checked exception built from a single message; nothing beyond that is stored.
 */
package com.draralor.crm.scrapy;

public class IOHUnexpectedScreenException extends Exception{
    public IOHUnexpectedScreenException(String sMensaje){
        super(sMensaje);
    }
}
