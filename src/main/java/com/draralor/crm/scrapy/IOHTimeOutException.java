/*
 * Checked exception that carries only a message string; callers must declare or catch it.
 */
package com.draralor.crm.scrapy;

public class IOHTimeOutException extends Exception {
    public IOHTimeOutException(String sMensaje){
        super(sMensaje);
    }
}
