/*
 * Shows the Bluetooth devices found by the hosting LampActivity in a list, and lets the user scan
 * again, connect by tapping a row and disconnect by long-pressing one. All device state lives in
 * the activity: the scanned list, the connection and the scanning flag. The fragment only reads
 * that state and calls the activity's scan, connect and disconnect methods. setupViews must run
 * after the view exists, because it finds every widget through view, and it also assigns
 * lampActivity. Scan results arrive through scanListener, which posts a delayed message to a
 * main-looper handler that redraws the list and status labels.
 */
package com.jaltato.huodicar.fragments

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jaltato.huodicar.R
import com.jaltato.huodicar.activitys.LampActivity
import com.jaltato.huodicar.ble.BTUPDateLissenner
import com.jaltato.huodicar.ble.ScannedDevice
import com.jaltato.huodicar.log.LogUtils
import com.jaltato.huodicar.views.LoadingView

class LampConnectFragment : Fragment(){

    companion object {
        /**
         * Builds a fragment with no arguments; all of its data comes from the host activity once
         * attached.
         */
        fun newInstance(): LampConnectFragment {
            return LampConnectFragment()
        }
    }

    /******activity */
    var lampActivity: LampActivity? = null
    //蓝牙设备列表适配器
    var adapter: BTListAdapter? = null
    var rootView: View? = null

    /**
     * Message code for a debounced redraw after scan callbacks.
     */
    private val UPDATE_WHAT = 16

    /**
     * Message code that the handler accepts but takes no action on.
     */
    private val RETRY_WHAT = 17

