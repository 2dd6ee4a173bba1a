/*
 * Turns a settings row's check box, optional radio choices and optional seek bar into Bluetooth
 * commands sent through app.bleTools, with the shared switch values kept as fields on app.
 * createView inflates the row, reflects over fields marked with ItemConfig to title the check box
 * and store the config as its tag, and bindEvent then sets its checked state from
 * app.selectedCarSet and attaches CheckedChangeListener. That listener picks a branch by
 * currentMode, updates app fields (sometimes also preferences) and sends events. Messages whose id
 * equals messageWhat pass from onHandlerMsg to MessageHandler, which rewrites the status label
 * from app.autoFlameMinutes. restoringState re-sends state events and reselects the stored
 * setting, and checkSet then shows or hides the radio group by setting type.
 */
package com.jaltato.huodicar.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jaltato.huodicar.PhoneApplication
import com.jaltato.huodicar.R

// 车内设置
class CarSetView(context: Context, attrs: AttributeSet?) : BaseCarControlView(context, attrs) {

    /**
     * The one message id that onHandlerMsg forwards and that MessageHandler reacts to; both
     * compare against this field, so changing it changes both checks.
     */
    private var messageWhat: Int = 0x030b
    /**
     * Sent as the value of event 2 in restoringState and passed on to checkSet from
     * selectedCarSet.
     */
    private var command: Int = 3
    /**
     * Bound to the main looper, so messages sent through this handler reach dispatchMessage on the
     * UI thread, where touching views is allowed.
     */
    private val msgHandler = MessageHandler(Looper.getMainLooper())

    init {
        // The layout's row title and choice labels; with choices the radio group sets the mode's
        // value and the check box only carries the title.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CarSetView)
        // A rowTitle attribute replaces the check box text; without it the text set in createView
        // stays.
        val itemSwitch = findViewById<CheckBox>(R.id.car_set_switch)
        typedArray.getString(R.styleable.CarSetView_rowTitle)?.let { itemSwitch.text = it }
        val options = typedArray.getTextArray(R.styleable.CarSetView_rowOptions)
        typedArray.recycle()
        if (options != null) {
            // With choices, removing the drawable and disabling clicks leaves the check box as a
            // plain title label.
            itemSwitch.buttonDrawable = null
            itemSwitch.isClickable = false
            // Only three radio buttons exist: extra options are ignored and buttons past
            // options.size are hidden, e.g. two options label button7 and button8 and hide
            // button9.
            val buttons = intArrayOf(R.id.button7, R.id.button8, R.id.button9)
            for (i in buttons.indices) {
                val button = findViewById<RadioButton>(buttons[i])
                if (i < options.size) button.text = options[i] else button.visibility = View.GONE
            }
            findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.VISIBLE
            findViewById<RadioGroup>(R.id.car_set_radioGrop).setOnCheckedChangeListener(ModeSelectListener(this))
        }
        // Only mode 15 shows the seek bar and listens to it.
        if (currentMode == 15) {
            findViewById<SeekBar>(R.id.car_set_seekbar).visibility = View.VISIBLE
            findViewById<SeekBar>(R.id.car_set_seekbar).setOnSeekBarChangeListener(VoltageSeekListener(this))
        }
    }

    override fun createView(): View {
        val itemView = LayoutInflater.from(context).inflate(R.layout.view_car_set, this, false)
        val itemSwitch = itemView.findViewById<CheckBox>(R.id.car_set_switch)
        // Resolves to the runtime class, and declaredFields lists only that class's own fields,
        // not inherited ones; the JVM does not fix their order.
        val viewClass = Class.forName(this.javaClass.name)
        for (info in viewClass.declaredFields) {
            // Each annotated field overwrites the same check box's text and tag, so with several
            // such fields the last one reflected wins; with none, the box keeps its layout text
            // and gets no listener.
            if (info.isAnnotationPresent(ItemConfig::class.java)) {
                info.isAccessible = true
                val iConfig = info?.getAnnotation(ItemConfig::class.java)
                if (iConfig != null) {
                    itemSwitch.text = setTextColor(iConfig.title)
                    itemSwitch.tag = iConfig
                    bindEvent(itemSwitch)
                }
            }
        }
        // The status label starts as not connected until MessageHandler rewrites it.
        itemView.findViewById<TextView>(R.id.carset_txt_msg).text = setTextColor("未连接")
        return itemView
    }

