/*
 * Turns a radio-button choice into a car setting. The checked button picks a value and
 * carSetView.currentMode picks the setting it goes to. For the numeric modes the value is first
 * stored on carSetView.app and then bleTools sends it. The ItemType modes call bleTools directly
 * with fixed event ids and values. Every step goes through app?. and bleTools?., so when either is
 * null the write and the send are skipped without an error.
 */
package com.jaltato.huodicar.views

import android.widget.RadioGroup

import com.jaltato.huodicar.R
import com.jaltato.huodicar.views.CarSetView.ItemType

/**
 * Holds only the view and reads its currentMode on each check, so the listener does not have to be
 * rebuilt when the mode changes.
 */
class ModeSelectListener(private val carSetView:CarSetView): RadioGroup.OnCheckedChangeListener {

    /**
     * Only three button ids are matched. Any other id, or a mode with no branch under the chosen
     * button, leads to no write and no send.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when(checkedId){
            // The mode is read at the moment of the check, so the same button means different
            // things on different screens.
            R.id.button7->{  val tmpMode = carSetView.currentMode
                // The ItemType codes are function calls rather than constants, so Kotlin allows
                // them to equal a numeric case. If they did, the first matching branch listed
                // would win.
                when (tmpMode) {
                    4 -> {
                        // The field is written before the send, so the state that goes out already
                        // holds the new value.
                        carSetView.app?.startVoiceType = 0

                        carSetView.app?.bleTools?.sendJsonState(0)

                    }
                    // For these numeric modes only a field on app changes and the
                    // same sendJsonState(0) follows, so the whole state goes out rather than one
                    // event.
                    5 -> {
                        carSetView.app?.findVoiceType = 0

                        carSetView.app?.bleTools?.sendJsonState(0)

                    }
                    6 -> {
                        // The shockLevel values do not follow button order: button7 sets 1,
                        // button8 sets 0 and button9 sets 2.
                        carSetView.app?.shockLevel=1
                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    11 -> {
                        // Modes 11 and 17 both write levelType. Choosing button8 on either screen
                        // therefore leaves levelType at 2 for both.
                        carSetView.app?.levelType = 1

                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    12 -> {
                        carSetView.app?.autoFlameMinutes = 1
                        carSetView.app?.bleTools?.sendJsonState(0)

                    }
                    17 -> {
                        carSetView.app?.levelType = 1
                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    20 -> {
                        carSetView.app?.hornSoundType = 0

                        // The value sent is read back from app, so if
                        // app is null the !! throws, even though the line above
                        // quietly skipped the write.
                        carSetView.app?.bleTools?.sendEventState(15,carSetView.app?.hornSoundType!!)
                    }
                    // The ItemType modes send one event id with a fixed value and change no
                    // app field.
                    ItemType.XUNHANGMODE.code() -> {
                        // Under button7 every ItemType event (18, 17, 19, 20) is sent with value
                        // 1.
                        carSetView.app?.bleTools?.sendEventState(18 , 1 )

                    }
                    ItemType.STARMODE.code() -> {

                        carSetView.app?.bleTools?.sendEventState(17 , 1 )
                    }
                    ItemType.DAOCHECAR.code() -> {
                        carSetView.app?.bleTools?.sendEventState(19 , 1  )

                    }
                    ItemType.TCSMODE.code() -> {
                        carSetView.app?.bleTools?.sendEventState(20 ,1)
                    }

                    ItemType.VOLTAGEL.code() -> {
                        // Two sends go out in order: the battery number first, then event 12.
                        // Across the buttons the pairs are 48 with 18, 60 with 19 and 72 with 20,
                        // so the event value rises by one for each button.
                        carSetView.app?.bleTools?.sendBatteryNumber(0,48)
                        carSetView.app?.bleTools?.sendEventState(12,18)


                    }

                }
            }
            // Second button: the same modes as button7 with the next value, e.g. mode 12 sets
            // autoFlameMinutes to 3 where button7 set 1.
            R.id.button8->{ val tmpMode = carSetView.currentMode
                when (tmpMode) {
                    4 -> {
                        carSetView.app?.startVoiceType = 1

                        carSetView.app?.bleTools?.sendJsonState(0)

                    }
                    5 -> {
                        carSetView.app?.findVoiceType = 1

                        carSetView.app?.bleTools?.sendJsonState(0)

                    }
                    6 -> {
                        // This is the lowest shockLevel of the three buttons, even though button8
                        // is the middle one.
                        carSetView.app?.shockLevel=0
                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    11 -> {
                        carSetView.app?.levelType = 2

                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    12 -> {
                        carSetView.app?.autoFlameMinutes = 3
                        carSetView.app?.bleTools?.sendJsonState(0)

                    }
                    17 -> {
                        carSetView.app?.levelType = 2
                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    20 -> {
                        carSetView.app?.hornSoundType = 1

                        carSetView.app?.bleTools?.sendEventState(15, carSetView.app?.hornSoundType!!)
                    }
                    ItemType.XUNHANGMODE.code() -> {
                        // Under button8, events 18, 19 and 20 get value 0, but event 17 gets 2.
                        // This is because STARMODE has a third choice on button9 and the others do
                        // not.
                        carSetView.app?.bleTools?.sendEventState(18 , 0 )

                    }
                    ItemType.STARMODE.code() -> {

                        carSetView.app?.bleTools?.sendEventState(17 , 2 )
                    }
                    ItemType.DAOCHECAR.code() -> {
                        carSetView.app?.bleTools?.sendEventState(19, 0)

                    }
                    ItemType.TCSMODE.code() -> {
                        carSetView.app?.bleTools?.sendEventState(20,0)
                    }

                    ItemType.VOLTAGEL.code() -> {
                        carSetView.app?.bleTools?.sendBatteryNumber(0,60)
                        carSetView.app?.bleTools?.sendEventState(12,19)


                    }

                }
            }
            // Third button: mode 5 has no branch here, so findVoiceType keeps whatever value it
            // already had.
            R.id.button9->{
                val tmpMode = carSetView.currentMode
                when(tmpMode){
                    4 -> {
                        carSetView.app?.startVoiceType = 2
                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    11 -> {
                        carSetView.app?.levelType = 3
                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    12 -> {
                        carSetView.app?.autoFlameMinutes = 5
                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    6 -> {
                        carSetView.app?.shockLevel = 2
                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    17 -> {
                        carSetView.app?.levelType = 3
                        carSetView.app?.bleTools?.sendJsonState(0)
                    }
                    20 -> {
                        // The stored value is what event 15 carries, so here the event is sent
                        // with 2.
                        carSetView.app?.hornSoundType = 2
                        carSetView.app?.bleTools?.sendEventState(15, carSetView.app?.hornSoundType!!)
                    }
                    ItemType.XUNHANGMODE.code() -> {
                    }
                    ItemType.STARMODE.code()->{
                        // With this branch, event 17 takes the values 1, 2 and 3 across the three
                        // buttons.
                        carSetView.app?.bleTools?.sendEventState(17,3)
                    }
                    ItemType.DAOCHECAR.code() -> {
                    }
                    ItemType.TCSMODE.code()->{
                    }
                    ItemType.VOLTAGEL.code()->{
                        // The highest of the three battery numbers, paired with event 12 value 20.
                        carSetView.app?.bleTools?.sendBatteryNumber(0,72)
                        carSetView.app?.bleTools?.sendEventState(12,20)
                    }

                }

            }
        }

    }
}