    fun placeholder(value: Int) {}

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        LogUtils.d("Ble_Lamp", "----onActivityCreated-----")
        // Must run first because it assigns lampActivity, which the permission check below reads;
        // before this call lampActivity is still null and the enable request would be skipped.
        setupViews()
        //蓝牙相关控制
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (!adapter.isEnabled) {
            // The enable-Bluetooth request is launched only when Bluetooth is off and
            // checkPermission returns true; a null activity gives null, which is not true, so
            // nothing is launched.
            if (lampActivity?.checkPermission(lampActivity!!) == true) {
                val enavle = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enavle, 1)
            }
        }
    }

    /**
     * 初始化基本的控件和View 点击等界面基本操作
     */
    fun setupViews() {
        LogUtils.d("Ble_Lamp", "----Fragment------")
        //刷新操作
        val swip = view?.findViewById<SwipeRefreshLayout>(R.id.refresh)
        swip?.setColorSchemeColors(-0x1000000, -0xff0100, -0x10000, -0x100, -0xffff01)
        // The refresh layout is disabled, so a pull gesture does not reach the listener below
        // while it stays disabled.
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isEnabled = false
        view?.findViewById<SwipeRefreshLayout>(R.id.refresh)?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                val aa = view?.findViewById<SwipeRefreshLayout>(R.id.refresh)!!
                if (aa.isRefreshing) {
                    try {
                        // While connected, a refresh only stops the spinner; otherwise the old
                        // list is cleared and drawn empty before a new scan starts, so stale rows
                        // are not left on screen.
                        if (!lampActivity!!.isConnected()) {
                            lampActivity?.clearDevices()
                            Thread.sleep(100)
                            adapter?.notifyDataSetChanged()
                            lampActivity?.scanDevices(true, scanListener)
                        }
                        val swipe = view?.findViewById<SwipeRefreshLayout>(R.id.refresh)
                        swipe!!.isRefreshing = false
                    } catch (ex: Exception) {
                    }
                }
            }
        })
        //寻找
        this.lampActivity = getActivity() as LampActivity?
        if (lampActivity?.isConnected() == false) {
            lampActivity?.scanDevices(true, scanListener)
        }
        val procnt = view?.findViewById<TextView>(R.id.ble_name)
        procnt?.text = "当前设备: " + " " + lampActivity?.currentDeviceName()
        val bt = view?.findViewById<Button>(R.id.hb_btn)
        // The button always rescans: it first drops any current connection and clears the stored
        // name, then waits 500 ms on the main thread before clearing the list and scanning.
        bt?.setOnClickListener {
            if(lampActivity!!.isConnected() == true){
                lampActivity?.setConnectedName("")
                lampActivity?.disconnect()
                Thread.sleep(500)
            }
            lampActivity?.clearDevices()
            Thread.sleep(100)
            adapter?.notifyDataSetChanged()
            lampActivity?.scanDevices(true, scanListener)
        }

        val procnts = view?.findViewById<TextView>(R.id.version_show)
        procnts?.text = "请选择设备连接 "

        val ld = view?.findViewById<LoadingView>(R.id.loding)
        // The loading indicator is hidden here only if no scan is running; otherwise the handler
        // hides it once scanning has stopped.
        if(lampActivity?.isScanning() == false){
            ld!!.setVisibility(View.GONE);
        }

        // The adapter survives view recreation, so each setup only rebinds it to the new ListView.
        if (adapter == null)
            adapter = BTListAdapter()

        val listview = view?.findViewById<ListView>(R.id.list_devices)
        listview!!.adapter = adapter
        view?.findViewById<ListView>(R.id.list_devices)!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>?, view: View, i: Int, l: Long) {
                // The row position indexes the activity's device list directly, the same way
                // BTListAdapter.getItem does.
                val device = lampActivity?.deviceList()?.get(i)?.device
                if (device != null) {
                    // A tap connects unless the tapped device is the one already connected
                    // (compared case-insensitively, as the row's "已连接" label is).
                    if (lampActivity != null && !(lampActivity!!.isConnected() && device.address.equals(lampActivity!!.connectedAddress(), ignoreCase = true))) {
                        lampActivity?.connect(device.address)
                        lampActivity?.setDeviceVersion("")
                        lampActivity?.setDeviceData("")
                        Toast.makeText(lampActivity,"连接中...",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
        view?.findViewById<ListView>(R.id.list_devices)!!.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {


            override fun onItemLongClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long): Boolean {
                // Guards get(i) against a position beyond the current list size.
                if (lampActivity!!.deviceList()!!.size > i) {
                    val dev = lampActivity?.deviceList()?.get(i)
                    val device = dev?.device
                    if (device != null) {
                        if (lampActivity!!.isConnected() == true) {
                            // Only the connected device's row disconnects; this check is an exact
                            // string match, unlike the case-insensitive comparison used for taps
                            // and row labels.
                            if (lampActivity?.connectedAddress() == device.address) {
                                lampActivity?.setConnectedName("")
                                lampActivity?.disconnect()
                            }
                        }
                    }
                }

                // Returning true consumes the long press, so no item click follows it.
                return true
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        LogUtils.d("Ble_Lamp", "----Fragment----onCreateView--")
        // The inflated layout becomes the fragment's view, which setupViews later searches with
        // view?.findViewById.
        rootView = inflater.inflate(R.layout.lamp_fragment_connect, container, false);
        return rootView!!;
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtils.d("Ble_Lamp", "----Fragment----onDestroy--")

    }

    override fun onResume() {
        super.onResume()
        LogUtils.d("Ble_Lamp", "----onResume------")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Bound to the main looper, so list and label updates run on the UI thread whichever thread
     * sends the message.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            // The base dispatch runs first; the update logic then runs for every message here
            // instead of in handleMessage.
            super.dispatchMessage(msg)
            if (msg.what == UPDATE_WHAT) {
                val count = lampActivity!!.deviceList()!!.size
                // The activity is told only when at least two devices are listed; a single device
                // does not trigger it.
                if (count>1) {
                 lampActivity?.onMultipleDevicesFound()
                 }
                adapter?.notifyDataSetChanged()
                val procnt = view?.findViewById<TextView>(R.id.ble_name)
                procnt?.text = "当前设备: " + " " + lampActivity?.currentDeviceName()
                if(lampActivity?.isScanning() == false){
                    val ld = view?.findViewById<LoadingView>(R.id.loding)
                    ld?.setVisibility(View.GONE);
                }
            } else if (msg.what == RETRY_WHAT) {
            }
        }
    }

    private val scanListener = object : BTUPDateLissenner {

        override fun scanndevices(deviceList: MutableList<ScannedDevice>?) {
            // Debounces the callbacks: each one cancels the pending redraw and schedules a new one
            // 200 ms later, so callbacks arriving 50 ms apart give a single redraw 200 ms after
            // the last. The passed list is ignored because the handler rereads the activity's
            // list, and it does not read the arguments 101 and -1.
            handler.removeMessages(UPDATE_WHAT)
            handler.sendMessageDelayed(handler.obtainMessage(UPDATE_WHAT, 101, -1), 200)
        }
    }



    /**
     * Reads the activity's device list directly and keeps no copy, so notifyDataSetChanged is
     * enough to show new scan results.
     */
    inner class BTListAdapter : BaseAdapter() {
        private var selectedIndex: Int? = 0


        override fun getItem(position: Int): BluetoothDevice? {
            return lampActivity?.deviceList()?.get(position)?.device
        }

        override fun getCount(): Int {
            return lampActivity!!.deviceList()!!.size
        }

        @RequiresApi(Build.VERSION_CODES.M)
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {

            val viewHolder: ViewHolder?
            var convertView = convertView

            // A new row is inflated and its four text views are cached in the tag; recycled rows
            // reuse the cached lookups.
            if (convertView == null) {

                viewHolder = ViewHolder()

                convertView = LayoutInflater.from(lampActivity).inflate(R.layout.list_bt_item, parent, false)

                viewHolder!!.nameView = convertView!!.findViewById<TextView>(R.id.name)
                viewHolder!!.addressView = convertView!!.findViewById<TextView>(R.id.adress)
                viewHolder!!.stateView = convertView!!.findViewById<TextView>(R.id.state)
                viewHolder.rssiView = convertView!!.findViewById<TextView>(R.id.rssid)

                convertView.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
            }

            val dev = lampActivity?.deviceList()?.get(position)
            val device = dev?.device


            viewHolder.nameView?.text =  device?.name
            viewHolder.addressView?.text =  device?.address
            // Concatenation turns the RSSI into text, so a value of -60 shows as "-60 dBm".
            viewHolder.rssiView?.text =  "" +  dev?.rssi + " dBm"

            if (this@LampConnectFragment.lampActivity?.isConnected() == true) {

                // A case-insensitive address match marks the connected device, and this branch
                // returns early so the unconnected styling below is not applied.
                if (this@LampConnectFragment.lampActivity?.connectedAddress().equals(device?.address, ignoreCase = true)) {
                    viewHolder!!.stateView!!.text = "已连接"
                    viewHolder!!.stateView!!.setTextColor(-0xffff01)
                    viewHolder.addressView!!.visibility = View.GONE
                    return convertView
                }
            }
            // Each unconnected row resets its state text and color, because a recycled view may
            // still carry another device's connected styling.
            viewHolder.addressView!!.visibility = View.GONE
            viewHolder!!.stateView!!.text = "未连接"
            viewHolder!!.stateView!!.setTextColor(-0x1000000)
            return convertView
        }

        override fun getItemId(position: Int): Long {
            // The item id is just the position, so ids shift whenever the list is cleared or
            // reordered.
            return position.toLong()
        }

        fun setSelectedIndex(selectedIndex: Int?) {
            this.selectedIndex = selectedIndex
        }

        private inner class ViewHolder {

            var nameView: TextView? = null
            var addressView: TextView? = null
            var stateView: TextView? = null
            var rssiView: TextView? = null
        }
    }







}
