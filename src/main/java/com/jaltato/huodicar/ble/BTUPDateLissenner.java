/*
 * Callback that receives scan results as a list of ScannedDevice entries.
 */
package com.jaltato.huodicar.ble;

import java.util.List;

/**  
 * @item BTUPDateLissenner 蓝牙变化监听    
 */
public interface BTUPDateLissenner {
    
	public void scanndevices(List<ScannedDevice> lists);
}
