/*
 * Shows three groups of shops kept on the application object: nearbyShops in an auto-advancing
 * ViewPager2 carousel, carShops in a horizontal list and peijianShops in a two-column grid. Each
 * adapter is given the same list object the application holds, so loadData never passes shops to
 * the adapters; after a successful request it only tells them to redraw. onAttach must run before
 * onCreateView, because initViews reads the application and HTTP helper it sets. autoScrollHandler
 * carries the carousel timer and the delayed retry of a failed first load. onDestroy clears it
 * before viewPager is set to null.
 */
package com.jaltato.huodicar.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BaseActivity;
import com.jaltato.huodicar.activitys.ShopInfoActivity;
import com.jaltato.huodicar.bean.ShopInfo;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.utils.MapNaviHelper;
import com.jaltato.huodicar.utils.ToastUtils;
import com.jaltato.huodicar.views.LoadingView;

import java.util.ArrayList;

/**
 * The host activity must be a BaseActivity whose application is a PhoneApplication; onAttach casts
 * to both.
 */
public class ShoppingFragment extends Fragment {

    /**
     * Inflated in onCreateView; initViews looks up every child view from it, so it is only valid
     * after inflation.
     */
    private View rootView = null;

    private Context context;
    private PhoneApplication app;
    /**
     * Shared HTTP helper taken from HttpManager.getInstance in onAttach; loadData issues its one
     * request through it.
     */
    private HttpManager shopApi;

    private ViewPager2 viewPager;
    private TabLayout tabIndicator;
    private ViewPagerAdapter viewPagerAdapter;


    /**
     * Index the carousel moved to last; it is recomputed from viewPager.getCurrentItem() on every
     * tick, so a manual swipe is respected.
     */
    private int currentPage = 0;
    /**
     * The message "what" for a carousel tick. Runnables posted to the same handler arrive with
     * what 0, so they never trigger a tick.
     */
    private static final int MSG_AUTO_SCROLL = 1;


