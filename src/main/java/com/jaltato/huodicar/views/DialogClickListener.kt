/*
 * Answers the dialog's title, cancel and confirm clicks by doing nothing.
 */
package com.jaltato.huodicar.views

class DialogClickListener: CustomDialog.OnDialogActionClickListener {
    override fun onTextTitleClick() {

    }

    override fun onCancelClick() {
    }

    override fun onConfirmClick() {
    }
}
