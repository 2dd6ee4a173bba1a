/*
 * Drives a lamp control screen: colour inputs, a colour picker, six colour swatches, a list of
 * four lamp modes, brightness and speed sliders and three drop-down menus, all turned into
 * Bluetooth commands. Explicit RGB values go out as a raw frame through the hosting LampActivity.
 * Modes, slider values and menu choices go through a BleProtocolLamp instance, which also parses
 * the bytes the activity receives. Picker and swatch changes only update the shared red/green/blue
 * fields; after a 200 ms debounce on a main-thread handler, the unselected swatches are reset and
 * the values are copied into the text fields. initViews must run before initBle because initBle
 * dereferences the activity reference that initViews stores.
 */
package com.jaltato.huodicar.fragments

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.jaltato.huodicar.R
import com.jaltato.huodicar.activitys.LampActivity
import com.jaltato.huodicar.bean.DeviceStatus
import com.jaltato.huodicar.ble.BleProtocolLamp
import com.jaltato.huodicar.interfaces.IBleLinsenner
import com.jaltato.huodicar.utils.ToastUtils
import com.jaltato.huodicar.views.ColorPickView
import com.jaltato.huodicar.views.CommonInfoWindow
import com.jaltato.huodicar.views.CustomColorTextView

class LampFragment : Fragment() {
    private var colorPicker: ColorPickView?=null

    companion object {
        /**
         * Takes no arguments; all state is set up later in onCreateView.
         */
        fun newInstance(): LampFragment {
            val vp =  LampFragment()
            return vp
        }
    }

    /**
     * Assigned by casting the host activity in initViews, so the fragment expects to be hosted by
     * LampActivity.
     */
    var lampActivity: LampActivity? = null

    /**
     * 灯光模式
     */
    private var animList: ListView? = null

    /**
     * 灯光设置
     */
    private var redEdit: EditText? = null
    private var greenEdit: EditText? = null
    private var blueEdit: EditText? = null
    private var setButton: TextView? = null