    private fun bindEvent(itemSwitch: CheckBox) {
        val iConfig = itemSwitch.tag
        if (iConfig is ItemConfig) {
            // The checked state is set before the listener is attached, and the listener also
            // ignores changes that are not presses, so this initial state sends no command.
            itemSwitch.isChecked = app.selectedCarSet == iConfig.type
            itemSwitch.setOnCheckedChangeListener(CheckedChangeListener())
        }
    }

    override fun onHandlerMsg(what: Int, msg: Message?) {
        // Messages with any other id are dropped here.
        if (what == messageWhat) {
            if (msg != null) {
                // dispatchMessage is called directly, not through the queue, so the label update in
                // dispatchMessage runs at once for this path.
                msgHandler.dispatchMessage(msg)
            }
        }
    }

    override fun restoringState(state: Int) {
        // Both state events are sent before the connection check, so they go out even when the
        // device is not connected; only a connected device gets the stored setting reselected.
        app.bleTools?.sendEventState(2, command)
        app.bleTools?.sendEventState(4, 4)
        if (!app.bleTools!!.isConnected()) return
        if (!app.bleTools!!.isConnected() && state < 3) {
            restoringState(state + 1)
            return
        }
        if (!app.bleTools!!.isConnected()) return
        selectedCarSet(app.selectedCarSet)
    }

    override fun updateState(state: Int) {
        // State 0 shows a dashed placeholder; any other state appends the value read from bleTools
        // under "carSN".
        if (state == 0) {
            findViewById<TextView>(R.id.carset_txt_version_s).text = setTextColor("SN：------")
        } else {
            findViewById<TextView>(R.id.carset_txt_version_s).text = setTextColor("SN：".plus(app.bleTools?.getSetValue("carSN")))
        }
    }

    override fun disConnect() {
        super.disConnect()
        // Runs after the base disconnect handling so the switches are reset on top of it.
        resetSwitch()
    }

    override fun resetViewData() {
        super.resetViewData()
    }

    private fun selectedCarSet(type: Int) {
        // An unknown type leaves app.selectedCarSet unchanged and skips checkSet; when found, the
        // stored type equals type, since findCheckBox matched on it.
        val checkBox = findCheckBox(type)
        if (checkBox != null) {
            app.selectedCarSet = (checkBox.tag as ItemConfig).type
            this.checkSet(type, command)
        }
    }

