/*
 * Runs a map screen with a bottom-sheet destination search that ends by launching NaviActivity.
 * onCreateView inflates the layout once, wires every listener through initViews, and the map
 * view's lifecycle is then forwarded from the fragment's own callbacks. Typing clears the shared
 * tips list and asks MapNaviHelper for input tips; a failed tips request falls back to a keyword
 * POI search whose results are appended to the same list, and TipAdapter renders whatever that
 * list holds. Picking a row sends its point to NaviActivity and, when it has an address, stores it
 * through DbManager, which also supplies the history shown when the box first gains focus. The
 * route radio buttons are saved to SpHelper on pause and restored on resume.
 */
package com.jaltato.huodicar.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.NaviActivity;
import com.jaltato.huodicar.db.DbManager;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.MapNaviHelper;
import com.jaltato.huodicar.utils.SpHelper;
import com.jaltato.huodicar.views.CustomPromissDialog;
import com.jaltato.huodicar.views.ExpandListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：导航
 */
public class NavigationFragment extends Fragment {
    /**
     * Set in onAttach and used for toasts, row inflation, the helper singletons and starting
     * NaviActivity.
     */
    private Context context;
    private TextureMapView mapView;
    private AMap aMap;
    private UiSettings uiSettings;
    private View rootView;
    private RadioButton zuiduanRadioButton, defRadioButton;
    private RadioGroup modeRadioGroup;
    private ImageView arrowImage;
    private EditText searchInput;
    private TextWatcher searchWatcher;
    private TipAdapter adapter;
    private ExpandListView inputList;
    private BottomSheetBehavior<NestedScrollView> bottomSheetBehavior;
    private InputMethodManager inputMethodManager;
    private CustomPromissDialog promissDialog;
    private TextView poiSearchText;
    private SpHelper spHelper;
    /**
     * Backing list for TipAdapter. The focus listener replaces the whole list with DbManager
     * history, while other paths clear and refill it in place; the adapter reads this field on
     * every call, so a replaced list is picked up.
     */
    private ArrayList<Tip> tips = new ArrayList<>();
    private Button naviModeButton;
    /**
     * Static, so the choice is shared by every instance and survives view recreation; the button
     * toggles it between 0 and 1, and any other value hides the button in onCreateView.
     */
    public static int naviMode = 1;//0代表模拟导航  1代表GPS真实导航

