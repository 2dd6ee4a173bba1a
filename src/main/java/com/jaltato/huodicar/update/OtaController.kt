/*
 * Connects an over-the-air update library base class to the app's BLE helper, the BleCTools
 * singleton. The overrides for connect, disconnect, GATT lookup, device lookup and sending all
 * delegate to BleCTools. BleCTools reports connection changes, MTU changes and received bytes
 * through the OTALissener callbacks, and these are forwarded into the base class. Call initOta
 * first: it registers this object as the listener, applies the configuration and enables
 * notifications. The mtu field is shared state: the MTU callback writes it and sendDataToDevice
 * reads it as the chunk size.
 */
package com.jaltato.huodicar.update

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.jaltato.huodicar.PhoneApplication
import com.jaltato.huodicar.ble.BleCTools
import com.jaltato.huodicar.log.LogUtils
import com.jaltato.huodicar.utils.ByteUtils
import com.jieli.jl_bt_ota.impl.o
import com.jieli.jl_bt_ota.model.a_2
import com.jieli.jl_bt_ota.model.i.b_2
import java.util.UUID

class OtaController(mContext: Context): o(mContext), BleCTools.OTALissener {
    private var context:Context = mContext
    /**
     * Payload bytes per write. It is 20 until onOTAMtuChanged or setMtu replaces it.
     */
    private var mtu:Int = 20
    private var application:PhoneApplication? = null
    private val connectionCallback:ConnectionCallback = ConnectionCallback()

    companion object {
        val TAG ="ota"

        fun getTag():String {
            return TAG
        }

    }
    /**
     * Only the address is passed on, so a null device passes a null address.
     */
    override fun connectBluetoothDevice(device: BluetoothDevice?) {
        LogUtils.log(TAG,"---connectBluetoothDevice---"+device?.address)
        BleCTools.getInstance(context).connectDevice(device?.address)
    }

    override fun disconnectBluetoothDevice(device: BluetoothDevice?) {
        LogUtils.log(TAG,"---disconnectBluetoothDevice---")
        BleCTools.getInstance(context).closeConnection(false)
    }

    override fun errorEventCallback(baseError: b_2) {
        LogUtils.i(TAG,"---errorEventCallback---"+"baseError = "+baseError.toString())
    }

    /**
     * Returns whatever GATT BleCTools holds at the moment, which may be null.
     */
    override fun getConnectedBluetoothGatt(): BluetoothGatt? {
        LogUtils.log(TAG,"---getConnectedBluetoothGatt---")
        return BleCTools.getInstance(context).bluetoothGatt
    }

    override fun getConnectedDevice(): BluetoothDevice? {
        LogUtils.log(TAG,"---getConnectedDevice---"+"name = "+BleCTools.getInstance(context).connectedDevice?.name
                +",address = " +BleCTools.getInstance(context).connectedDevice?.address
                +",type = " +BleCTools.getInstance(context).connectedDevice?.type)
        return BleCTools.getInstance(context).connectedDevice
    }

    fun getBluetoothOption(): a_2 {
        return h()
    }


    /**
     * The platform state is converted by ConnectionState before it reaches the base class.
     */
    override fun onBleConnection(device: BluetoothDevice?, state: Int) {
        LogUtils.log(TAG,"--onBleConnection--"+device?.name+",state = "+state)
        onBtDeviceConnection(device,ConnectionState(state))
    }