    private LoadingView loadingView;
    private LinearLayout carLayout;
    private RecyclerView peijianRecyclerView;
    private RecyclerView carRecyclerView;
    private MyRecyclerViewAdapter carAdapter;
    private PeijianRecyclerViewAdapter peijianAdapter;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Bound to the main looper, so the page change and the adapter updates posted here run on the
     * UI thread. Each tick schedules the next one, giving a loop that only stops when pending
     * messages are removed.
     */
    private Handler autoScrollHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == MSG_AUTO_SCROLL) {
                currentPage = viewPager.getCurrentItem() + 1;
                // Wraps past the last page, e.g. with 3 shops and page 2 showing, 2 + 1 = 3 is not
                // below 3, so it goes back to 0. With an empty list it also lands on 0.
                if (currentPage >= app.nearbyShops.size()) {
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage);
                // 继续发送消息，形成轮播
                autoScrollHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 3000); // 设置轮播间隔为 3 秒
            }
        }
    };

    /**
     * Starts the first tick; later ticks are re-sent by the handler itself. Calling it twice would
     * queue two parallel loops.
     */
    private void scheduleAutoScroll() {
        autoScrollHandler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 3000); // 设置轮播间隔为 3 秒
    }

    private void initViews() {
        loadingView = rootView.findViewById(R.id.load_view);
        loadingView.setVisibility(View.GONE);

        refreshLayout = rootView.findViewById(R.id.refresh);//刷新
        refreshLayout.setColorSchemeColors(Color.BLACK, Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only a real user pull starts a reload, in refresh mode 0.
                if (refreshLayout.isRefreshing()) {
                    loadData(0);
                }
            }
        });

        carLayout = rootView.findViewById(R.id.lin_shop_car);

        // The car section is hidden while the car list is empty; loadData repeats this check after
        // each reply.
        if (app.carShops.size() <= 0) {
            carLayout.setVisibility(View.GONE);
        } else {
            carLayout.setVisibility(View.VISIBLE);
        }

        // Data already held by the application is reused when the view is rebuilt; a request in
        // first-load mode 1 is made only when all three lists are empty, with the loading view
        // shown until a reply.
        if (app.nearbyShops.size() <= 0 && app.peijianShops.size() <= 0
                && app.carShops.size() <= 0) {
            loadingView.setVisibility(View.VISIBLE);
            loadData(1);
        }

        viewPager = rootView.findViewById(R.id.viewPager);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        tabIndicator = rootView.findViewById(R.id.tabIndicator);
        viewPagerAdapter = new ViewPagerAdapter(context);
        viewPagerAdapter.setOnItemClickListener(new ViewPagerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position comes from the adapter, which shows app.nearbyShops itself, so it
                // indexes the same list.
                openShopInfo(app.nearbyShops.get(position));
            }
        });
        viewPagerAdapter.setItems(app.nearbyShops);
        viewPager.setAdapter(viewPagerAdapter);
        // The carousel pages get the same 20 pixel margins as the lists below.
        viewPager.addItemDecoration(new SpacesItemDecoration(20)); // 设置间距为 20像素

        carRecyclerView = rootView.findViewById(R.id.recyclerView_car);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        carRecyclerView.setLayoutManager(layoutManager);
        carAdapter = new MyRecyclerViewAdapter(context);
        carAdapter.setItems(app.carShops);
        carRecyclerView.setAdapter(carAdapter);
        carRecyclerView.addItemDecoration(new SpacesItemDecoration(20)); // 设置间距为 20像素
        carAdapter.setOnItemClickListener(new MyRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openShopInfo(app.carShops.get(position));
            }
        });

        peijianRecyclerView = rootView.findViewById(R.id.recyclerView_peijian);
        // Two columns, so shops fill rows of two, left to right.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        peijianRecyclerView.setLayoutManager(gridLayoutManager);
        peijianAdapter = new PeijianRecyclerViewAdapter(context);
        peijianAdapter.setItems(app.peijianShops);
        peijianRecyclerView.setAdapter(peijianAdapter);
        peijianRecyclerView.addItemDecoration(new SpacesItemDecoration(20));
        peijianAdapter.setOnItemClickListener(new PeijianRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openShopInfo(app.peijianShops.get(position));
            }
        });
        // Lets the grid scroll with its parent instead of scrolling by itself.
        peijianRecyclerView.setNestedScrollingEnabled(false);

    }

    /**
     * The shop is put in a Bundle under "shop_info", and that Bundle under the extra "bundle", so
     * the reader needs both keys. It starts from the attached context, so it needs the fragment to
     * be attached.
     */
    private void openShopInfo(ShopInfo info) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("shop_info", info);
        Intent it = new Intent(context, ShopInfoActivity.class);
        it.putExtra("bundle", bundle);
        context.startActivity(it);
    }

    /**
     * loadMode 1 is the first load from initViews and loadMode 0 is a pull-to-refresh or the
     * retry. The modes differ only when the error text contains "系统内部错误" (system internal error).
     * In that case a first load retries once in mode 0 after 2 seconds and keeps the loading view
     * up, while mode 0 hides it and shows the error.
     */
    private void loadData(int loadMode) {
        shopApi.getShopListByType(1, new HttpResultListener.HttpShoppingListener() {
            @Override
            public void fail(String error) {
                // The spinner is stopped on every failure, whatever the mode.
                refreshLayout.setRefreshing(false);
                if (!TextUtils.isEmpty(error) && error.contains("系统内部错误")) {
                    if (loadMode == 0) {
                        loadingView.setVisibility(View.GONE);
                        ToastUtils.Companion.showToast(context, error, Gravity.CENTER);
                    } else if (loadMode == 1) {
                        // 首次加载时内部错误，延时重试
                        autoScrollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadData(0);
                            }
                        }, 2000);
                    }
                } else {
                    // Any other error, empty or null included, ends loading at once and is shown
                    // in a centred toast.
                    loadingView.setVisibility(View.GONE);
                    ToastUtils.Companion.showToast(context, error, Gravity.CENTER);
                }
            }

            @Override
            public void successList(ArrayList<Object> list) {
                // A list reply only ends the loading state; nothing on screen is updated from this
                // list.
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void successInfo(ShopInfo shopInfo) {

            }

            @Override
            public void success(int code) {
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                // Code 1 means the shared lists hold new shops. The redraw is posted to the
                // main-looper handler so the adapters are notified on the UI thread, and the car
                // section is shown or hidden from the new size.
                if (code == 1) {
                    autoScrollHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            viewPagerAdapter.notifyDataSetChanged();
                            carAdapter.notifyDataSetChanged();
                            peijianAdapter.notifyDataSetChanged();
                            if (app.carShops.size() <= 0) {
                                carLayout.setVisibility(View.GONE);
                            } else {
                                carLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                } else {
                    // Code 0 shows a "no goods" toast and rechecks the car section; any other code
                    // only ends the loading state.
                    if (code == 0) {
                        ToastUtils.Companion.showToast(context, "暂无商品", Gravity.CENTER);
                        if (app.carShops.size() <= 0) {
                            carLayout.setVisibility(View.GONE);
                        } else {
                            carLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

    }

    /**
     * Runs before onCreateView, so context, app and shopApi are set before initViews uses them.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // Throws ClassCastException if the host activity is not a BaseActivity.
        app = (PhoneApplication) ((BaseActivity) context).getApplication();
        shopApi = HttpManager.getInstance(app);
    }

    /**
     * Set-up order matters: the status bar is prepared, the layout inflated, the views wired, and
     * only then the carousel timer started, since each tick reads viewPager.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImmersionBar immersionBar = ImmersionBar.with(this);
        immersionBar.init();
        // Inflates with container's context, so this expects a non-null container.
        rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_shopping, container, false);
        initViews();
        scheduleAutoScroll();

        // A location request starts only when the helper has no last location yet.
        if (MapNaviHelper.getInstance(context.getApplicationContext()).getLastLocation() == null) {
            MapNaviHelper.getInstance(context.getApplicationContext()).startLocation(false);
        }
        return rootView;
    }
    /**
     * Pending messages must be removed before viewPager is set to null, or a queued tick would
     * dereference it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null token removes everything on this handler: carousel ticks, queued adapter
        // redraws and a pending load retry.
        autoScrollHandler.removeCallbacksAndMessages(null);  // Remove any pending messages
        viewPager.setAdapter(null); // Releasing resources associated with RecyclerView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            viewPager.clearViewTranslationCallback();
        }
        viewPager.removeAllViews(); // Removing all views
        viewPager = null;
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Gives every side the same margin, so neighbours sit twice the margin apart: with 20 there
     * are 40 pixels between two items and 20 at each outer edge.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacesItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            outRect.left = spacing; // 左边间距
            outRect.right = spacing; // 右边间距
            outRect.bottom = spacing; // 底部间距
            // 可以根据需要设置顶部间距
            outRect.top = spacing; // 顶部间距
        }
    }

    /**
     * Carousel adapter that binds only the shop image and forwards image taps with their position.
     */
    public static class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder> {

        private Context context;
        private ArrayList<ShopInfo> items = new ArrayList<>();
        private OnItemClickListener clickListener;

        public ViewPagerAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_viewpager_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // While the image loads, loading_b is shown; if loading fails, warn_icon is shown.
            Glide.with(context)
                    .load(items.get(position).image)
                    .placeholder(R.mipmap.loading_b)
                    .error(R.mipmap.warn_icon)
                    .into(holder.imageView);

            // The listener is checked at click time, so it may be set after binding.
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private interface OnItemClickListener {
            void onItemClick(int position);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        /**
         * Keeps the given list itself rather than a copy of it, so changes to app.nearbyShops show
         * up after notifyDataSetChanged.
         */
        public void setItems(ArrayList<ShopInfo> items) {
            this.items = items;
        }

        /**
         * Caches the item's image, name and money views so binding does not look them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            public TextView nameView;
            public TextView moneyView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                nameView = itemView.findViewById(R.id.name);
                moneyView = itemView.findViewById(R.id.money);
            }
        }
    }

    /**
     * Adapter for the horizontal car list; it adds a name and a price label under each image.
     */
    public static class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        private Context context;
        private ArrayList<ShopInfo> items = new ArrayList<>();
        private OnItemClickListener clickListener;

        public MyRecyclerViewAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_viewpager_item2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Glide.with(context)
                    .load(items.get(position).image)
                    .placeholder(R.mipmap.loading_b)
                    .error(R.mipmap.warn_icon)
                    .into(holder.imageView);

            // Both views are hidden first, so a recycled holder does not keep the name or price
            // from an earlier item when this item has none.
            holder.nameView.setVisibility(View.GONE);
            holder.moneyView.setVisibility(View.GONE);
            // A name is shown only when it is non-empty and not the text "null", in any letter
            // case.
            if (!TextUtils.isEmpty(items.get(position).name) && !items.get(position).name.equalsIgnoreCase("null")) {
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(items.get(position).name);
            }
            // The price is shown with a trailing ¥ when it parses to a positive number: "12.5"
            // becomes "12.5¥", while "0" or "-3" stays hidden.
            if (!TextUtils.isEmpty(items.get(position).money) && !items.get(position).money.equalsIgnoreCase("null")) {
                try {
                    float currentMoney = Float.valueOf(items.get(position).money);
                    if (currentMoney > 0) {
                        holder.moneyView.setVisibility(View.VISIBLE);
                        holder.moneyView.setText(items.get(position).money + "¥");
                    }
                } catch (Exception e) {
                    // Text that does not parse as a number, such as "abc", is still shown as
                    // "abc¥".
                    holder.moneyView.setVisibility(View.VISIBLE);
                    holder.moneyView.setText(items.get(position).money + "¥");
                }
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private interface OnItemClickListener {
            void onItemClick(int position);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        public void setItems(ArrayList<ShopInfo> items) {
            this.items = items;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            public TextView nameView;
            public TextView moneyView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                nameView = itemView.findViewById(R.id.name);
                moneyView = itemView.findViewById(R.id.money);
            }
        }
    }

    /**
     * Adapter for the two-column parts grid, with the same binding rules as the car list but its
     * own item layout.
     */
    public static  class PeijianRecyclerViewAdapter extends RecyclerView.Adapter<PeijianRecyclerViewAdapter.ViewHolder> {

        private Context context;
        private ArrayList<ShopInfo> items = new ArrayList<>();
        private OnItemClickListener clickListener;

        public PeijianRecyclerViewAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_viewpager_item3, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Glide.with(context)
                    .load(items.get(position).image)
                    .placeholder(R.mipmap.loading_b)
                    .error(R.mipmap.warn_icon)
                    .into(holder.imageView);

            // Same rules as the car adapter: the literal text "null" counts as no value, and
            // both views are hidden before they are shown again.
            holder.nameView.setVisibility(View.GONE);
            holder.moneyView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(items.get(position).name) && !items.get(position).name.equalsIgnoreCase("null")) {
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(items.get(position).name);
            }
            if (!TextUtils.isEmpty(items.get(position).money) && !items.get(position).money.equalsIgnoreCase("null")) {
                try {
                    // Parsing only decides visibility; the label always shows the original text,
                    // so "12.50" stays "12.50¥".
                    float currentMoney = Float.valueOf(items.get(position).money);
                    if (currentMoney > 0) {
                        holder.moneyView.setVisibility(View.VISIBLE);
                        holder.moneyView.setText(items.get(position).money + "¥");
                    }
                } catch (Exception e) {
                    holder.moneyView.setVisibility(View.VISIBLE);
                    holder.moneyView.setText(items.get(position).money + "¥");
                }
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onItemClick(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private  interface OnItemClickListener {
            void onItemClick(int position);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.clickListener = listener;
        }

        /**
         * Shares the application's peijianShops list rather than copying it, as the other two
         * adapters do with theirs.
         */
        public void setItems(ArrayList<ShopInfo> items) {
            this.items = items;
        }

        public  class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            public TextView nameView;
            public TextView moneyView;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                nameView = itemView.findViewById(R.id.name);
                moneyView = itemView.findViewById(R.id.money);
            }
        }
    }
}
