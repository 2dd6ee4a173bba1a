/*
 * Shows a popup list of DeviceStatus labels and reports which entry was tapped. The constructor
 * inflates the same popup layout the car picker uses, sets a background drawable and attaches the
 * adapter to a list that starts empty. Callers then supply entries through setItems, and the
 * adapter reads the current items field each time it binds. A tap passes the tapped DeviceStatus
 * to the listener's onWindClikeMsg and leaves the window open.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.DeviceStatus;

import java.util.ArrayList;

public class CommonInfoWindow extends PopupWindow implements PopupWindow.OnDismissListener {

    private Context context;

    /**
     * Replaced wholesale by setItems; a new list shows once the adapter is notified there.
     */
    private ArrayList<DeviceStatus> items = new ArrayList<>();

    private final View contentView;


    private CastomPopWindowClikeLisenner listener;

    private ListView listView;
    private CommonInfoAdapter adapter = new CommonInfoAdapter();

    public CommonInfoWindow(Context context, int width, int height) {
        super(width, height);
        this.context = context;
        contentView = LayoutInflater.from(context).
                inflate(R.layout.car_popwindow_layout, null);
        int r = R.drawable.shape_popwindow_bg;
        // Context.getDrawable needs API level 21 or later.
        setBackgroundDrawable(context.getDrawable(r));
        setOutsideTouchable(false);
        setContentView(contentView);
        setFocusable(true);
        initList();
        bindItemClick();

    }

    private void bindItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Nothing here dismisses the popup, so it stays open after a tap unless the caller
                // closes it.
                if (listener != null) {
                    listener.onWindClikeMsg(items.get(position));
                }
            }

        });
    }


    private void initList() {
        listView = (ListView) contentView.findViewById(R.id.car_list_view);
        // Empties the initial list, so no rows appear until setItems supplies entries.
        items.clear();
        // The field initializer runs before the constructor body, so adapter is already set when
        // the constructor reaches this point.
        if (null == adapter) {
            adapter = new CommonInfoAdapter();
        }
        listView.setAdapter(adapter);
    }

    public void setListener(CastomPopWindowClikeLisenner listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss() {

    }


    class CommonInfoAdapter extends BaseAdapter {


        public CommonInfoAdapter() {

        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        private class CommonInfoViewHolder {
            TextView nameView;
            TextView addressView;
            ImageView imageView;
            ImageView selectView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CommonInfoViewHolder viewHolder;
            View rootView ;
            if (null == convertView) {
                viewHolder = new CommonInfoViewHolder();
                rootView = LayoutInflater.from(context).
                        inflate(R.layout.list_carinfo_item, parent, false);
                viewHolder.nameView = (TextView) (rootView.findViewById(R.id.carinfo_name));
                viewHolder.addressView = (TextView) (rootView.findViewById(R.id.carinfo_adress));
                viewHolder.imageView = (ImageView) (rootView.findViewById(R.id.carinfo_imag));
                viewHolder.selectView = (ImageView) (rootView.findViewById(R.id.carinfo_imag_selct));
                rootView.setTag(viewHolder);
            } else {
                rootView = convertView;
                viewHolder = (CommonInfoViewHolder) (rootView.getTag());
            }
            // Text is set only for a non-empty label; otherwise the row keeps the text it already
            // had, either the layout default or a recycled row's.
            if (TextUtils.isEmpty(items.get(position).label) == false) {
                viewHolder.nameView.setText(items.get(position).label);
            }
            // Only the name is shown. The other parts are hidden on every bind: INVISIBLE keeps
            // their space, while GONE also removes the select icon's space.
            viewHolder.addressView.setVisibility(View.INVISIBLE);
            viewHolder.imageView.setVisibility(View.INVISIBLE);
            viewHolder.selectView.setVisibility(View.GONE);
            return rootView;
        }
    }

    public interface CastomPopWindowClikeLisenner {
        void onWindClikeMsg(DeviceStatus status);
        /**
         * Part of the listener contract, but this class only ever calls onWindClikeMsg.
         */
        void onWindowClike(int clikeType,int pos);
    }

    /**
     * Keeps the caller's list object itself, so later changes to it show on the next refresh. The
     * list must not be null, since getCount calls size on it.
     */
    public void setItems(ArrayList<DeviceStatus> items){
        this.items = items;
        if(null!=adapter){
            adapter.notifyDataSetChanged();
        }
    }

}
