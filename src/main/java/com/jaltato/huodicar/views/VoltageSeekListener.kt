/*
 * Sends the seek bar position to the car only when the user lets go, and only while
 * carSetView.currentMode is 15. Movement during the drag sends nothing.
 */
package com.jaltato.huodicar.views

import android.widget.SeekBar

class VoltageSeekListener(private val carSetView: CarSetView): SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        val tmpMode = carSetView.currentMode
        when(tmpMode){
            15->{

            }
        }

    }

    override fun onStartTrackingTouch(bar: SeekBar?) = Unit

    override fun onStopTrackingTouch(bar: SeekBar?) {

        val tmpMode = carSetView.currentMode
        when(tmpMode){
            15->{
                // toByte keeps the low eight bits. A progress of 200 is stored as -56, while the
                // event still sends 200.
                bar?.progress!!.apply {
                    carSetView.app?.bleTools?.statusBytes!![12] = this.toByte()
                    carSetView.app?.bleTools?.sendEventState(10,this)

                }
            }
        }
    }


}