    private var bleProtocol: BleProtocolLamp?=null
    private var infoWindow:CommonInfoWindow?=null
    private var modeLayout:RelativeLayout?=null
   private var dirLayout:RelativeLayout?=null
   private var setLayout:RelativeLayout?=null
    private var speedBar:SeekBar?=null
    private var brightnessBar:SeekBar?=null
    private var rootView: View? = null


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        rootView  = inflater.inflate(R.layout.lamp_fragment, container, false);
        // initViews has to come first: it stores lampActivity, which initBle uses with !! for the
        // device id and the info window.
        initViews()
        initBle()
        return rootView!!
    }

    override fun onDestroyView() {
        super.onDestroyView()


    }
    private var colorLayout:LinearLayout?=null
    /**
     * Wires every widget in the inflated layout; safe calls on rootView make a missing view skip
     * its setup, except the colour row, which is forced with !!.
     */
    private fun initViews() {
        redEdit = rootView?.findViewById(R.id.edi_color_red)
        greenEdit = rootView?.findViewById(R.id.edi_color_green)
        blueEdit = rootView?.findViewById(R.id.edi_color_blue)
        setButton = rootView?.findViewById(R.id.grb_color_set)
        setButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Any value that is not a whole number, including an empty field, makes toInt
                // throw; the catch then sets all three channels to 255 and writes them back, so
                // typing "abc" in one field sends white.
                try {
                    redValue = redEdit?.text.toString().toInt()
                    greenValue = greenEdit?.text.toString().toInt()
                    blueValue = blueEdit?.text.toString().toInt()
                }catch (e:Exception){
                    redValue = 255
                    greenValue = 255
                    blueValue = 255
                    updateInputFields()
                }
                // Numbers that parse but fall outside 0..255, such as 300 or -1, only show a toast
                // and nothing is sent.
                if(blueValue!!>255||blueValue!!<0||redValue!!>255||redValue!!<0
                    ||greenValue!!>255||greenValue!!<0){
                    Toast.makeText(lampActivity,"颜色范围必须是0-255",Toast.LENGTH_SHORT).show()
                }else {
                    // Fills the first three bytes of sendBuffer and sends them as a colour frame:
                    // FF 11, device id, Cmd_Color (01), R G B. Mode selection and the swatches write
                    // into the same slot 0, so whichever happens last wins.
                    sendBuffer!![0] = redValue!!.toByte()
                    sendBuffer!![1] = greenValue!!.toByte()
                    sendBuffer!![2] = blueValue!!.toByte()
                    // toByte keeps the low eight bits, so 200 becomes the signed byte -56 with bit
                    // pattern 0xC8; copyOf(3) drops the fourth buffer slot, so the frame is four
                    // header bytes plus three colour bytes.
                    lampActivity?.sendData(byteArrayOf(0xFF.toByte(), 0x11, lampActivity!!.getDeviceId().toByte(), BleProtocolLamp.BleProtocolLampKey.BleProtocolLampKey_Cmd_Color.toByte()) + sendBuffer!!.copyOf(3))
                }
            }
        })
        // The click handler above only reads lampActivity when a click happens, by which time this
        // assignment has already run.
        lampActivity = activity as LampActivity?
        colorLayout =rootView?.findViewById<LinearLayout>(R.id.lin_color)!!
        colorPicker =rootView?.findViewById(R.id.color_picker_view)
        colorPicker?.setOnColorChangedListener(colorChangeListener)
        // One shared LayoutParams instance serves all six swatches: 100 by 100 pixels with a
        // 40-pixel start margin, and weight 1 spreads them along the row.
        val params =  LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        params .weight= 1F
        params.height = 100
        params.width = 100
        params.marginStart = 40
        // Cleared before refilling so a recreated view holds exactly six swatches, which the
        // refresh handler indexes as 0..5.
        colorViews?.clear()
        // Ids 1 to 6 go to the swatches; selectedColorId later holds one of them to decide which
        // swatch keeps its state.
        for(i in 1..6){
            val colorTextView = CustomColorTextView(activity)
            colorTextView.setColorID(i)
            colorTextView.setMyOnClickListener(colorTextListener)
            colorViews?.add(colorTextView)
            colorLayout!!.addView(colorTextView,params)
        }
        animList = rootView?.findViewById(R.id.list_anim)
        // The items are rebuilt on every onCreateView, so recreating the view keeps one entry per
        // mode in modeItems.
        modeItems?.clear()
        modeItems?.add(ModeItem(1,"七彩流水"))
        modeItems?.add(ModeItem(2,"红白流动"))
        modeItems?.add(ModeItem(3,"正向蓝底红点跑动"))
        modeItems?.add(ModeItem(4,"反向蓝底红点跑动"))
        // The adapter survives view recreation and reads modeItems directly, so it sees the
        // rebuilt list.
        if(adapter==null){
            adapter = ModeAdapter()
        }
        animList?.setAdapter(adapter)
        animList?.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, itemId: Long) {
                // getItemId returns the position, so itemId indexes modeItems directly; tapping
                // the third row gives id 3, which goes into slot 0 of sendBuffer and to sendValue,
                // and the refresh makes getView highlight that row.
                selectedMode = modeItems?.get(itemId.toInt())?.id!!
                sendBuffer!![0] = selectedMode.toByte()
                bleProtocol?.sendValue(selectedMode)
               adapter?.notifyDataSetChanged()
            }
        })
        modeLayout = rootView?.findViewById(R.id.rel_lamp_mode)
      dirLayout = rootView?.findViewById(R.id.rel_lamp_dir)
        setLayout = rootView?.findViewById(R.id.rel_lamp_set)
        brightnessBar = rootView?.findViewById(R.id.lamp_seekbar_liangdu)
        // Only the release of the thumb sends anything, so one drag produces one command;
        // brightness uses command code 2 with the raw progress.
        brightnessBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The comparison is false only when the callback gets a null SeekBar.
                if(seekBar?.getProgress()!=null) {
                    bleProtocol?.sendCommand(2, seekBar.getProgress())
                }
            }

        })
        speedBar = rootView?.findViewById(R.id.lamp_seekbar_sudu)
        // Same pattern as brightness, with command code 3.
        speedBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if(seekBar?.getProgress()!=null) {
                    bleProtocol?.sendCommand(3, seekBar.getProgress())
                }
            }

        })
        // The three rows open the same info window filled with different item lists; the number
        // passed selects the list in showModeMenu.
        modeLayout?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showModeMenu(modeLayout,1)
            }
        })
        dirLayout?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showModeMenu(dirLayout,2)
            }
        })
        setLayout?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                showModeMenu(setLayout,3)
            }
        })
    }
    private fun initBle(){
        // Replaces the activity's listener; received bytes go to bleProtocol, and anything
        // arriving before the assignment below is skipped by the safe call.
        lampActivity?.setBleListener(object : IBleLinsenner{
            override fun BleRvcDate(bs: ByteArray?) {
                bleProtocol?.parseData(bs)
            }

        })
        bleProtocol = BleProtocolLamp.getInstance()
        bleProtocol?.setLampActivity(lampActivity)
        bleProtocol?.setDeviceId(lampActivity?.getDeviceId()!!)
        // Created once per fragment instance at 500 by 600 and reused across views, while its
        // listener is set again on every call.
        if(infoWindow==null){
            infoWindow = CommonInfoWindow(lampActivity!!,500,600)
        }
        infoWindow!!.setListener(object : CommonInfoWindow.CastomPopWindowClikeLisenner{
            override fun onWindClikeMsg(msg: DeviceStatus) {
                // A tap while disconnected only shows a toast and sends nothing.
                if(lampActivity?.isConnected()==false){
                    ToastUtils.showToast(lampActivity!!,"蓝牙未连接",Gravity.CENTER)
                    return
                }
                // Masking with 0xFF compares only the low byte, so a status whose direction is
                // 0xAA starts an animation with its speed value; any other value sends a
                // direction/speed command pair.
                if((msg.direction and 0xFF)==0xAA){
                    bleProtocol?.sendAnimation(msg.speed)
                    return
                }
                bleProtocol?.sendCommand(msg.direction,msg.speed)
            }

            override fun onWindowClike(x: Int, y: Int) {

            }

        })
    }
    /**
     * Shared by the picker, the swatches and the set button; every assignment in this class stores
     * a non-null Int, which the !! checks in the set button rely on.
     */
    var redValue:Int?=0
    var greenValue:Int?=0
    var blueValue:Int?=0
    /**
     * Only stores the channels; nothing is sent until the set button is pressed.
     */
    private var colorChangeListener:ColorPickView.OnColorChangedListener = object : ColorPickView.OnColorChangedListener{
        override fun onColorChange(color: Int) {
            redValue = Color.red(color)
            greenValue = Color.green(color)
            blueValue = Color.blue(color)
           // Removing the pending message before posting a new one debounces the picker: a drag
           // that fires every 50 ms refreshes the fields only once, 200 ms after the last change.
           refreshHandler.removeMessages(refreshWhat)
            refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(refreshWhat),200)
        }

    }
    /**
     * -1 matches no swatch id, so until a swatch is tapped a refresh resets all six.
     */
    private var selectedColorId:Int=-1
    private var colorTextListener: CustomColorTextView.CustomColorTextViewListenner = object : CustomColorTextView.CustomColorTextViewListenner{
        // The tapped swatch keeps its state in the refresh handler; the other five are reset.
        override fun changeColoer(colorId: Int, red: Int, green: Int, blue: Int) {
            // Unlike the picker, a swatch also writes its bytes into sendBuffer, but sending is
            // still left to the set button, which rewrites the same three slots from the parsed
            // text fields.
            selectedColorId = colorId
            sendBuffer!![0] = red.toByte()
            sendBuffer!![1] = green.toByte()
            sendBuffer!![2] = blue.toByte()
            redValue = red
            greenValue = green
            blueValue = blue
          refreshHandler.removeMessages(refreshWhat)
            refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(refreshWhat),200)
        }

    }
    private val refreshWhat = 0x10
   /**
    * Bound to the main looper, so the delayed refresh touches views on the UI thread whichever
    * thread posts it.
    */
   private var refreshHandler = object : Handler(Looper.getMainLooper()){
         override fun dispatchMessage(msg: Message) {
             super.dispatchMessage(msg)
             // Messages with any other code get only the default dispatch.
             if(msg.what==refreshWhat){
                 for (i in 0..5) {
                        if(colorViews?.get(i)?.colorId!=selectedColorId){
                            colorViews?.get(i)?.setdefState()
                        }
                 }
                 updateInputFields()
             }
         }

     }
    /**
     * Copies the shared values into the text fields so the set button later parses what the picker
     * or swatch chose.
     */
    private fun updateInputFields(){
        blueEdit?.setText(blueValue.toString())
         redEdit?.setText(redValue.toString())
         greenEdit?.setText(greenValue.toString())
    }
    private var colorViews:ArrayList<CustomColorTextView>? = arrayListOf()

    /**
     * Pairs a mode id, starting at 1, with its label; each id equals its list position plus one,
     * which getView relies on for highlighting.
     */
    inner class ModeItem(
        var id:Int?=0,
        var name:String?=""
    ){

    }
    private var modeItems:ArrayList<ModeItem>? = arrayListOf()
     /**
      * Each menu entry carries the device id, an item number, a code shared by the whole menu
      * (0xAA, 0x04 or 0x05) and a label; the same window has its items replaced before it is
      * shown, and any mode other than 1 to 3 shows it with its previous items.
      */
     private fun showModeMenu(view: View?,mode:Int?){
         if(mode==1){
             val list = arrayListOf<DeviceStatus>()
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,4,0xAA,"幻彩流动"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,5,0xAA,"七彩变色"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,6,0xAA,"青底紫点跑动"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,7,0xAA,"紫底白点跑动"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,8,0xAA,"红底绿点跑马"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,9,0xAA,"紫底蓝点跑马"))
             infoWindow?.setItems(list)
         }else  if(mode==2){
             val list = arrayListOf<DeviceStatus>()
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,1,0x04,"正向"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,2,0x04,"反向"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,3,0x04,"循环"))
             infoWindow?.setItems(list)
         }else  if(mode==3){
             val list = arrayListOf<DeviceStatus>()
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,1,0x05,"渐变"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,2,0x05,"拖尾"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,3,0x05,"流水"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,4,0x05,"追光"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,5,0x05,"堆积"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,6,0x05,"拉幕"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,7,0x05,"流动"))
             list.add(DeviceStatus(lampActivity?.getDeviceId()!!,8,0x05,"跑马"))
             infoWindow?.setItems(list)
         }
             // Shown below the tapped row, shifted 5 pixels down.
             infoWindow?.showAsDropDown(view,0,5,Gravity.RIGHT or Gravity.BOTTOM)


     }

    private var adapter: ModeAdapter?=null
   /**
    * Lists modeItems; getItemId returns the position, which the item click handler uses as an
    * index.
    */
   inner class ModeAdapter: BaseAdapter() {
        override fun getItem(i: Int): ModeItem? {
            return modeItems?.get(i)
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getCount(): Int {
            return modeItems?.size!!
        }
        override fun getView(
            i: Int,
            view: View?,
            viewGroup: ViewGroup?
        ): View? {

            val holder : ViewHolder?
            var rootView : View?=null
            // A fresh row stores its ViewHolder in the tag and a reused row reads it back, so
            // findViewById runs once per row view.
            if(view==null){
                holder  = ViewHolder()
                rootView = LayoutInflater.from(lampActivity).inflate(R.layout.list_bt_item,viewGroup,false)
                holder!!.nameView = rootView.findViewById(R.id.name)
                holder.addressView = rootView.findViewById(R.id.adress)
                holder.stateView = rootView.findViewById(R.id.state)
                rootView!!.tag = holder
            }else{
                holder = view.tag as ViewHolder
                rootView = view
            }
            holder?.nameView?.setText(modeItems?.get(i)?.name)
            // Row i shows mode id i+1, so with selectedMode 2 the second row (i = 1) is drawn in
            // #FA7254 and the rest in black; the initial -1 highlights none.
            if(selectedMode==i+1){
                holder?.nameView?.setTextColor(Color.parseColor("#FA7254"))
            }else{
                holder?.nameView?.setTextColor(Color.parseColor("#000000"))
            }
            // The row layout has address and state fields that this list does not use, so they are
            // hidden on each bind.
            holder?.addressView!!.setVisibility(View.GONE)
            holder?.stateView!!.setVisibility(View.GONE)
            return rootView
        }

        private inner class ViewHolder {
            var nameView: TextView? = null
            var addressView: TextView? = null
            var stateView: TextView? = null
        }
    }
    private var selectedMode:Int=-1
    /**
     * Four bytes, but only the first three are ever sent; slot 0 holds either the red value or the
     * last mode id, whichever was written last.
     */
    private var sendBuffer:ByteArray?= ByteArray(4)
}
