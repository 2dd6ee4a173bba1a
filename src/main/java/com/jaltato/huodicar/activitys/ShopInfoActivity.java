/*
 * Shows one shop's details above a list of nearby points of interest, and hands navigation to an
 * external map app when a list row is tapped. Name, price, address, link and main image come from
 * a ShopInfo parcel in the launching intent, and an HTTP request by its id then fills in the
 * description and the detail photo. The nearby list lives in app.poiItems, which outlives this
 * screen: a POI search runs only when that list is empty, and the search callback replaces it and
 * refreshes the adapter. Row clicks index back into app.poiItems, so the adapter and that field
 * must refer to the same list.
 */
package com.jaltato.huodicar.activitys;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.bean.ShopInfo;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.MapNaviHelper;

import java.util.ArrayList;

public class ShopInfoActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private TextView nameView;
    private TextView moneyView;
    private TextView infoMsgView;
    private TextView addressView;
    private TextView webView;

    private ImageView shopImageView;
    private ImageView detailImageView;

    private ShopRecyclerViewAdapter shopAdapter;
    private Context context;
    /**
     * Callback for the nearby search. A success with a null POI list leaves everything unchanged.
     * The list is stored on app before the adapter update is posted to the UI thread, so the
     * adapter reads app.poiItems on the main thread after the assignment.
     */
    private PoiSearch.OnPoiSearchListener poiSearchListener = new PoiSearch.OnPoiSearchListener() {
        @Override
        public void onPoiSearched(PoiResult poiResult, int i) {
            LogUtils.output("shop", "onPoiSearched:" + i);

            // Only result code 1000 counts as success, and then only with a non-null query; any
            // other code is just logged.
            if (i == 1000) { // rCode
                // 检查返回结果是否不为空
                if (poiResult != null && poiResult.getQuery() != null) {
                    ArrayList<PoiItem> poiItems = poiResult.getPois();
                    if (poiItems != null) {
                        LogUtils.output("shop", "搜索:" + poiItems.size());
                        // 更新列表
                        app.poiItems = poiItems;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shopAdapter.setItems(app.poiItems);
                                shopAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    LogUtils.output("shop", "没有搜索结果");
                }
            } else {
                LogUtils.output("shop", "搜索失败:" + i);
            }
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int i) {
            LogUtils.output("shop", "onPoiItemSearched:" + i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this).init();
        setContentView(R.layout.activity_shop_info);
        context = this;
        initViews();
        // The cached list on app is reused across visits, so results from an earlier visit appear
        // without a new request. It must be non-null here because size() is called on it.
        if (app.poiItems.size() <= 0) {
            searchNearbyShops();
        }
    }

    private void searchNearbyShops() {
        // 取最近一次定位的城市编码
        String cityCode = null;
        // cityCode stays null when there is no last location yet, and the search is still issued.
        if (MapNaviHelper.getInstance(context.getApplicationContext()).getLastLocation() != null) {
            cityCode = MapNaviHelper.getInstance(context.getApplicationContext()).getLastLocation().getCityCode();
        }
        // Searches with a fixed keyword and a radius argument of 50000; results arrive later in
        // poiSearchListener.
        MapNaviHelper.getInstance(context.getApplicationContext()).searchPoiNearby("蓝鲸电车", null, cityCode, null, 50000, poiSearchListener);
    }

    private void initViews() {
        nameView = findViewById(R.id.name);
        moneyView = findViewById(R.id.money);
        infoMsgView = findViewById(R.id.info_msg);
        addressView = findViewById(R.id.shop_adress);
        webView = findViewById(R.id.web_shop);
        shopImageView = findViewById(R.id.image_info);
        detailImageView = findViewById(R.id.image_xiangqing);
        recyclerView = findViewById(R.id.recyclerView_shop);
        // Vertical list whose manager also reports horizontal scrollability; see
        // LongImageLayoutManager.
        recyclerView.setLayoutManager(new ShopInfoActivity.LongImageLayoutManager(this));
        // 添加间距装饰器
        int spacingInDp = 20;
        // Each side of every item gets 20 px, so two neighbouring rows sit 40 px apart: the bottom
        // of one plus the top of the next.
        SpacesItemDecoration itemDecoration = new SpacesItemDecoration(spacingInDp);
        recyclerView.addItemDecoration(itemDecoration);
        shopAdapter = new ShopRecyclerViewAdapter(this);
        // The adapter holds the same list object as app.poiItems, which is what lets the click
        // handler below look rows up by position in app.poiItems.
        shopAdapter.setItems(app.poiItems);
        recyclerView.setAdapter(shopAdapter);

        recyclerView.setNestedScrollingEnabled(false);
        shopAdapter.setOnItemClickListener(new ShopRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Navigation prefers the POI's entrance point over its main coordinate; if both
                // are null, the tap does nothing.
                PoiItem poiItem = app.poiItems.get(position);
                if (poiItem.getEnter() != null) {
                    navigateToShop(poiItem.getTitle(), poiItem.getEnter().getLatitude(), poiItem.getEnter().getLongitude());
                } else if (poiItem.getLatLonPoint() != null) {
                    navigateToShop(poiItem.getTitle(), poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                }
            }
        });


        Intent it = getIntent();
        // The parcel is read from a Bundle stored under "bundle", not from the intent's own
        // extras. With no bundle or no parcel, the header keeps its layout defaults and no detail
        // request is made.
        Bundle bundle = it.getBundleExtra("bundle");
        ShopInfo shopInfoIntent = null;
        if (bundle != null) {
            shopInfoIntent = bundle.getParcelable("shop_info");
        }
        if (shopInfoIntent != null) {
            // A field holding the literal text "null", in any letter case, is treated like an
            // empty value, so the layout default stays.
            if (!TextUtils.isEmpty(shopInfoIntent.name) && !shopInfoIntent.name.equalsIgnoreCase("null")) {
                nameView.setText(shopInfoIntent.name);
            }
            if (!TextUtils.isEmpty(shopInfoIntent.money) && !shopInfoIntent.money.equalsIgnoreCase("null")) {
                // The currency sign goes after the amount, e.g. "25" becomes "25¥".
                moneyView.setText(shopInfoIntent.money + "¥");
            }

            if (!TextUtils.isEmpty(shopInfoIntent.storeAddress) && !shopInfoIntent.storeAddress.equalsIgnoreCase("null")) {
                addressView.setText(shopInfoIntent.storeAddress);
            }
            if (!TextUtils.isEmpty(shopInfoIntent.link) && !shopInfoIntent.link.equalsIgnoreCase("null")) {
                webView.setText(shopInfoIntent.link);
            }
            // The placeholder shows while loading and the warning icon shows on failure.
            // glideOptions is a field initializer, so it is already set when onCreate runs.
            Glide.with(this)
                    .load(shopInfoIntent.image)
                    .placeholder(R.mipmap.loading_b)
                    .apply(glideOptions)
                    .error(R.mipmap.warn_icon)
                    .into(shopImageView);

            // Only successInfo updates the UI; success, successList and fail are empty, so a
            // failed request leaves the description and the detail image unset.
            HttpManager.getInstance(app).getShopInfo(shopInfoIntent.id, new HttpResultListener.HttpShoppingListener() {
                @Override
                public void success(int resultCode) {
                }

                @Override
                public void successInfo(ShopInfo shopInfo) {
                    // View updates go through runOnUiThread, so they run on the main thread
                    // whichever thread delivers the result.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(shopInfo.details) && !shopInfo.details.equalsIgnoreCase("null")) {
                                infoMsgView.setText(shopInfo.details);
                            }
                            // Integer.MIN_VALUE in override is Glide's original-size marker, so
                            // the photo is requested at full size and then center-cropped into the
                            // view.
                            Glide.with(app).load(shopInfo.photoUrl)
                                    .apply(glideOptions)
                                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                                    .centerCrop().into(detailImageView);
                        }
                    });
                }

                @Override
                public void successList(ArrayList<Object> datas) {
                }

                @Override
                public void fail(String msg) {
                }
            });
        }
    }

    /**
     * Tries the AMap route-planning URI first. If no activity handles it, the coordinates are
     * converted and the Baidu map app is targeted by explicit package. If that also throws, a
     * toast reports that no map app is installed. The shop name is concatenated into both URIs as
     * given.
     */
    private void navigateToShop(String strName, double lat, double lng) {
        try {
            // 尝试使用高德地图打开导航
            Uri uri = Uri.parse("amapuri://route/plan/?dlat=" + lat + "&dlon=" + lng + "&dname=" + strName + "&dev=0&t=0");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 确保在新的任务栈中启动Activity
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // 高德地图未安装，尝试使用百度地图打开导航
            try {
                // The arguments go in as (lng, lat) and the result comes back as [lon, lat], so
                // index 1 is latitude and index 0 longitude, matching the lat,lng order of the
                // latlng parameter.
                double[] baiduCoords = gaoDeToBaidu(lng, lat);
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri uri = Uri.parse("baidumap://map/direction?destination=name:" + strName + "|latlng:" + baiduCoords[1] + "," + baiduCoords[0] + "&mode=driving");
                intent.setData(uri);
                intent.setPackage("com.baidu.BaiduMap");
                startActivity(intent);
            } catch (Exception e2) {
                e2.printStackTrace();
                Toast.makeText(ShopInfoActivity.this, "未安装地图", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Applies the common GCJ-02 to BD-09 offset. The point is taken to polar form, the radius is
     * nudged by at most 0.00002 and the angle by at most 0.000003 rad through sine and cosine
     * terms, and the point is converted back. Then 0.0065 is added to longitude and 0.006 to
     * latitude. The nudges are tiny, so lon 114.0 and lat 22.5 come out within about 0.0004 of
     * 114.0065 and 22.506.
     */
    private double[] gaoDeToBaidu(double lon, double lat) {
        LogUtils.output("shop", "--gaoDeToBaidu- gaode lat:" + lat + ",lon:" + lon);
        double x = lon, y = lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000.0 / 180.0);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000.0 / 180.0);
        double bd_lon = z * Math.cos(theta) + 0.0065;
        double bd_lat = z * Math.sin(theta) + 0.006;
        double[] bdpoint = new double[2];
        bdpoint[0] = bd_lon;
        bdpoint[1] = bd_lat;
        LogUtils.output("shop", "--gaoDeToBaidu- lat:" + bdpoint[1] + ",lon:" + bdpoint[0]);
        return bdpoint;
    }

    /**
     * Adapter for the nearby POI rows. It keeps the reference passed to setItems rather than a
     * copy, and it starts with an empty list, so getItemCount works before any items arrive.
     */
    public static class ShopRecyclerViewAdapter extends RecyclerView.Adapter<ShopRecyclerViewAdapter.ViewHolder> {
        private OnItemClickListener itemClickListener;
        private ArrayList<PoiItem> items = new ArrayList<>();
        private Context context;

        public ShopRecyclerViewAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ShopRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_input, parent, false);
            return new ShopRecyclerViewAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ShopRecyclerViewAdapter.ViewHolder holder, int position) {
            try {
                // The whole bind sits in a try; any exception is logged and the row keeps whatever
                // was already set on it.
                PoiItem item = items.get(position);
                holder.nameView.setText(item.getTitle());
                holder.addressView.setText(item.getSnippet());
                // Distances of 1000 or more are shown in kilometres, e.g. 1500 gives "1.5千米".
                // Smaller values are shown as they are, e.g. 850 gives "850.0米", because float
                // concatenation keeps the decimal.
                float diactance = item.getDistance();
                if (diactance >= 1000f) {
                    holder.distanceView.setText((diactance / 1000) + "千米");
                } else {
                    holder.distanceView.setText(diactance + "米");
                }
                // A click forwards the position this row was bound with; with no listener set, it
                // is ignored.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                });
            } catch (Exception ex) {
                LogUtils.i("shop", "onBindViewHolder---erorr--" + ex.getMessage());
            }
        }

        // 设置点击事件监听器
        public void setOnItemClickListener(OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        /**
         * Stores the reference without notifying; the caller must call notifyDataSetChanged
         * afterwards.
         */
        public void setItems(ArrayList<PoiItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the row's views. The image and distance views are forced visible whatever
         * visibility the layout gives them.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private TextView nameView;
            private TextView addressView;
            private TextView distanceView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.shop_image);
                imageView.setVisibility(View.VISIBLE);
                nameView = itemView.findViewById(R.id.shop_name);
                addressView = itemView.findViewById(R.id.shop_adress);
                distanceView = itemView.findViewById(R.id.shop_diactance);
                distanceView.setVisibility(View.VISIBLE);
            }
        }

        // 点击事件接口
        private interface OnItemClickListener {
            void onItemClick(int position);
        }
    }

    /**
     * Adds the same raw pixel spacing on all four sides of every item, with no special case for
     * the first or last row, so the list also has that margin at its edges.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacesItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int totalSpacing = spacing;

            // 设置左右间距
            outRect.left = totalSpacing;
            outRect.right = totalSpacing;

            // 设置上下间距
            outRect.bottom = totalSpacing;
            outRect.top = totalSpacing;
        }
    }

    /**
     * A vertical LinearLayoutManager that also reports horizontal scrollability, so horizontal
     * drags reach scrollHorizontallyBy.
     */
    public class LongImageLayoutManager extends LinearLayoutManager {
        public LongImageLayoutManager(Context context) {
            super(context, RecyclerView.VERTICAL, false);
        }

        @Override
        public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
            // 自定义处理长图的横向滚动逻辑
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            // After the base scroll, each item i gets a horizontal translation of its decorated
            // left edge times i. With a left of 20, item 0 stays put and item 2 moves 40. Views
            // are fetched for every adapter position, not only the visible children.
            for (int i = 0; i < getItemCount(); i++) {
                View view = recycler.getViewForPosition(i);
                // 设置视图的横向偏移
                view.setTranslationX(getDecoratedLeft(view) * i);
            }
            // Returns what the base vertical manager consumed, not the translation applied above.
            return scrolled;
        }

        @Override
        public boolean canScrollHorizontally() {
            // 允许横向滚动
            return true;
        }
    }

    /**
     * Shared Glide options that round corners with a 10 px radius, applied to both the shop image
     * and the detail photo.
     */
    RequestOptions glideOptions = new RequestOptions()
            //glide配置
            .transform(new RoundedCorners(10));
}
