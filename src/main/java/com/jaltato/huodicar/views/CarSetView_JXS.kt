/*
 * A settings row that shows one controller value and lets the user change it. An integer mode,
 * read from the CaerSetView styled attribute, picks the value: modes 1 to 4 choose from a popup
 * menu, and modes 5 to 7 take a typed number in a dialog. Either way the choice is checked and
 * sent with the application's BLE tools through sendJxsMode. The text to show is kept in txtMsg,
 * and a delayed message 1 is posted to messageHandler. onDataReceived reads a status byte array
 * into the shown value and the limits used for checking, and onSetResult shows the confirmed text
 * and cancels the pending message; otherwise the handler reports failure after five seconds.
 */
package com.jaltato.huodicar.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.PopupMenu

import com.jaltato.huodicar.PhoneApplication
import com.jaltato.huodicar.R
import com.jaltato.huodicar.utils.ToastUtils

/**
 * The row is its own click listener. onDataReceived and onSetResult are the public entry points
 * for status frames and set results.
 */
@SuppressLint("NewApi")
class CarSetView_JXS : LinearLayout, View.OnClickListener {
    private val messageHandler: MessageHandler = MessageHandler(Looper.getMainLooper())
    private var rootView: View? = null
    private var inflater: LayoutInflater? = null
    private var activity: Activity? = null
    private var dialog: CustomDialog? = null
    private var application: PhoneApplication? = null
    private var popMenu: PopupMenu? = null
    /**
     * Stays 0 with the one-argument constructor and becomes -1 when the attribute is unset.
     * Neither value matches any branch, so the row then ignores clicks and data.
     */
    private var mode: Int? = 0
    private val switchListener: CompoundButton.OnCheckedChangeListener = SwitchCheckedListener()
    private val radioListener: RadioGroup.OnCheckedChangeListener = RadioCheckedListener()
    private val seekBarListener: SeekBar.OnSeekBarChangeListener = SeekBarListener()
    private val menuItemListener: PopupMenu.OnMenuItemClickListener = MyOnMenuItemClickListener()
    /**
     * Text written to carset_txt_msg once a set succeeds. It comes from the chosen menu item's
     * title or from the typed number with its unit.
     */
    private var txtMsg: String? = null
    /**
     * Request code of the last menu command, equal to its first sendJxsMode argument (2 to 5).
     * onSetResult shows txtMsg only when req matches it.
     */
    private var SetReqCode: Int? = null
    /**
     * -1 until the first onDataReceived, then 48, 60 or 72. Over- and under-voltage input is
     * refused while it is still -1.
     */
    private var ucVoltage: Int = -1
    /**
     * Taken from bit 7 of status byte 0. When it is 1 the voltage menu offers 48, 60 and 72; when
     * it is 0 it offers only 48 and 60.
     */
    private var flowMode: Int = 1 //计量模式，最大相电电流还是总线电流
    /**
     * Upper bound for the current-limit dialog. It stays 80 until a status frame carries byte 10
     * above 10.
     */
    private var maxCurrent: Int? = 80
    private var context: Context? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.context = context
        // The cast throws if the context is not an Activity. activity is later used for the dialog
        // and for the timeout toast.
        activity = context as Activity?
        inflater = LayoutInflater.from(context)
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.CaerSetView)
        // Reads the first attribute of the styleable, giving -1 when it is absent.
        mode = typedArray.getInt(0, -1)
        typedArray.recycle()
        // Must run before bindUi, which looks up carset_title, carset_switch and car_set_radioGrop
        // inside the inflated layout.
        inflateLayout()
        bindUi()
    }

    /**
     * Same setup as the two-argument constructor, except that activity is not assigned here.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.context = context
        inflater = LayoutInflater.from(context)
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.CaerSetView)
        mode = typedArray.getInt(0, -1)
        typedArray.recycle()
        inflateLayout()
        bindUi()
    }

    /**
     * Builds a new dialog on each call and stores it in this.dialog so onConfirmClick,
     * onCancelClick and onSetResult act on the latest one. Any exception while building it is only
     * logged.
     */
    @SuppressLint("SetTextI18n")
    private fun showSettingDialog(title: String, text: String, editText2: String?) {
        try {
            val dialog = CustomDialog(activity)
            this.dialog = dialog
            //设置按钮监听
            dialog.setActionListener(object : CustomDialog.OnDialogActionClickListener {
                override fun onConfirmClick() {
                    val temp = this@CarSetView_JXS.dialog!!.inputText
                    // Checks run in order: empty text, then float parsing, then known system
                    // voltage for modes 6 and 7, then the per-mode range. Each failure shows a
                    // toast and leaves the dialog open with nothing sent.
                    if (TextUtils.isEmpty(temp)) {
                        ToastUtils.showToast(context!!, "数据不能为空", Gravity.CENTER)
                        return
                    } else {
                        val `var` = temp.toFloatOrNull() ?: run {
                            ToastUtils.showToast(context!!, "数据格式错误", Gravity.CENTER)
                            return
                        }
                        // Voltage windows depend on ucVoltage, which stays -1 until a status frame
                        // has arrived.
                        if ((mode == 6 || mode == 7) && ucVoltage == -1) {
                            ToastUtils.showToast(context!!, "设置失败", Gravity.CENTER)
                            return
                        }
                        when (mode) {
                            // The accepted range is 20 to maxCurrent inclusive. With the default
                            // 80, typing 25.5 passes, sends 25 (toInt truncates) and shows "25.5A"
                            // on success.
                            5 -> {
                                //设置限流
                                if (`var` > maxCurrent!!) {
                                    ToastUtils.showToast(
                                        context!!,
                                        "设置失败,最大限流为:" + maxCurrent + ",最小限流为:20",
                                        Gravity.CENTER
                                    )
                                    return
                                }
                                if (`var` < 20) {
                                    ToastUtils.showToast(
                                        context!!,
                                        "设置失败,最大限流为:" + maxCurrent + ",最小限流为:20",
                                        Gravity.CENTER
                                    )
                                    return
                                }
                                txtMsg = `var`.toString() + "A"
                                application?.getBleTools()?.sendJxsMode(6, `var`.toInt(),0,0,0,0)
                            }

                            6 -> {
                                //设置过压
                                if (ucVoltage == 48) {
                                    if (`var` > 67.2 || `var` < 59.0) {
                                        ToastUtils.showToast(
                                            context!!,
                                            "设置失败,最大值为:63.3,最小值为:59.0",
                                            Gravity.CENTER
                                        )
                                        return
                                    }
                                } else if (ucVoltage == 60) {
                                    if (`var` > 84 || `var` < 73.8) {
                                        ToastUtils.showToast(
                                            context!!,
                                            "设置失败,最大值为:84.0,最小值为:73.8",
                                            Gravity.CENTER
                                        )
                                        return
                                    }
                                } else if (ucVoltage == 72) {
                                    if (`var` > 95 || `var` < 88.5) {
                                        ToastUtils.showToast(
                                            context!!,
                                            "设置失败,最大值为:95,最小值为:88.5",
                                            Gravity.CENTER
                                        )
                                        return
                                    }
                                }
                                // Sent in tenths of a volt, split into two bytes. For example,
                                // 60.0 becomes 600 and goes out as high byte 2 and low byte 88,
                                // the layout onDataReceived reads back from bytes 6 and 7.
                                val `var1` = (`var` * 10.0f).toInt()
                                txtMsg = `var`.toString() + "V"
                                application?.getBleTools()?.sendJxsMode(7, (`var1` shr 8) and 0xFF,
                                    `var1` and 0xFF,0,0,0)
                            }

                            7 -> {
                                //设置欠压
                                if (ucVoltage == 48) {
                                    if (`var` > 42 || `var` < 38.4) {
                                        ToastUtils.showToast(
                                            context!!,
                                            "设置失败,最大值为:42,最小值为:38.4",
                                            Gravity.CENTER
                                        )
                                        return
                                    }
                                } else if (ucVoltage == 60) {
                                    if (`var` > 52.5 || `var` < 48) {
                                        ToastUtils.showToast(
                                            context!!,
                                            "设置失败,最大值为:52.5,最小值为:48",
                                            Gravity.CENTER
                                        )
                                        return
                                    }
                                } else if (ucVoltage == 72) {
                                    if (`var` > 63 || `var` < 57.6) {
                                        ToastUtils.showToast(
                                            context!!,
                                            "设置失败,最大值为:63,最小值为:57.6",
                                            Gravity.CENTER
                                        )
                                        return
                                    }
                                }
                                // For example, 40.0 becomes 400, sent as high byte 1 and low byte
                                // 144.
                                val `var1` = (`var` * 10.0f).toInt()
                                txtMsg = `var`.toString() + "V"
                                application?.getBleTools()?.sendJxsMode(8, (`var1` shr 8) and 0xFF,
                                    `var1` and 0xFF,0,0,0)
                            }
                        }
                        // The dialog stays open showing progress. Removing any pending message 1
                        // first keeps only one five-second timeout active.
                        this@CarSetView_JXS.dialog!!.setContentText("设置中...")
                        messageHandler.removeMessages(1)
                        messageHandler.sendEmptyMessageDelayed(1, 5000)
                        return
                    }
                    this@CarSetView_JXS.dialog!!.setContentText("设置中...")
                    messageHandler.removeMessages(1)
                    messageHandler.sendEmptyMessageDelayed(1, 5000)
                }

                override fun onTextTitleClick() {
                }

                // Cancel only closes the dialog; nothing is sent.
                override fun onCancelClick() {
                    this@CarSetView_JXS.dialog!!.dismiss()
                }
            })
            dialog.setTitleColor(0, 1)
            dialog.setDialogTitle(title)
            dialog.setContentText(text)
            dialog.setConfirmText("确定")
            dialog.setCancelText("取消")
            dialog.setInputVisible(true, editText2)
            // Skips show when the dialog is already on screen.
            if (!dialog.isShowing()) {
                dialog.show()
            }
        } catch (e: java.lang.Exception) {
            com.jaltato.huodicar.log.LogUtils.i("showCostomDialog", "---bt dialog erorr---" + e.message)
        }
    }

    /**
     * The menu is built once, anchored to carset_txt_msg rather than the clicked view, and reused
     * afterwards. setMenuVisible therefore runs only at that first build, using flowMode as it
     * stood then.
     */
    private fun showPopupMenu(view: View) {
        // View当前PopupMenu显示的相对View的位置
        if (popMenu == null) {
            val txtView: TextView = findViewById(R.id.carset_txt_msg)
            popMenu = PopupMenu(context!!, txtView)
            // menu布局
            popMenu?.getMenuInflater()?.inflate(R.menu.jingxiaoshang_mode_menu, popMenu?.getMenu())
            // menu的item点击事件
            popMenu?.setOnMenuItemClickListener(menuItemListener)
            setMenuVisible()
        }
        popMenu?.show()
    }

    /**
     * Hides every item first, then reveals only the ones for mode, so a single menu resource
     * serves modes 1 to 4.
     */
    private fun setMenuVisible() {
        popMenu?.menu?.findItem(R.id.jxs_jiechuxiansu)?.setVisible(false)
        popMenu?.menu?.findItem(R.id.jxs_xiansu)?.setVisible(false)
        popMenu?.menu?.findItem(R.id.jxs_gear_mode_e)?.setVisible(false)
        popMenu?.menu?.findItem(R.id.jxs_gear_mode_s)?.setVisible(false)
        popMenu?.menu?.findItem(R.id.jxs_start_hw)?.setVisible(false)
        popMenu?.menu?.findItem(R.id.jxs_start_sw)?.setVisible(false)
        popMenu?.menu?.findItem(R.id.jxs_voltage_48)?.setVisible(false)
        popMenu?.menu?.findItem(R.id.jxs_voltage_60)?.setVisible(false)
        popMenu?.menu?.findItem(R.id.jxs_voltage_72)?.setVisible(false)
        popMenu?.menu?.findItem(R.id.jxs_gear_mode_changgui)?.setVisible(false)

        if (mode == 1) {
            //极速模式，解除限速，限速
            popMenu?.menu?.findItem(R.id.jxs_jiechuxiansu)?.setVisible(true)
            popMenu?.menu?.findItem(R.id.jxs_xiansu)?.setVisible(true)
        } else if (mode == 2) {
            //系统电压
            if (flowMode == 1) {  //相电流模式
                popMenu?.menu?.findItem(R.id.jxs_voltage_48)?.setVisible(true)
                popMenu?.menu?.findItem(R.id.jxs_voltage_60)?.setVisible(true)
                popMenu?.menu?.findItem(R.id.jxs_voltage_72)?.setVisible(true)

            } else { //总线电流模式
                popMenu?.menu?.findItem(R.id.jxs_voltage_48)?.setVisible(true)
                popMenu?.menu?.findItem(R.id.jxs_voltage_60)?.setVisible(true)
            }

        } else if (mode == 3) {
            //模式档位
            popMenu?.menu?.findItem(R.id.jxs_gear_mode_e)?.setVisible(true)
            popMenu?.menu?.findItem(R.id.jxs_gear_mode_s)?.setVisible(true)
            popMenu?.menu?.findItem(R.id.jxs_gear_mode_changgui)?.setVisible(true)
        } else if (mode == 4) {
            //软\硬启动
            popMenu?.menu?.findItem(R.id.jxs_start_hw)?.setVisible(true)
            popMenu?.menu?.findItem(R.id.jxs_start_sw)?.setVisible(true)
        }
    }

    /**
     * Modes 1 to 4 open the popup, and 5 to 7 open the dialog with a matching title and prompt.
     * Any other mode ignores the click.
     */
    override fun onClick(v: View?) {
        if (mode == 1 || mode == 2 || mode == 3 || mode == 4) {
            showPopupMenu(v!!)
        } else if (mode == 5) {
            showSettingDialog("设置限流", "数值不得超过控制器实际范围", "请输入限流值")
        } else if (mode == 6) {
            showSettingDialog("设置过压", "数值不得超过控制器实际范围", "请输入过压值")
        } else if (mode == 7) {
            showSettingDialog("设置欠压", "数值不得超过控制器实际范围", "请输入欠压值")
        }
    }

    /**
     * Expects a frame of at least 11 bytes; a null array throws. maxCurrent, flowMode and
     * ucVoltage are refreshed on every call, then only the field for this row's mode is written to
     * carset_txt_msg.
     */
    fun onDataReceived(parm1: Int, parm2: Int, arrayOfByte: ByteArray?) {
        // Byte 10 is read unsigned and replaces maxCurrent only when above 10. For example, 0x64
        // gives 100, while 5 keeps the previous limit.
        if ((arrayOfByte!![10].toInt() and 0xff) > 10) {
            maxCurrent = (arrayOfByte[10].toInt() and 0xff)
        }

        flowMode = (arrayOfByte[0].toInt() shr 7) and 0x01

        // Uses the low two bits of byte 1: 3 gives 72, 2 gives 60, and both 0 and 1 fall through
        // to 48.
        ucVoltage = when ((arrayOfByte[1].toInt()) and 0x03) {
            3 -> 72
            2 -> 60
            else -> 48
        }

        if (mode == 1) {
            //极速模式，现在是第0字节bit1
            val modeValue = (arrayOfByte[0].toInt() shr 1) and 0x01
            val txtView: TextView = findViewById(R.id.carset_txt_msg)

            // Bit 1 of byte 0 set to 1 shows "关" (off); 0 shows "开" (on).
            txtView.text = if ((modeValue == 1)) "关" else "开"
        } else if (mode == 2) {
            //系统电压，第1字节bit0
            val modeValue = (arrayOfByte[1].toInt()) and 0x03

            val txtView: TextView = findViewById(R.id.carset_txt_msg)
            // Uses the same two-bit mapping as ucVoltage, so the label always agrees with the
            // dialog limits.
            when (modeValue) {
                3 -> txtView.text = "72V"
                2 -> txtView.text = "60V"
                else ->
                    txtView.text = "48V"
            }
        } else if (mode == 3) {
            //模式档位
            val modeValue = (arrayOfByte[1].toInt() shr 4) and 0x03
            // Bits 4 and 5 of byte 1. A value of 0 matches no branch and leaves the previous text
            // unchanged.
            val txtView: TextView = findViewById(R.id.carset_txt_msg)
            when (modeValue) {
                1 -> txtView.text = "节能模式"
                2 -> txtView.text = "常规模式"
                3 -> txtView.text = "运动模式"
            }
        } else if (mode == 4) {
            //软硬启动
            val modeValue = (arrayOfByte[0].toInt() shr 4) and 0x01
            val txtView: TextView = findViewById(R.id.carset_txt_msg)
            // Bit 4 of byte 0: 1 shows hard start and 0 shows soft start, the same values the menu
            // sends with command 5.
            txtView.text = if ((modeValue == 1)) "硬启动" else "软启动"
        } else if (mode == 5) {
            // Byte 5, read unsigned, is the current limit in whole amps; for example, 0x50 shows
            // "80A".
            val modeValue = (arrayOfByte[5].toInt() and 0xff)
            val txtView: TextView = findViewById(R.id.carset_txt_msg)
            txtView.text = modeValue.toString() + "A"
        } else if (mode == 6) {
            // A big-endian pair in tenths of a volt. Bytes 2 and 88 give 600, shown as "60.0V".
            val modeValue =
                ((arrayOfByte[6].toInt() and 0xff) shl 8) or (arrayOfByte[7].toInt() and 0xff)
            val str = (modeValue / 10.0f).toString() + "V"
            val txtView: TextView = findViewById(R.id.carset_txt_msg)
            txtView.text = str
        } else if (mode == 7) {
            val modeValue =
                ((arrayOfByte[8].toInt() and 0xff) shl 8) or (arrayOfByte[9].toInt() and 0xff)
            val str = (modeValue / 10.0f).toString() + "V"
            val txtView: TextView = findViewById(R.id.carset_txt_msg)
            txtView.text = str
        }
    }

    /**
     * For menu modes, result 1 shows txtMsg only if req equals SetReqCode, and any other result
     * shows failure; the timeout is cancelled either way. For dialog modes the result is handled
     * only while the dialog is showing, and the dialog is closed whether or not the set succeeded.
     */
    fun onSetResult(req: Int, result: Int) {
        if ((mode == 1) || (mode == 2) || (mode == 3) || (mode == 4)) {
            if (result == 1) {
                if (txtMsg != null && req == SetReqCode) {
                    val txtView: TextView = findViewById(R.id.carset_txt_msg)
                    txtView.text = txtMsg
                    ToastUtils.showToast(context!!, "设置成功", Gravity.CENTER)
                }
            } else {
                ToastUtils.showToast(context!!, "设置失败", Gravity.CENTER)
            }
            messageHandler.removeMessages(1)
        } else if (mode == 5 || mode == 6 || mode == 7) {
            if (dialog != null && dialog!!.isShowing()) {
                if (result == 1) {
                    dialog?.dismiss()
                    ToastUtils.showToast(context!!, "设置成功",
                        Gravity.CENTER)
                    messageHandler.removeMessages(1)
                    val txtView: TextView = findViewById(R.id.carset_txt_msg)
                    if(txtMsg!=null)
                        txtView.text = txtMsg
                } else {
                    dialog?.dismiss()
                    ToastUtils.showToast(context!!, "设置失败",
                        Gravity.CENTER)
                    messageHandler.removeMessages(1)
                }
            }
        }
    }

    /**
     * Sets the title for mode and attaches the listeners. Both constructors call it after
     * inflateLayout.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun bindUi() {
        if (mode == 1) {
            val txtView_title: TextView = findViewById(R.id.carset_title)
            txtView_title.text = "极速模式"
        } else if (mode == 2) {
            val txtView_title: TextView = findViewById(R.id.carset_title)
            txtView_title.text = "控制器电压"
        } else if (mode == 3) {
            val txtView_title: TextView = findViewById(R.id.carset_title)
            txtView_title.text = "速度等级"
        } else if (mode == 4) {
            val txtView_title: TextView = findViewById(R.id.carset_title)
            txtView_title.text = "设置软硬启动"
        } else if (mode == 5) {
            val txtView_title: TextView = findViewById(R.id.carset_title)
            txtView_title.text = "设置限流"
        } else if (mode == 6) {
            val txtView_title: TextView = findViewById(R.id.carset_title)
            txtView_title.text = "设置过压"
        } else if (mode == 7) {
            val txtView_title: TextView = findViewById(R.id.carset_title)
            txtView_title.text = "设置欠压"
        }

        findViewById<Switch>(R.id.carset_switch).setOnCheckedChangeListener(switchListener)

        // Makes the whole row clickable so onClick can route by mode.
        this.setOnClickListener(this)
        val radioGroup: RadioGroup = findViewById(R.id.car_set_radioGrop)
        radioGroup.setOnCheckedChangeListener(radioListener)
    }

    fun inflateLayout() {
        // Throws if the application object is not a PhoneApplication. Every send goes through its
        // getBleTools.
        application = context?.getApplicationContext() as PhoneApplication?
        rootView = inflater?.inflate(R.layout.carsetview_layout_jxs, this)
    }

    internal inner class SwitchCheckedListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // isPressed separates user toggles from checked changes made in code.
            if (buttonView.isPressed) {
                when (mode?.toInt()) {
                }
            }
        }
    }

    internal inner class RadioCheckedListener : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            when (checkedId) {
                R.id.car_set_radioBtn1, R.id.car_set_radioBtn2, R.id.car_set_radioBtn3 -> when (mode) {
                    else -> {
                    }
                }
            }
        }
    }

    internal class SeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
            seekBar: SeekBar?,
            progress: Int,
            fromUser: Boolean
        ) {
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

    /**
     * Runs on the main looper, so the toast appears on the UI thread. Message 1 is the five-second
     * timeout posted after each send, so receiving it means no onSetResult removed it first.
     */
    internal inner class MessageHandler(looper: Looper) : Handler(looper) {
        override fun dispatchMessage(msg: Message) {
            super.dispatchMessage(msg)
            if (msg.what == 1) {
                ToastUtils.showToast(activity!!, "设置失败", Gravity.CENTER)
            }
        }
    }

    /**
     * Saves the item title as txtMsg before sending so a matching onSetResult can display it. Each
     * item sends one command and sets SetReqCode to that command's first argument.
     */
    internal inner class MyOnMenuItemClickListener : PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            val menuItem: MenuItem? = popMenu?.getMenu()?.findItem(item.itemId)
            val menuTxt: CharSequence? = menuItem?.title
            txtMsg = menuTxt.toString()
            when (item.itemId) {
                R.id.jxs_xiansu -> {
                    // Speed limit is command 2: limiting sends 1 and releasing sends 0.
                    application?.getBleTools()?.sendJxsMode(2, 1,0,0,0,0)
                    SetReqCode = 2
                }

                R.id.jxs_jiechuxiansu -> {
                    application?.getBleTools()?.sendJxsMode(2, 0,0,0,0,0)
                    SetReqCode = 2
                }

                R.id.jxs_voltage_48 -> {
                    // Voltage is command 3, and the volts are sent directly as the second
                    // argument.
                    application?.getBleTools()?.sendJxsMode(3, 48,0,0,0,0)
                    SetReqCode = 3
                }

                R.id.jxs_voltage_60 -> {
                    application?.getBleTools()?.sendJxsMode(3, 60,0,0,0,0)
                    SetReqCode = 3
                }

                R.id.jxs_voltage_72 -> {
                    application?.getBleTools()?.sendJxsMode(3, 72,0,0,0,0)
                    SetReqCode = 3
                }

                R.id.jxs_gear_mode_e -> {
                    //e模式
                    application?.getBleTools()?.sendJxsMode(4, 1,0,0,0,0)
                    SetReqCode = 4
                }

                R.id.jxs_gear_mode_changgui -> {
                    //常规模式
                    application?.getBleTools()?.sendJxsMode(4, 2,0,0,0,0)
                    SetReqCode = 4
                }

                R.id.jxs_gear_mode_s -> {
                    //s模式
                    application?.getBleTools()?.sendJxsMode(4, 3,0,0,0,0)
                    SetReqCode = 4
                }

                R.id.jxs_start_hw -> {
                    //硬启动
                    application?.getBleTools()?.sendJxsMode(5, 1,0,0,0,0)
                    SetReqCode = 5
                }

                R.id.jxs_start_sw -> {
                    //软启动
                    application?.getBleTools()?.sendJxsMode(5, 0,0,0,0,0)
                    SetReqCode = 5
                }
            }

            // Restarts the five-second timeout for this send. onSetResult cancels it for menu
            // modes.
            messageHandler.removeMessages(1)
            messageHandler.sendEmptyMessageDelayed(1, 5000)
            // Returns false, so the click is reported as not consumed.
            return false
        }
    }
}
