/*
 * Shows a short toast, moving it only when the requested gravity is not Gravity.BOTTOM.
 */
package com.jaltato.huodicar.utils

import android.content.Context
import android.view.Gravity
import android.widget.Toast

class ToastUtils {
    companion object{
        fun showToast(context: Context, msg: String, gravity: Int){//gravity类型在Gravity里，可以填Gravity.CENTER、Gravity.TOP、Gravity.BOTTOM
            var gravity1 = gravity
            val toast: Toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
            // Gravity.BOTTOM keeps the toast's default position. Any other gravity is applied with
            // zero offsets.
            if (gravity1 != Gravity.BOTTOM) {
                toast.setGravity(gravity1, 0, 0)
            }
            toast.show()
        }
    }
}