    /**
     * A completed MTU exchange also counts as a connection. The connected state is reported first,
     * and then the MTU is forwarded with status 0 whatever status arrived.
     */
    override fun onOTAMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        LogUtils.log(TAG,"--mtu--"+mtu+",state = "+status)
        onBtDeviceConnection(BleCTools.getInstance(context).connectedDevice,ConnectionState(BluetoothGatt.STATE_CONNECTED))
        onMtuChanged(BleCTools.getInstance(context).bluetoothGatt,mtu,0)
        // Usable payload per write is the MTU minus the 3-byte ATT header
        this.mtu = mtu - 3

    }

    /**
     * Both UUIDs are only logged, and the base class receives just the device and the bytes.
     */
    override fun onRcvData(device: BluetoothDevice?, serviceUUID: UUID?, characteristicUUID: UUID?, data: ByteArray?) {
        LogUtils.log(TAG,"--onRcvData--"+serviceUUID+",state = "+ ByteUtils.bytesToHexSpaced(data))
        onReceiveDeviceData(device,data)
    }

    override fun release() {
        // Detaches this object from BleCTools before the base class release runs.
        BleCTools.getInstance(context).clearOtaListener()
        super.release()
    }

    fun getContext(): Context {
        return this.context
    }
    fun getMtu(): Int {
        return this.mtu
    }

    fun initOta(){
        BleCTools.getInstance(context).setOtaListener(this)
        LogUtils.log(TAG,"--init_OTA--")
        // The option object is built with fixed values and handed to configure.
        a_2().apply {
            this.u(0)
            this.A(false)
            this.y(true)
            this.s(20)
            this.t(false)
            this.o(500)
            this.z(false)
        }.also {
            configure(it)
        }
        BleCTools.getInstance(context).enableOtaNotify(true)
    }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Stores the value as given, with no 3 subtracted, so pass the payload size and not the raw
     * MTU.
     */
    fun setMtu(mtu: Int) {
        this.mtu = mtu
    }
    /**
     * Maps STATE_DISCONNECTED to 0, STATE_CONNECTED to 1 and STATE_CONNECTING to 3. Any other
     * state, such as STATE_DISCONNECTING, falls through to 0.
     */
    fun ConnectionState(btState:Int):Int{
        var result = 0
        when(btState){
            BluetoothGatt.STATE_DISCONNECTED -> {
                result = 0
            }
            BluetoothGatt.STATE_CONNECTED -> {
                result = 1
            }
            BluetoothGatt.STATE_CONNECTING -> {
                result = 3
            }

        }
        return result
    }

    /**
     * Ignores every connection event.
     */
    class ConnectionCallback : com.jieli.jl_bt_ota.interfaces.a_2() {
        override fun onConnection(device: BluetoothDevice?, status: Int) {
        }

    }



    /**
     * Returns false when device or data is null, or when a chunk write and its retry both fail.
     * Otherwise it returns true once every chunk has been written.
     */
    override fun sendDataToDevice(device: BluetoothDevice?, data: ByteArray?): Boolean {
        if (device == null || data == null) {
            return false
        }
        LogUtils.log(TAG,"---sendDataToDevice---"+data.size+",mtu = "+mtu)
        var index = 0
        // Notifications are switched off before the chunks are written.
        BleCTools.getInstance(context).enableOtaNotify(false)
        // Split the data into MTU-sized chunks; each failed write is retried once after a short pause
        do {
            var now_size = 0
            // A full mtu-sized chunk is sent only while more than mtu bytes remain past index. For
            // example, 50 bytes with mtu 20 go out as chunks of 20, 20 and 10.
            if (index + this.mtu < data.size) {
                var tempData = ByteArray(this.mtu)
                System.arraycopy(data, index, tempData, 0, this.mtu)
                if (!BleCTools.getInstance(context).writeOta(tempData)){
                    // Waits 6 ms before the single retry.
                    Thread.sleep(6)
                    if (!BleCTools.getInstance(context).writeOta(tempData)) return false
                }
                now_size = this.mtu
            }else if (index + this.mtu >= data.size && index != data.size) {
                var tempData2 = ByteArray(data.size - index)
                System.arraycopy(data, index, tempData2, 0, data.size - index)
                if (!BleCTools.getInstance(context).writeOta(tempData2)){
                    Thread.sleep(6)
                    if (!BleCTools.getInstance(context).writeOta(tempData2)) return false
                }
                now_size = data.size - index
            }
            index +=now_size
        }while (index != data.size)
        return true
    }


}
