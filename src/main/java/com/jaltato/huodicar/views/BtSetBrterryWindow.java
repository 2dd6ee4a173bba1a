/*
 * Popup window with two buttons. Each button opens the same beterry_menu choice list, and the
 * chosen option is recorded in BleCTools.getInstance(context).beterryType. menuType keeps which
 * button opened the menu, and the shared menuItemClickListener combines it with the chosen item to
 * pick the stored value, then passes that value to the registered PopWindowClikeLisenner. Each
 * PopupMenu is built on first use and reused afterwards, anchored to the button that first opened
 * it.
 */
package com.jaltato.huodicar.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.ble.BleCTools;
import com.jaltato.huodicar.utils.ToastUtils;

import java.lang.reflect.Field;

/**
 * 电池类型设置弹窗
 *
 */
public class BtSetBrterryWindow extends PopupWindow implements PopupWindow.OnDismissListener {
    private final View contentView;
    private Context context;
    private TextView firstButton;
    private TextView secondButton;
    private PopupMenu firstMenu;
    private PopupMenu secondMenu;
    private PopWindowClikeLisenner listener;
    /**
     * 0 when the last menu came from the first button and 1 when it came from the second.
     * menuItemClickListener reads it to choose between the values 0–2 and 3–5.
     */
    private int menuType = 0;

    public BtSetBrterryWindow(Context context) {
        // PopupWindow takes this size in pixels, so the window is 300 by 300 px, not dp.
        super(300, 300);
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.beterry_popwindow_layout, null);
        //设置背景
        this.setBackgroundDrawable(context.getDrawable(R.drawable.shape_popwindow_bg));
        this.setOutsideTouchable(false);
        //弹窗内容视图
        this.setContentView(contentView);
        //设置可获得焦点
        this.setFocusable(true);


        // bindButtons must run after contentView is inflated, because it looks the buttons up
        // inside it.
        bindButtons();
        init();
    }

    private void bindButtons() {
        firstButton = contentView.findViewById(R.id.beterry_0);
        secondButton = contentView.findViewById(R.id.beterry_1);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFirstMenu(v);
            }
        });
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecondMenu(v);
            }
        });
    }

    @SuppressLint("RestrictedApi")
    private void showFirstMenu(View v) {
        BleCTools.getInstance(context).isConnected();
        menuType = 0;
        if (firstMenu == null) {
            firstMenu = new PopupMenu(context, v);
            firstMenu.getMenuInflater().inflate(R.menu.beterry_menu, firstMenu.getMenu());
            firstMenu.setOnMenuItemClickListener(menuItemClickListener);
            // Reflection into PopupMenu's internal popup sets a fixed content width of 100. Any
            // exception along the way is printed, and the menu keeps its default width.
            try {
                Field mPopup = firstMenu.getClass().getDeclaredField("mPopup");
                mPopup.setAccessible(true);
                MenuPopupHelper mHelper = (MenuPopupHelper) mPopup.get(firstMenu);
                Class<?> classPopupHelper = Class.forName("android.support.v7.view.menu.StandardMenuPopup");
                Field mContentWidth = classPopupHelper.getDeclaredField("mHasContentWidth");
                mContentWidth.setAccessible(true);
                mContentWidth.setBoolean(mHelper.getPopup(), true);
                Field mWidth = classPopupHelper.getDeclaredField("mContentWidth");
                mWidth.setAccessible(true);
                // popWindow的宽度
                mWidth.setInt(mHelper.getPopup(), 100);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        firstMenu.show();
    }

    private void showSecondMenu(View v) {
        BleCTools.getInstance(context).isConnected();
        menuType = 1;
        if (secondMenu == null) {
            secondMenu = new PopupMenu(context, v);
            secondMenu.getMenuInflater().inflate(R.menu.beterry_menu, secondMenu.getMenu());
            secondMenu.setOnMenuItemClickListener(menuItemClickListener);
        }
        secondMenu.show();
    }

    private PopupMenu.OnMenuItemClickListener menuItemClickListener=new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // beterry_menu_48, _60 and _72 store 0, 1 and 2 when the first button opened the menu,
            // and 3, 4 and 5 when the second did. For example, the second button followed by
            // beterry_menu_60 stores 4.
            switch (item.getItemId()) {
                case R.id.beterry_menu_48:
                    ToastUtils.Companion.showToast(context,"设置成功",Gravity.CENTER);
                    if (menuType == 0) {
                        BleCTools.getInstance(context).beterryType=0;
                    } else if (menuType == 1) {
                        BleCTools.getInstance(context).beterryType=3;
                    }
                    break;
                case R.id.beterry_menu_60:
                    ToastUtils.Companion.showToast(context,"设置成功",Gravity.CENTER);
                    if (menuType == 0) {
                        BleCTools.getInstance(context).beterryType=1;
                    } else if (menuType == 1) {
                        BleCTools.getInstance(context).beterryType=4;
                    }
                    break;
                case R.id.beterry_menu_72:
                    ToastUtils.Companion.showToast(context,"设置成功",Gravity.CENTER);
                    if (menuType == 0) {
                        BleCTools.getInstance(context).beterryType=2;
                    } else if (menuType == 1) {
                        BleCTools.getInstance(context).beterryType=5;
                    }
                    break;
                // Any other item leaves beterryType unchanged, but the listener below still
                // receives its current value.
                default:
                    break;
            }
            if (listener != null) {
                listener.onWindowClike(BleCTools.getInstance(context).beterryType);
            }
            // Returning false reports the click as not consumed by this listener.
            return false;
        }
    };


    @Override
    public void onDismiss() {
    }

    private void init() {
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    public void setWindowClickListener(PopWindowClikeLisenner listener) {
        this.listener = listener;
    }

    /**
     * Receives the beterryType value after each menu choice.
     */
    public interface PopWindowClikeLisenner {
        void onWindowClike(int result);
    }
}
