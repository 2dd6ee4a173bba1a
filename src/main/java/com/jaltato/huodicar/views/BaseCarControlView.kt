package com.jaltato.huodicar.views

import android.content.Context
import android.content.Intent
import android.os.Message
import android.provider.Settings
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.jaltato.huodicar.PhoneApplication
import com.jaltato.huodicar.R

/**
 * A car setting row declared in a layout: reads its setting (app:mode, the CaerSetView attribute)
 * into currentMode, then adds the content createView() builds. The screen drives it with
 * refreshState(), restoringState() on (re)connection, disConnect() and onHandlerMsg().
 */
abstract class BaseCarControlView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val app: PhoneApplication = context.applicationContext as PhoneApplication

    // -1 when the layout gives no mode
    var currentMode: Int

    init {
        orientation = VERTICAL
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CaerSetView)
        currentMode = typedArray.getInt(R.styleable.CaerSetView_mode, -1)
        typedArray.recycle()
        // Called before the subclass's own properties are set: createView may use only what this
        // class holds.
        addView(createView())
    }

    abstract fun createView(): View

    open fun onHandlerMsg(what: Int, msg: Message?) {}

    // state counts the attempts, 0 first
    open fun restoringState(state: Int) {}

    // 0 not connected, otherwise connected
    open fun updateState(state: Int) {}

    open fun disConnect() {
        resetViewData()
    }

    open fun resetViewData() {
        updateState(0)
    }

    fun refreshState() {
        if (app.bleTools?.isConnected() == true) {
            updateState(1)
        } else {
            disConnect()
        }
    }

    fun resetSwitch() {
        setSwitch(false)
    }

    // Turning the item off: confirm sends it (countD 1 in the flags), cancel turns the switch back on.
    fun showCloseDialog() {
        showTip("确定关闭?", { app.countD = 1; app.bleTools?.sendJsonState(0) }, { setSwitch(true) })
    }

    // The device needs the car's own Bluetooth for sensing (senseBindRequired 1): confirm opens the system
    // Bluetooth settings; the switch stays off either way.
    fun showConfirmDialog() {
        resetSwitch()
        showTip("感应未设置,无感控车和一键启动需要连接车辆蓝牙:" + app.getDeviceName() + ",是否进行设置？", {
            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, {})
    }

    // The car's Bluetooth is not connected (status byte 10 bit 0 is 0), so the item stays on.
    fun showResetDialog() {
        setSwitch(true)
        showTip("车辆蓝牙" + app.getDeviceName() + "未连接,请断开空开电源三十秒上电或者重启设备连接", {}, {})
    }

    private fun setSwitch(checked: Boolean) {
        findViewById<CompoundButton>(R.id.car_set_switch)?.isChecked = checked
    }

    private fun showTip(text: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
        val dialog = CustomDialog(context)
        dialog.setActionListener(object : CustomDialog.OnDialogActionClickListener {
            override fun onConfirmClick() = onConfirm()
            override fun onTextTitleClick() {}
            override fun onCancelClick() = onCancel()
        })
        dialog.setDialogTitle("提示")
        dialog.setContentText(text)
        dialog.setConfirmText("确定")
        dialog.setCancelText("取消")
        dialog.show()
    }
}
