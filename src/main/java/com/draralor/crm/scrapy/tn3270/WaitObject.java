/*
 * The empty synchronized getLock() blocks callers while another thread holds this object's
 * monitor.
 */
package com.draralor.crm.scrapy.tn3270;

public class WaitObject
{
    public synchronized void getLock()
    {
    }
}
