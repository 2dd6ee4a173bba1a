package com.jaltato.huodicar.views

import android.widget.RadioGroup

import com.jaltato.huodicar.R
import com.jaltato.huodicar.views.CarSetView.ItemType

/**
 * Routes a three-button radio group to the setting selected by carSetView.currentMode, so the same
 * button means different values per mode. A mode with no branch makes a press do nothing.
 */
class ModeSelectListener(private val carSetView:CarSetView): RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when(checkedId){
            // The mode is read at click time, not at construction, so one listener serves every
            // mode CarSetView switches to.
            R.id.button7->{  val tmpMode = carSetView.currentMode
                when (tmpMode) {
                    4 -> {
                        carSetView.phoneApplication?.switchC = 0

                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)

                    }
                    // For these numeric modes only a field on phoneApplication changes and the
                    // same sendJsonState(0) follows, so the whole state goes out rather than one
                    // event.
                    5 -> {
                        carSetView.phoneApplication?.countA = 0

                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)

                    }
                    6 -> {
                        carSetView.phoneApplication?.stateZ=1
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    11 -> {
                        carSetView.phoneApplication?.levelType = 1

                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    12 -> {
                        carSetView.phoneApplication?.stateY = 1
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)

                    }
                    17 -> {
                        carSetView.phoneApplication?.levelType = 1
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    20 -> {
                        carSetView.phoneApplication?.countM = 0

                        // The value sent is read back from phoneApplication, so if
                        // phoneApplication is null the !! throws, even though the line above
                        // quietly skipped the write.
                        carSetView.phoneApplication?.bleTools?.sendEventState(15,carSetView.phoneApplication?.countM!!)
                    }
                    // The ItemType modes send one event id with a fixed value and change no
                    // phoneApplication field.
                    ItemType.XUNHANGMODE.code() -> {
                        carSetView.phoneApplication?.bleTools?.sendEventState(18 , 1 )

                    }
                    ItemType.STARMODE.code() -> {

                        carSetView.phoneApplication?.bleTools?.sendEventState(17 , 1 )
                    }
                    ItemType.DAOCHECAR.code() -> {
                        carSetView.phoneApplication?.bleTools?.sendEventState(19 , 1  )

                    }
                    ItemType.TCSMODE.code() -> {
                        carSetView.phoneApplication?.bleTools?.sendEventState(20 ,1)
                    }

                    // Two writes per press: a battery number, then event 12 carrying a code.
                    // Across the three buttons these pair as 48/18, 60/19 and 72/20.
                    ItemType.VOLTAGEL.code() -> {
                        carSetView.phoneApplication?.bleTools?.sendBatteryNumber(0,48)
                        carSetView.phoneApplication?.bleTools?.sendEventState(12,18)


                    }

                }
            }
            // Second button: the same modes as button7 with the next value, e.g. mode 12 sets
            // stateY to 3 where button7 set 1.
            R.id.button8->{ val tmpMode = carSetView.currentMode
                when (tmpMode) {
                    4 -> {
                        carSetView.phoneApplication?.switchC = 1

                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)

                    }
                    5 -> {
                        carSetView.phoneApplication?.countA = 1

                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)

                    }
                    6 -> {
                        carSetView.phoneApplication?.stateZ=0
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    11 -> {
                        carSetView.phoneApplication?.levelType = 2

                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    12 -> {
                        carSetView.phoneApplication?.stateY = 3
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)

                    }
                    17 -> {
                        carSetView.phoneApplication?.levelType = 2
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    20 -> {
                        carSetView.phoneApplication?.countM = 1

                        carSetView.phoneApplication?.bleTools?.sendEventState(15, carSetView.phoneApplication?.countM!!)
                    }
                    ItemType.XUNHANGMODE.code() -> {
                        carSetView.phoneApplication?.bleTools?.sendEventState(18 , 0 )

                    }
                    ItemType.STARMODE.code() -> {

                        carSetView.phoneApplication?.bleTools?.sendEventState(17 , 2 )
                    }
                    ItemType.DAOCHECAR.code() -> {
                        carSetView.phoneApplication?.bleTools?.sendEventState(19, 0)

                    }
                    ItemType.TCSMODE.code() -> {
                        carSetView.phoneApplication?.bleTools?.sendEventState(20,0)
                    }

                    ItemType.VOLTAGEL.code() -> {
                        carSetView.phoneApplication?.bleTools?.sendBatteryNumber(0,60)
                        carSetView.phoneApplication?.bleTools?.sendEventState(12,19)


                    }

                }
            }
            // Third button exists for fewer modes; modes 5 and 20's absent counterparts, and the
            // XUNHANGMODE, DAOCHECAR and TCSMODE branches, send nothing.
            R.id.button9->{
                val tmpMode = carSetView.currentMode
                when(tmpMode){
                    4 -> {
                        carSetView.phoneApplication?.switchC = 2
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    11 -> {
                        carSetView.phoneApplication?.levelType = 3
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    12 -> {
                        carSetView.phoneApplication?.stateY = 5
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    6 -> {
                        carSetView.phoneApplication?.stateZ = 2
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    17 -> {
                        carSetView.phoneApplication?.levelType = 3
                        carSetView.phoneApplication?.bleTools?.sendJsonState(0)
                    }
                    20 -> {
                        carSetView.phoneApplication?.countM = 2
                        carSetView.phoneApplication?.bleTools?.sendEventState(15, carSetView.phoneApplication?.countM!!)
                    }
                    ItemType.XUNHANGMODE.code() -> {
                    }
                    ItemType.STARMODE.code()->{
                        carSetView.phoneApplication?.bleTools?.sendEventState(17,3)
                    }
                    ItemType.DAOCHECAR.code() -> {
                    }
                    ItemType.TCSMODE.code()->{
                    }
                    ItemType.VOLTAGEL.code()->{
                        carSetView.phoneApplication?.bleTools?.sendBatteryNumber(0,72)
                        carSetView.phoneApplication?.bleTools?.sendEventState(12,20)
                    }

                }

            }
        }

    }
}
