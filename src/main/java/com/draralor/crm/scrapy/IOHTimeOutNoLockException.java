/*
 * Checked exception holding just a message; it adds no fields or behaviour.
 */
package com.draralor.crm.scrapy;

public class IOHTimeOutNoLockException extends Exception {
    public IOHTimeOutNoLockException(String sMensaje){
        super(sMensaje);
    }
}
