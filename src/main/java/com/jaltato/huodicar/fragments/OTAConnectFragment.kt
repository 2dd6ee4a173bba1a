/*
 * Shows a Bluetooth LE device list for the OTA tool screen and lets the user connect to or
 * disconnect from a scanned device. BLE events come in through two listener objects, which post
 * delayed messages to a main-looper Handler. That handler redraws the list, updates the
 * current-device label, starts the activity's upgrader, enables OTA notifications and may send
 * authentication. The adapter keeps no copy of the data and reads the application's bleTools scan
 * results on every call, so notifyDataSetChanged is what redraws it. onAttach must run before
 * onActivityCreated, because the listeners and views use the activity and application fields it
 * sets.
 */
package com.jaltato.huodicar.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.jaltato.huodicar.PhoneApplication
import com.jaltato.huodicar.R
import com.jaltato.huodicar.activitys.OTAToolsActivity
import com.jaltato.huodicar.ble.BTUPDateLissenner
import com.jaltato.huodicar.ble.BleCTools
import com.jaltato.huodicar.ble.BleCTools.BleLissenner
import com.jaltato.huodicar.ble.ScannedDevice

class OTAConnectFragment : Fragment() {
    var mContext: Context? = null
    var toolsActivity: OTAToolsActivity? = null
    var application: PhoneApplication? = null
    var adapter: BTListAdapter? = null
    /**
     * Each state change schedules two messages: a label and state refresh 50 ms later and an
     * authentication check 2000 ms later; the other callbacks do nothing here.
     */
    private val bleListener: BleLissenner = object : BleLissenner {
        override fun onBleMsg(msgType: Int, msg: String) {}
        override fun onBleState(state: Int, arg2: Int) {
            handler.sendMessageDelayed(
                handler.obtainMessage(
                    msgUpdateState,
                    state,
                    arg2
                ), 50
            )
            // The authentication message carries the state values but its handler ignores them and
            // re-reads isConnected when it runs two seconds later.
            handler.sendMessageDelayed(
                handler.obtainMessage(
                    msgSendCode,
                    state,
                    arg2
                ), 2000
            )
        }

        override fun getdate(dates: ByteArray, state: Int) {}

        override fun onBleCommonMsg(code: Int) {}
        override fun onBleHealderMsg() {}
    }
    private val btUpdateListener: BTUPDateLissenner = object : BTUPDateLissenner {
        override fun scanndevices(scannedDevices: List<ScannedDevice>?) {
            // Pending refreshes are cancelled before a new one is posted, so a burst of scan
            // callbacks turns into one redraw 200 ms after the last one; for example, ten results
            // within 100 ms give a single refresh. The 101 and -1 arguments are not read by the
            // handler.
            handler.removeMessages(msgRefreshList)
            handler.sendMessageDelayed(
                handler.obtainMessage(
                    msgRefreshList,
                    101,
                    -1
                ), 200
            )
        }
    }
    /**
     * Message codes for the handler below; they only need to differ from each other.
     */
    private val msgRefreshList = 16
    private val msgSendCode = 17
    private val msgUpdateState = 18
    /**
     * The handler is bound to the main looper so it can touch views and the adapter; because it
     * overrides dispatchMessage, super runs first and every message then reaches the branches
     * below.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            if (msg.what == msgRefreshList) {
                adapter?.notifyDataSetChanged()
                // view is null once the fragment's view is gone, so a late message skips the label
                // update instead of failing.
                val tv = view?.findViewById<TextView>(R.id.ble_name)
                if (tv != null) {
                    tv.text = "当前设备:  " + application?.bleTools?.connectedDevice?.name
                }
            } else if (msg.what == msgSendCode) {
                // no user session yet: authenticate with the default code once connected
                if (TextUtils.isEmpty(application?.session?.userName)) {
                    // The check runs only when no user name is stored and the link is still up
                    // when the delayed message arrives.
                    val bleCTools = BleCTools.getInstance(application)
                    val connected = bleCTools.isConnected
                    if (connected) {
                        BleCTools.getInstance(application)
                            .sendAuthentication("12344445555")
                    }
                }
            } else if (msg.what == msgUpdateState) {
                val tv = view?.findViewById<TextView>(R.id.ble_name)
                if (tv != null) {
                    tv.text = "当前设备:  " + application?.bleTools?.connectedDevice?.name
                }
                // While connected, initUpgrader is called each time a state message arrives, so
                // repeated state callbacks call it repeatedly.
                val bleCTools = BleCTools.getInstance(application)
                val connected = bleCTools.isConnected
                if (connected) {
                    toolsActivity?.initUpgrader()
                }
                // The isOtaNotify flag means notifications are enabled only while they are off,
                // and only on a live connection.
                if (application != null && application!!.bleTools != null && !application!!.bleTools.isOtaNotify) {
                    if (application!!.bleTools.isConnected) {
                        application!!.bleTools.enableOtaNotify(true)
                    }
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initViews()
        // Scanning starts on its own only when nothing is connected; results reach
        // btUpdateListener, which schedules list refreshes.
        if (application != null && application!!.bleTools != null && !application!!.bleTools.isConnected) {
            if (application != null && application!!.bleTools != null) {
                application!!.bleTools.scanWithListener(true, btUpdateListener)
            }
        }
        if (application != null && application!!.bleTools != null) {
            // The tag string must match the one passed to unregisterListener in onDestroy.
            application!!.bleTools.registerListener(
                bleListener,
                "OTAConnectFragment"
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.mContext = context
        // Both casts throw unless the host is an OTAToolsActivity whose application is a
        // PhoneApplication.
        toolsActivity = activity as OTAToolsActivity?
        application = activity?.application as PhoneApplication
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.lamp_fragment_connect, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters with the same listener and tag that onActivityCreated registered.
        if (application != null && application!!.bleTools != null) {
            application!!.bleTools.unregisterListener(
                bleListener,
                "OTAConnectFragment"
            )
        }
    }

    /**
     * Must run after onCreateView, since requireView throws while no view exists.
     */
    private fun initViews() {
        val textview = requireView().findViewById<TextView>(R.id.ble_name)
        if (textview != null) {
            textview.text =
                "当前设备:  " + application?.bleTools?.connectedDevice?.name
        }
        val refreshLayout = requireView()
            .findViewById<SwipeRefreshLayout>(R.id.refresh)
        refreshLayout?.setColorSchemeColors(
            Color.BLACK, Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE
        )
        // Pull-to-refresh starts a scan only if none is running, then ends the spinner at once and
        // shows a toast, without waiting for results.
        refreshLayout?.setOnRefreshListener {
            if (refreshLayout.isRefreshing) {
                try {
                    if (application != null && application!!.bleTools != null) {
                        if (!application!!.bleTools.isScanning) {
                            application!!.bleTools.isConnected
                            application!!.bleTools.scanLeDevice(true)
                        }
                    }
                    refreshLayout.isRefreshing = false
                    Toast.makeText(mContext, "刷新成功", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                }
            }
        }
        // The adapter is created once and reused if the view is built again.
        if (adapter == null) {
            adapter = BTListAdapter()
        }
        val listDevices = requireView().findViewById<ListView>(R.id.list_devices)
        listDevices.adapter = adapter
        listDevices.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                // Tapping the device that is already connected returns at once; the address
                // comparison is case-sensitive here.
                if (application!!.bleTools
                        .isConnected
                ) { //当前是已连接状态,如果所点击的设备与已连接的设备相同
                    if (application?.bleTools?.scanResults?.get(position)
                            ?.device?.address
                            .equals(application?.bleTools?.connectedDevice?.address)
                    ) { //什么都不用干
                        return
                    }
                }
                // A different device is chosen: the current link is closed first, with a 600 ms
                // pause on the calling thread before the new connect.
                if (application!!.bleTools.isConnected) { //如果已经链接了,先断开连接
                    application!!.bleTools.closeConnection(false)
                    try {
                        Thread.sleep(600)
                    } catch (e: Exception) {
                    }
                }
                //应该是选择了其他的设备,那么应该断开当前连接,创建连接新设备
                val btScanDevice = application?.bleTools?.scanResults?.get(position)
                // Scanning is stopped before connectDevice is given the chosen address.
                application!!.bleTools.scanLeDevice(false)
                application!!.bleTools.connectDevice(btScanDevice?.device?.address)
                Toast.makeText(
                    mContext,
                    "连接中...",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        listDevices.onItemLongClickListener =
            object : AdapterView.OnItemLongClickListener {
                override fun onItemLongClick(
                    parent: AdapterView<*>?, view: View, position: Int, id: Long
                ): Boolean {
                    // A long press only acts on positions inside the current scan results. It
                    // disconnects and stops scanning only when the pressed device is the connected
                    // one. Returning true consumes the press, so the click listener does not also
                    // fire.
                    if (application!!.bleTools.scanResults.size > position
                    ) {
                        val btScanDevice =
                            application?.bleTools?.scanResults?.get(position)
                                ?.device!!
                        if (btScanDevice != null) {
                            if (application!!.bleTools.isConnected) {
                                if (application!!.bleTools.currentAddress == btScanDevice.address) {
                                    application!!.bleTools
                                        .closeConnection(false)
                                    application!!.bleTools.scanLeDevice(false)
                                }
                            }
                        }
                    }
                    return true
                }
            }
    }

    /**
     * Each row is built from bleTools.scanResults at draw time, so getCount and getView always
     * agree with the live list.
     */
    inner class BTListAdapter : BaseAdapter() {
        override fun getItem(position: Int): ScannedDevice? {
            return application?.bleTools?.scanResults?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return application!!.bleTools.scanResults.size
        }

        /**
         * Recycled rows reuse the ViewHolder stored in the view tag, so findViewById runs only
         * when a row is first inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            val viewHolder: ViewHolder
            var view = convertView
            if (null == view) {
                viewHolder = ViewHolder()
                view = LayoutInflater.from(mContext).inflate(
                    R.layout.list_bt_item, parent, false
                )
                viewHolder.nameView = view.findViewById<View>(R.id.name) as TextView?
                viewHolder.addressView = view.findViewById<View>(R.id.adress) as TextView?
                viewHolder.stateView = view.findViewById<View>(R.id.state) as TextView?
                view.setTag(viewHolder)
            } else {
                viewHolder = view.tag as ViewHolder
            }
            if (viewHolder.nameView != null) viewHolder.nameView!!.text =
                application?.bleTools?.scanResults?.get(position)
                    ?.device?.name
            if (viewHolder.addressView != null) viewHolder.addressView!!.text =
                application?.bleTools?.scanResults?.get(position)
                    ?.device?.address
            // Addresses are compared ignoring case, so "AA:BB" matches "aa:bb". The matching row
            // gets a green connected label, and every other row gets a blue connect label.
            if (application!!.bleTools.isConnected && application?.bleTools?.currentAddress
                    .equals(
                        application?.bleTools?.scanResults?.get(position)
                            ?.device?.address, ignoreCase = true
                    )
            ) {
                viewHolder.stateView!!.text = "已连接"
                viewHolder.stateView!!.setTextColor(Color.GREEN)
            } else {
                viewHolder.stateView!!.text = "连接"
                viewHolder.stateView!!.setTextColor(Color.BLUE)
            }
            return view
        }

        /**
         * Caches the row's three TextViews so getView can fill them without looking them up again.
         */
        private inner class ViewHolder {
            var nameView: TextView? = null
            var addressView: TextView? = null
            var stateView: TextView? = null
        }
    }

    companion object {
        /**
         * Returns a new fragment with no arguments; all of its state comes from the host activity
         * once attached.
         */
        fun newInstance(): OTAConnectFragment {
            return OTAConnectFragment()
        }
    }
}