    /**
     * Receives input tip results; code 1000 is treated as success.
     */
    private Inputtips.InputtipsListener inputtipsListener = new Inputtips.InputtipsListener() {
        @Override
        public void onGetInputtips(final List<Tip> list, int code) {
            LogUtils.info("navi", "onGetInputtips code = " + code);
            final Activity activity = getActivity();
            // Results that arrive after the fragment is detached are dropped, so runOnUiThread is
            // never called on a null activity.
            if (activity == null) {
                return;
            }
            if (code == 1000) {//表示正确返回
                tips.clear();
                for (Tip tip : list) {
                    // Only entries with both a POI id and a coordinate are kept, so any row
                    // clicked later has a point to pass to NaviActivity.
                    if (tip.getPoiID() != null && tip.getPoint() != null) {
                        tips.add(tip);
                    } else {
                        LogUtils.debug("navi", "tip is null");
                    }
                }
                // The callback may arrive off the main thread, so the adapter refresh is posted to
                // the UI thread; nothing is posted if the fragment is already detached.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            } else {
                // On any other code, the current trimmed text is used for a keyword POI search
                // instead. This runs on the UI thread because it reads the EditText and refreshes
                // the adapter; empty text triggers nothing.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (searchInput != null) {
                            String searchInfo = searchInput.getText().toString().trim();
                            if (!TextUtils.isEmpty(searchInfo)) {
                                String currentCityCode = null;
                                // The city code comes from MapNaviHelper's last fix; with no fix
                                // yet, null is passed on to the search.
                                if(MapNaviHelper.getInstance(context.getApplicationContext()).getLastLocation()!=null){
                                    currentCityCode = MapNaviHelper.getInstance(context.getApplicationContext()).getLastLocation().getCityCode();
                                }
                                //输入提示获取失败，清空列表后重新进行关键字搜索
                                tips.clear();
                                adapter.notifyDataSetChanged();
                                MapNaviHelper.getInstance(context.getApplicationContext()).searchPoi(searchInfo, null, currentCityCode, poiSearchListener);
                            }
                        }
                    }
                });

            }
        }
    };
    /**
     * Handles the fallback keyword search. It appends rather than clearing, relying on the caller
     * having cleared tips just before searching; each PoiItem becomes a Tip with its position, its
     * title as the name and its snippet as the address.
     */
    private PoiSearch.OnPoiSearchListener poiSearchListener = new PoiSearch.OnPoiSearchListener() {
        @Override
        public void onPoiSearched(final PoiResult poiResult, int code) {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (code == 1000) {
                // A success code with a null result or query shows a toast instead of touching the
                // list; any non-1000 code shows a different toast.
                if (poiResult != null && poiResult.getQuery() != null) {
                    List<PoiItem> poiItems = poiResult.getPois();
                    for (PoiItem poi : poiItems) {
                        Tip tip = new Tip();
                        tip.setPostion(poi.getLatLonPoint());
                        tip.setName(poi.getTitle());
                        tip.setAddress(poi.getSnippet());
                        tips.add(tip);
                        LogUtils.debug("navi", "getTitle = " + poi.getTitle() + ",getSnippet = " + poi.getSnippet() + ",getIndoorData = " + poi.getIndoorData() + ",getPoiExtension = " + poi.getPoiExtension() + ",getTypeDes = " + poi.getTypeDes());
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    Toast.makeText(context, "没有搜索结果", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "搜索失败", Toast.LENGTH_SHORT).show();
            }
        }

        // Single-item lookups are not used here.
        @Override
        public void onPoiItemSearched(PoiItem poiItem, int i) {
        }
    };
    /**
     * Only logs geocode and reverse-geocode results; nothing in this fragment reacts to them.
     */
    private GeocodeSearch.OnGeocodeSearchListener geocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
            LogUtils.debug("navi", "---onGeocodeSearched----geocodeResult = " + geocodeResult.toString() + ",code = " + i);
        }

        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
            LogUtils.debug("navi", "---onRegeocodeSearched----regeocodeResult = " + regeocodeResult.toString() + ",code = " + i);
        }
    };

    /**
     * Sets zoom level 17 before turning on the location layer and hiding the map controls.
     */
    private void initMap() {
        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
        enableMyLocation(true);
        configureUiSettings();
    }

    /**
     * On API 29 and later, requests background location with request code 2, but only when fine
     * location is already granted and background location is not; below 29 it does nothing.
     */
    private void requestBackgroundLocation() {
        if (Build.VERSION.SDK_INT >= 29) {
            //判断是否有前台的定位权限
            boolean hasFinePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean hasBackPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (hasFinePermission) {
                // target 29 后台定位权限需要动态申请
                if (!hasBackPermission) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 2);
                }
            }
        }
    }

    /**
     * Hides the zoom buttons, the compass and the scale bar.
     */
    private void configureUiSettings() {
        uiSettings = aMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setScaleControlsEnabled(false);
    }

    /**
     * Builds a custom style from a style id and three files under the amap folder on external
     * storage, then applies it to the map.
     */
    private void applyMapStyle() {
        CustomMapStyleOptions customMapStyleOptions = new CustomMapStyleOptions();
        customMapStyleOptions.setEnable(true)
                .setStyleId("您的styleid")
                .setStyleDataPath("/mnt/sdcard/amap/style.data")
                .setStyleExtraPath("/mnt/sdcard/amap/style_extra.data")
                .setStyleTexturePath("/mnt/sdcard/amap/textures.zip");
        aMap.setCustomMapStyle(customMapStyleOptions);
    }

    /**
     * Looks up the views, attaches the listeners, creates the adapter and finally calls initMap.
     * It needs rootView already inflated and runs before mapView.onCreate in onCreateView.
     */
    private void initViews() {
        mapView = rootView.findViewById(R.id.map);
        aMap = mapView.getMap();
        modeRadioGroup = rootView.findViewById(R.id.navigation_mode);
        zuiduanRadioButton = rootView.findViewById(R.id.zuiduan);
        defRadioButton = rootView.findViewById(R.id.def);
        arrowImage = rootView.findViewById(R.id.arrow);
        // Starting collapsed keeps the map visible and makes the focus listener's collapsed check
        // apply on the first tap.
        bottomSheetBehavior = BottomSheetBehavior.from((NestedScrollView) (rootView.findViewById(R.id.bottom_sheet_view)));
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);//初始化的时候设置成STATE_COLLAPSED
        searchInput = rootView.findViewById(R.id.search_input);
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean flag) {
                // Gaining focus while collapsed loads saved history via queryNaviList(null, true),
                // refreshes the list and expands the sheet; if the sheet is already expanded,
                // gaining focus leaves the list alone.
                if (flag) {//获得焦点
                    if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                        requestBackgroundLocation();
                        tips = DbManager.getInstance(context).queryNaviList(null, true);
                        adapter.notifyDataSetChanged();
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                } else { //失去焦点
                    // Losing focus hides the keyboard. The drag callback and the item click both
                    // clear focus, which routes them through this branch.
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });

        poiSearchText = rootView.findViewById(R.id.text_piosearch);
        // Starts hidden; a click repeats the text watcher's tips request for the current text.
        poiSearchText.setVisibility(View.GONE);
        poiSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchInput != null) {
                    String searchInfo = searchInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(searchInfo)) {
                        String currentCityCode = null;
                        if(MapNaviHelper.getInstance(context.getApplicationContext()).getLastLocation()!=null){
                            currentCityCode = MapNaviHelper.getInstance(context.getApplicationContext()).getLastLocation().getCityCode();
                        }
                        //清空列表后重新请求输入提示
                        tips.clear();
                        adapter.notifyDataSetChanged();
                        MapNaviHelper.getInstance(context.getApplicationContext()).requestInputTips( searchInfo, currentCityCode, inputtipsListener);
                    }
                }

            }
        });
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                // Dragging drops focus so the keyboard closes; the arrow icon follows the expanded
                // and collapsed states.
                if (i == BottomSheetBehavior.STATE_DRAGGING) {
                    searchInput.clearFocus();
                }
                if (i == BottomSheetBehavior.STATE_EXPANDED) {
                    arrowImage.setImageResource(R.mipmap.ic_arrow_below);
                }
                if (i == BottomSheetBehavior.STATE_COLLAPSED) {
                    arrowImage.setImageResource(R.mipmap.ic_arrow_up);
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });
        // onCreateView can reuse the same rootView and EditText, so the previous watcher is
        // removed before a new one is added; without this each view recreation would stack another
        // watcher and send duplicate requests per keystroke.
        searchInput.removeTextChangedListener(searchWatcher);
        searchInput.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every edit rereads the whole field. Non-empty trimmed text clears the list and
                // requests tips, so typing "ab" sends one request for "a" and then one for "ab";
                // text that trims to empty, such as only spaces, just clears the list.
                if (searchInput != null) {
                    String newText = searchInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(newText)) {
                        String currentCityCode = null;
                        if(MapNaviHelper.getInstance(context.getApplicationContext()).getLastLocation()!=null){
                            currentCityCode = MapNaviHelper.getInstance(context.getApplicationContext()).getLastLocation().getCityCode();
                        }
                        //清空列表后重新请求输入提示
                        tips.clear();
                        adapter.notifyDataSetChanged();
                        MapNaviHelper.getInstance(context.getApplicationContext()).requestInputTips( newText, currentCityCode, inputtipsListener);
                    } else {
                        tips.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        inputList = rootView.findViewById(R.id.input_list);
        inputList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tip is taken before the list is cleared, because clearing makes position i
                // invalid.
                final Tip tip = tips.get(i);
                tips.clear();
                adapter.notifyDataSetChanged();
                searchInput.setText("");
                // Collapsing the sheet and clearing focus resets the panel and hides the keyboard
                // through the focus listener.
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                searchInput.clearFocus();
                Bundle bundle = new Bundle();
                bundle.putParcelable("tip", tip);
                // NaviActivity receives "lat" and "longt" as doubles, plus a Bundle under "bund"
                // holding the Tip as "tip".
                Intent intent = new Intent(context, NaviActivity.class);
                intent.putExtra("lat", tip.getPoint().getLatitude());
                intent.putExtra("longt", tip.getPoint().getLongitude());
                intent.putExtra("bund", bundle);
                PendingIntent pending;
                // API 31 and later require an explicit mutability flag, so FLAG_IMMUTABLE is added
                // there. Both branches use request code 0, and send() starts the activity at once;
                // a CanceledException is only printed.
                if (android.os.Build.VERSION.SDK_INT >= 31) {
                    pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }
                try {
                    pending.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                // Only tips with a non-empty address are stored in the history that the focus
                // listener shows.
                if (!TextUtils.isEmpty(tip.getAddress())) {
                    DbManager.getInstance(context).saveNaviMessage(tip);
                }
            }
        });
        adapter = new TipAdapter();
        inputList.setAdapter(adapter);
        initMap();
    }

    /**
     * Applies a location style of type LOCATION_TYPE_LOCATE with a 5000 ms interval and shows the
     * my-location button; the flag only switches the location layer on or off.
     */
    private void enableMyLocation(boolean enable) {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        myLocationStyle.interval(5000);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(enable);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // Fetched once here; the focus listener still checks it for null before hiding the
        // keyboard.
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        spHelper = new SpHelper(context);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ImmersionBar.with(this).statusBarColor(R.color.colorWhite).autoDarkModeEnable(true).fitsSystemWindows(true).statusBarDarkFont(true).init();
        // The inflated view is kept in a field and reused when the view is recreated, so initViews
        // runs again against the same widgets.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_navigation, container, false);
        }
        naviModeButton = rootView.findViewById(R.id.navi_mode);
        // Toggles between 0 and 1 and updates the label to match; for any other value a click
        // changes nothing.
        naviModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (naviMode == 0) {
                    naviMode = 1;
                    naviModeButton.setText("GPS导航");
                } else if (naviMode == 1) {
                    naviMode = 0;
                    naviModeButton.setText("模拟导航");
                }
            }
        });
        //初始化导航页面模式
        if (naviMode == 0) {
            naviModeButton.setText("模拟导航");
        } else if (naviMode == 1) {
            naviModeButton.setText("GPS导航");
        } else {
            naviModeButton.setVisibility(View.GONE);
        }
        initViews();
        if (mapView != null) {
            // Forwarded after initViews; onResume, onPause and onDestroy forward the matching map
            // lifecycle calls.
            mapView.onCreate(savedInstanceState);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        ImmersionBar.with(this);
        // Releases the status bar setup made with ImmersionBar in onCreateView.
        ImmersionBar.destroy(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // The default route is stored as -1 and the shortest as 1; if neither is checked nothing
        // is written and the previous value stays.
        if (defRadioButton.isChecked()) {
            spHelper.putInt("sp_navigation_mode", -1);
        } else if (zuiduanRadioButton.isChecked()) {
            spHelper.putInt("sp_navigation_mode", 1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // If MapNaviHelper reports that navigation is running, coming back to this screen reopens
        // NaviActivity with "isRoute" set to false.
        if (MapNaviHelper.getInstance(context).running) {
            Intent intent = new Intent(context, NaviActivity.class);
            intent.putExtra("isRoute", false);
            context.startActivity(intent);
        }
        // Only -1 and 1 check a radio button; any other stored value leaves the group as it is.
        int mode = spHelper.getInt("sp_navigation_mode");
        if (mode == -1) {
            defRadioButton.setChecked(true);
        } else if (mode == 1) {
            zuiduanRadioButton.setChecked(true);
        }
    }


    /**
     * Reads the fragment's tips field directly on each call, so it always shows the current list;
     * the item id is just the position.
     */
    class TipAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tips.size();
        }

        @Override
        public Object getItem(int i) {
            return tips.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Row views are recycled, with a ViewHolder kept in the view's tag so the two TextView
            // lookups happen only once per inflated row.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.list_item_input, viewGroup, false);
                viewHolder.nameText = view.findViewById(R.id.shop_name);
                viewHolder.addressText = view.findViewById(R.id.shop_adress);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.nameText.setText(tips.get(i).getName());
            viewHolder.addressText.setText(tips.get(i).getAddress());
            return view;
        }

        private class ViewHolder {
            TextView nameText;
            TextView addressText;
        }

    }


}
