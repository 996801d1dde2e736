/*
 * Callback interface for terminal connection events: status changes, arriving data, cursor
 * movement, broadcast messages and beeps.
 */
package com.draralor.crm.scrapy.tn3270;

public interface RWTnAction
{
        /**
         * Fixed codes 0 to 3, suited to the int parameter of status().
         */
        public static final int DISCONNECTED_BY_REMOTE_HOST   = 0;        
        public static final int CONNECTION_ERROR              = 1;        
        public static final int X_WAIT                        = 2;               
        public static final int READY                         = 3;               
        void status(int status);
        void incomingData();
        
        void cursorMove(int row, int col);

        void broadcastMessage(String msg);

        void beep();
}
