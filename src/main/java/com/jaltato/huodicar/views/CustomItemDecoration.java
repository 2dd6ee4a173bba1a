/*
 * Spaces RecyclerView items with left and right margins, so the first and last items can sit
 * centered in the screen width. For each item it measures the item's inner item_lin layout, works
 * out a side offset from the screen width and writes the margins into the item's layout params.
 * Inner items get a fixed 5 dp gap on each side.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.jaltato.huodicar.R;

public class CustomItemDecoration extends RecyclerView.ItemDecoration {

    private int offset;
    private int spacingDp = 5;

    // 将dp转换为px
    private int dpToPx(int dp) {
        // Uses the system display density and rounds to the nearest pixel: 5 dp at density 2.75 is
        // 13.75 + 0.5 = 14.25, truncated to 14 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return  (int) (dp * density + 0.5f);
    }


    public static int getScreenWidth(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Measuring with two zero (UNSPECIFIED) specs gives item_lin's natural width. An item view
        // without item_lin leaves lin null.
        LinearLayout lin = view.findViewById(R.id.item_lin);
        lin.measure(0,0);
        int width = lin.getMeasuredWidth();
        width = width + dpToPx(5);

        // Example: screen 1080 px, item 300 px, density 3 gives a width of 300 + 15 = 315 and an
        // offset of 540 - 157 = 383, so the first item gets left 383 and right 15.
        offset = (getScreenWidth(view.getContext())) / 2 - width / 2;

        int childPosition = parent.getChildAdapterPosition(view);
        int totalCount = parent.getAdapter().getItemCount();

        int left, right;
        // A one-item list matches only this branch, so its single item gets the offset on its left
        // alone.
        if (childPosition == 0) {
            // 第一个元素的左侧偏移
            if (offset >= dpToPx(spacingDp)) {
                left = offset;
                right = dpToPx(spacingDp);
            } else {
                left = offset;
                right = left;
            }
        } else if (childPosition == totalCount - 1) {
            // 最后一个元素的右侧偏移
            if (offset >= dpToPx(spacingDp)) {
                left = dpToPx(spacingDp);
                right = offset;
            } else {
                left = offset;
                right = offset;
            }
        } else {
            // 其他元素的左右偏移
            left = dpToPx(spacingDp);
            right = dpToPx(spacingDp);
        }

        // The spacing goes into the item's margins, and the base call below leaves outRect empty.
        // Every item gets 10 px top and bottom margins.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        params.setMargins(left, 10, right, 10);
        view.setLayoutParams(params);

        super.getItemOffsets(outRect, view, parent, state);
    }
}