    private fun setTextColor(text: String): Spannable {
        val commandColor = ContextCompat.getColor(context, R.color.txt_assist_color)
        val spannableString = SpannableString(text)
        // The span covers the whole text, and EXCLUSIVE_EXCLUSIVE keeps text later inserted at
        // either edge uncoloured.
        spannableString.setSpan(ForegroundColorSpan(commandColor), 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * 根据设置项类型切换单选组的显示
     */
    private fun checkSet(type: Int, command: Int = 0) {
        // Branches are tested in order and the first match wins: 0 and codes 23 to 26 show the
        // group, while 21, 22 and every other type hide it, e.g. 27 (CAR_SET_SET_DCF) falls to
        // else.
        when (type) {
            0 -> {
                findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.VISIBLE
            }

            ItemType.CAR_SET_SET_CHECK_DCF.code() -> {
                findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.GONE
            }

            ItemType.CAR_SET_SET_CHECK_TRUN_SWITCH_AUTO.code() -> {
                findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.GONE
            }

            ItemType.CAR_SET_CHECK_AUXILIARY_TOUCH.code(), ItemType.CAR_SET_SET_HOME_CAR_BACKLIGHT.code(), ItemType.CAR_SET_SCREEN_BRIGHTNESS.code(), ItemType.CAR_SET_SET_CHECK_AUTO_DISPLAY.code() -> {
                findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.VISIBLE
            }

            else -> {
                findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.GONE
            }
        }
    }

    private fun findCheckBox(type: Int): CheckBox? {
        val viewClass = Class.forName(this.javaClass.name)
        for (info in viewClass.declaredFields) {
            if (info.isAnnotationPresent(ItemConfig::class.java)) {
                info.isAccessible = true
                val iConfig = info?.getAnnotation(ItemConfig::class.java)
                // Returns the first annotated field whose type matches; get(null) reads a static
                // field, and a value that is not a CheckBox gives null through as?.
                if (iConfig != null && iConfig.type == type) {
                    return info?.get(null) as? CheckBox
                }
            }
        }
        return null
    }

    private inner class CheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Only touches pass this guard, so programmatic setChecked calls such as those in
            // bindEvent or a reset send no commands.
            if (!buttonView.isPressed) {
                return
            }
            when (currentMode) {
                1 -> {
                    // Checking clears countD and sends the JSON state; unchecking only opens the
                    // close dialog and sends nothing here.
                    if (isChecked) {
                        app?.countD = 0
                        app?.bleTools?.sendJsonState(0)
                    } else {
                        showCloseDialog()
                    }
                }

                7 -> {
                    if (isChecked) {
                        // stateG mirrors the box as 1 or 0 and is then sent as event 2.
                        app?.stateG = 1
                    } else {
                        app?.stateG = 0
                    }
                    app?.bleTools?.sendEventState(2, app?.stateG!!)
                }

                3 -> {
                    if (isChecked) {
                        // When binding is required, checking only opens the confirm dialog and
                        // sends nothing; otherwise the switch becomes 1 and goes out as event 6.
                        if (app?.senseBindRequired == 1) {
                            showConfirmDialog()
                        } else {
                            app?.carBtSenseSwitch = 1
                            app?.bleTools?.sendEventState(6, app?.carBtSenseSwitch!!)
                        }
                    } else {
                        // When this bit reads 0 the reset dialog opens and carBtSenseSwitch keeps
                        // its value; either way event 6 then sends the current value.
                        if (app?.getBitValue(10, 0) == 0) {
                            showResetDialog()
                        } else {
                            app?.carBtSenseSwitch = 0
                        }
                        app?.bleTools?.sendEventState(6, app?.carBtSenseSwitch!!)
                    }
                }

                ItemType.CAR_SET_SET_DCF.code() -> {
                    if (isChecked) {
                        app?.dcfSwitch = 1
                        // Event 57 carries dcfSwitch as 1 or 0.
                        app?.bleTools?.sendEventState(57, app?.dcfSwitch!!)
                    } else {
                        app?.dcfSwitch = 0
                        app?.bleTools?.sendEventState(57, app?.dcfSwitch!!)
                    }
                }

                8 -> {
                    if (isChecked) {
                        app?.timeSyncSwitch = 1
                        // The preference and timeSyncSwitch are written before sending so a later restore
                        // reads the same value the device received.
                        app!!.spHelper.put("sp_time_yb_sync", 1)
                        // Checking also requests a time sync before event 7 reports the switch.
                        app?.bleTools?.sendTimeSync()
                    } else {
                        app?.timeSyncSwitch = 0
                        app!!.spHelper.put("sp_time_yb_sync", 0)
                    }
                    app?.bleTools?.sendEventState(7, app?.timeSyncSwitch!!)
                }

                // Mode 9 only updates app and the preference; no Bluetooth event is sent.
                9 -> {
                    if (isChecked) {
                        app?.naviSyncSwitch = 1
                        app!!.spHelper.put("sp_navi_yb_sync", 1)
                    } else {
                        app?.naviSyncSwitch = 0
                        app!!.spHelper.put("sp_navi_yb_sync", 0)
                    }
                }

                10 -> {
                    if (isChecked) {
                        app?.stateJ = 1
                    } else {
                        app?.stateJ = 0
                    }
                    // Event 3 carries stateJ as 1 or 0.
                    app?.bleTools?.sendEventState(3, app?.stateJ!!)
                }

                11 -> {
                    if (isChecked) {
                        // Without required binding, checking sets distanceAutoSwitch to 0, sends
                        // distance mode 4, sets a 3-minute auto flame and sends the JSON state;
                        // unchecking sets the flag to 1 and sends mode 3.
                        if (app?.senseBindRequired == 1) {
                            showConfirmDialog()
                        } else {
                            app?.bleTools?.distanceAutoSwitch = 0
                            app?.bleTools?.sendDistanceAuto(4)
                            app?.autoFlameMinutes = 3
                            app?.bleTools?.sendJsonState(0)
                        }
                    } else {
                        app?.bleTools?.distanceAutoSwitch = 1
                        app?.bleTools?.sendDistanceAuto(3)
                    }
                }

                12 -> {
                    // Checked gives 3 minutes and unchecked 0, so once MessageHandler runs the
                    // label reads "3分钟" or "关闭"; the radio group is hidden either way.
                    if (isChecked) {
                        app?.autoFlameMinutes = 3
                    } else {
                        app?.autoFlameMinutes = 0
                    }
                    app?.bleTools?.sendJsonState(0)
                    if (isChecked) {
                        findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.GONE
                    } else {
                        findViewById<RadioGroup>(R.id.car_set_radioGrop).visibility = View.GONE
                    }
                }

                13 -> {
                    if (isChecked) {
                        app?.countL = 1
                    } else {
                        app?.countL = 0
                    }
                    // Event 8 carries countL as 1 or 0.
                    app?.bleTools?.sendEventState(8, app?.countL!!)
                }

                14 -> {
                    if (isChecked) {
                        // The on value is 1 and the off value is 0x10, not 0.
                        app?.bleTools?.sendEventState(9, 1)
                    } else {
                        app?.bleTools?.sendEventState(9, 0x10)
                    }
                }

                16 -> {
                    // 该项无需发送命令
                }

                18 -> {
                    if (isChecked) {
                        app?.bleTools?.sendEventState(14, 1)
                        // Waits 300 ms on the calling thread after event 14, before starting the
                        // HID connection to the connected device.
                        Thread.sleep(300)
                        app?.bleTools?.connectHid(app?.bleTools?.connectedDevice)
                    } else {
                        app?.bleTools?.sendEventState(14, 0)
                    }
                }

                ItemType.APP_SET_TRUN_SWITCH.code() -> {
                    if (isChecked) {
                        // The event is sent before turnSwitch is updated.
                        app?.bleTools?.sendEventState(62, 1)
                        app?.turnSwitch = 1
                    } else {
                        app?.bleTools?.sendEventState(62, 0)
                        app?.turnSwitch = 0
                    }
                }
            }
        }
    }

