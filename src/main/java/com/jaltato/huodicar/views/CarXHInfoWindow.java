/*
 * Shows a popup list of car types built from the application's shop list, and stores the type the
 * user picks in the shared session and the database. The constructor inflates the layout, fills
 * carInfos from app.shopList in initList, and then attaches the click handler. The inner adapter
 * reads carInfos directly, so the list is fixed once the window is built. Picking a row writes the
 * app.session fields, saves the name and a record through the db helper, reports click type 1 to
 * the registered listener and closes the window.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.ShopInfo;

import java.util.ArrayList;

public class CarXHInfoWindow extends PopupWindow implements PopupWindow.OnDismissListener {

    private Context context;

    /**
     * One row: a display name plus an image given either as a URL or as a drawable resource id,
     * where -1 means no resource.
     */
    class CarInfo {
        public String imageUrl = null;
        public int imageRes = -1;
        public String name = "";

        public CarInfo(String name, int iamgeRes, String imageUrl) {
            this.name = name;
            this.imageRes = iamgeRes;
            this.imageUrl = imageUrl;
        }

        public CarInfo() {
        }
    }

    /**
     * Filled only in initList during construction; list view positions index straight into it.
     */
    private ArrayList<CarInfo> carInfos = new ArrayList<>();

    private final View contentView;
    private PopWindowClikeLisenner listener;
    private PhoneApplication app;

    private ListView listView;
    private CarInfoAdapter adapter = new CarInfoAdapter();

    /**
     * Shared by every row's image load, so each loaded picture gets 10-pixel rounded corners.
     */
    com.bumptech.glide.request.RequestOptions glideOptions;

    {
        glideOptions = new com.bumptech.glide.request.RequestOptions()
                .transform(new RoundedCorners(10));
    }

    public CarXHInfoWindow(Context context, int width, int height) {
        super(width, height);
        this.context = context;
        app = (PhoneApplication) context.getApplicationContext();
        contentView = LayoutInflater.from(context).
                inflate(R.layout.car_popwindow_layout, null);
        // Order matters in this constructor: initList needs contentView already inflated, and
        // bindItemClick needs the listView that initList looks up.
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
                // Without a listener the pick is not saved anywhere, though the window still
                // closes below.
                if (listener != null) {
                    app.session.carImageUrl = carInfos.get(position).imageUrl;
                    app.session.carLogoRes = carInfos.get(position).imageRes;
                    app.session.carTypeName = carInfos.get(position).name;
                    // The session fields are set first because both database calls read the type
                    // name and image URL back from the session.
                    app.getDbHelper().saveCarName(app.session.deviceId, app.session.carTypeName);
                    app.getDbHelper().saveCarRecord(null, null, app.session.carTypeName,
                            -1, app.session.carImageUrl);
                    // 1 is the only click type this window reports.
                    listener.onWindowClike(1);
                }
                // Runs whether or not a listener is set, so any tap closes the popup.
                dismiss();
            }

        });
    }


    private void initList() {
        listView = (ListView) contentView.findViewById(R.id.car_list_view);
        // Shops missing a name or an image are skipped, so every stored row has both. Each row
        // gets imageRes -1 because its image comes from a URL.
        if (app.shopList.size() > 0) {
            for (ShopInfo shopInfo : app.shopList) {
                if (TextUtils.isEmpty(shopInfo.name) == false &&
                        TextUtils.isEmpty(shopInfo.image) == false) {
                    CarInfo carInfo_ = new CarInfo(shopInfo.name, -1, shopInfo.image);
                    carInfos.add(carInfo_);
                }
            }
        }
        listView.setAdapter(adapter);
    }

    public void setListener(PopWindowClikeLisenner listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss() {

    }

    public interface PopWindowClikeLisenner {
        void onWindowClike(int clikeType);
    }

    class CarInfoAdapter extends BaseAdapter {


        public CarInfoAdapter() {

        }


        @Override
        public int getCount() {
            return carInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return carInfos.get(position);
        }

        private class CarInfoViewHolder {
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

            CarInfoViewHolder viewHolder = null;
            View rootView = null;
            if (null == convertView) {
                CarInfoViewHolder viewHolder_ = new CarInfoViewHolder();
                rootView = LayoutInflater.from(context)
                        .inflate(R.layout.list_carinfo_item, parent, false);
                viewHolder_.nameView = (TextView) (rootView.findViewById(R.id.carinfo_name));
                viewHolder_.addressView = (TextView) (rootView.findViewById(R.id.carinfo_adress));
                viewHolder_.imageView = (ImageView) (rootView.findViewById(R.id.carinfo_imag));
                viewHolder_.selectView = (ImageView) (rootView.findViewById(R.id.carinfo_imag_selct));

                viewHolder_.nameView.setTextSize(18);
                rootView.setTag(viewHolder_);
                viewHolder = viewHolder_;
            } else {
                rootView = convertView;
                viewHolder = (CarInfoViewHolder) (rootView.getTag());
            }
            // Visibility is reset on every bind because a recycled row may still have selectView
            // hidden from an earlier item that had no image.
            viewHolder.nameView.setVisibility(View.VISIBLE);
            viewHolder.addressView.setVisibility(View.GONE);
            viewHolder.imageView.setVisibility(View.GONE);
            viewHolder.selectView.setVisibility(View.VISIBLE);

            viewHolder.nameView.setText(carInfos.get(position).name);
            // A non-empty URL takes priority and is loaded by Glide into selectView. Otherwise a
            // resource id other than -1 is used, and if there is neither, the icon is hidden.
            if (!TextUtils.isEmpty(carInfos.get(position).imageUrl)) {
                com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> glideRequest;
                // Glide is bound to the application object, so these loads follow the
                // application's lifecycle rather than the popup's host.
                glideRequest = Glide.with(app)
                        .load(carInfos.get(position).imageUrl).apply(glideOptions)
                        .centerCrop();
                glideRequest.into((viewHolder.selectView));
            } else if (carInfos.get(position).imageRes != -1) {
                viewHolder.selectView.setImageResource(carInfos.get(position).imageRes);
            } else {
                viewHolder.selectView.setVisibility(View.GONE);
            }
            return rootView;
        }
    }

}
