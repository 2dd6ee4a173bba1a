package com.jaltato.huodicar.views;

import android.app.Dialog;
import android.content.Context;

import com.jaltato.huodicar.R;

/**
 * A spinner shown while something loads (UpdateService dismisses it once its update check is over).
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.MyDialog);
        setContentView(R.layout.loading_view_layout);
    }
}