    /**
     * An inner class, so it reads messageWhat, app and this row's views.
     */
    inner class MessageHandler(looper: Looper) : Handler(looper) {
        /**
         * The label is set after super.dispatchMessage, so it shows app.autoFlameMinutes as it stands once
         * any posted callback has run: 0 shows "关闭", any other value shows the number followed by
         * "分钟", e.g. 3 shows "3分钟".
         */
        override fun dispatchMessage(msg: Message) {
            // The base dispatch runs first, so any posted callback or handleMessage finishes
            // before the label reads app.autoFlameMinutes.
            super.dispatchMessage(msg)
            if (msg.what == messageWhat) {
                if (app?.autoFlameMinutes == 0) {
                    findViewById<TextView>(R.id.carset_txt_msg).text = "关闭"
                } else {
                    findViewById<TextView>(R.id.carset_txt_msg).text = app?.autoFlameMinutes.toString().plus("分钟")
                }
            }
        }
    }

    // Row types past the plain numbers 1..20 used above, so no branch shadows another.
    enum class ItemType(private val code: Int) {
        /**
         * Codes run from 21 to 33 and are unique, so each code selects exactly one branch.
         */
        CAR_SET_SET_CHECK_DCF(21),
        CAR_SET_SET_CHECK_TRUN_SWITCH_AUTO(22),
        CAR_SET_CHECK_AUXILIARY_TOUCH(23),
        CAR_SET_SET_HOME_CAR_BACKLIGHT(24),
        CAR_SET_SCREEN_BRIGHTNESS(25),
        CAR_SET_SET_CHECK_AUTO_DISPLAY(26),
        CAR_SET_SET_DCF(27),        // switch, event 57
        APP_SET_TRUN_SWITCH(28),    // switch, event 62
        XUNHANGMODE(29),            // choices, event 18
        STARMODE(30),               // choices, event 17
        DAOCHECAR(31),              // choices, event 19
        TCSMODE(32),                // choices, event 20
        VOLTAGEL(33);               // choices, battery number then event 12

        /**
         * Exposes the code for the when branches in checkSet and the listener, which compare it
         * against type and currentMode.
         */
        fun code(): Int = code
    }

    companion object {
        /**
         * Kotlin annotations default to runtime retention, so reflection sees ItemConfig;
         * createView reads title and type, and findCheckBox matches on type.
         */
        internal annotation class ItemConfig(val title: String, val type: Int, val index: Int, val command: String)
    }
}
