/*
 * A dialog fragment that offers a two-item single choice, off or on, for a stored setting.
 * onAttach reads the stored int and folds it to 0 or 1, and the choice list opens on that item. A
 * tap updates the index, shows a toast and closes the dialog, and onDestroy writes the index back.
 */
package com.jaltato.huodicar.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.utils.SpHelper;

public class ListDialogFragment extends DialogFragment {
    private String[] items;
    private Context context = null;
    private SpHelper spHelper;
    private int selectedIndex = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        spHelper = new SpHelper(context);
        // Any positive stored value counts as on (index 1); zero or negative counts as off (index
        // 0).
        selectedIndex = spHelper.getInt("sp_is_dialog_selector");
        items = new String[]{"关", "开"};
        if (selectedIndex>0){
            selectedIndex=1;
        }else {
            selectedIndex=0;
        }
        //此时边界检查一下
        if (selectedIndex > items.length - 1) {
            selectedIndex = items.length - 1;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        String[] finalItems = items;
        return new AlertDialog.Builder(context)
                .setIcon(R.mipmap.ic_spot)
                .setTitle("设备震动灵敏度")
                .setSingleChoiceItems(finalItems, selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedIndex = which;
                        // The choice is only held in the field here; it reaches storage when
                        // onDestroy runs.
                        Toast.makeText(context, items[which], Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        spHelper.putInt("sp_is_dialog_selector", selectedIndex);
    }
}
