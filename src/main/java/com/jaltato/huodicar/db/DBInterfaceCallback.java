/*
 * Callback pair that reports success, or failure with a message.
 */
package com.jaltato.huodicar.db;

/**  
 * @item DBInterfaceCallback 数据back
 */
public interface DBInterfaceCallback {
    
    public interface DBCustomBack{
        
        public void success();
        
        public void fail(String msg);
    }
}
