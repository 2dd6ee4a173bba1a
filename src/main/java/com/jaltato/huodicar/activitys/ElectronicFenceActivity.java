/*
 * Lists the current terminal's circular electronic fences and lets the user add, edit, delete or
 * enable and disable them. loadFences gets parallel arrays of fence ids, link ids and create
 * times, then the activity walks them one fence at a time: getFenceDetails calls back into
 * success, which starts an asynchronous reverse geocode, and onRegeocodeSearched stores the
 * address, appends the fence to allFences and requests the next index until every id is done,
 * after which showFences filters and displays them. geocodeIndex, geocodedCount, temp and the
 * three arrays are shared chain state, so a reload must reset them all first, as onActivityResult
 * does.
 */
package com.jaltato.huodicar.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.adapter.FenceListAdapter;
import com.jaltato.huodicar.bean.CarPosition;
import com.jaltato.huodicar.bean.Coordinate;
import com.jaltato.huodicar.bean.DeviceGroup;
import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.bean.FenceConfig;
import com.jaltato.huodicar.bean.TerminalInfo;
import com.jaltato.huodicar.http.HttpManager;
import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.log.LogUtils;
import com.jaltato.huodicar.utils.DensityUtils;
import com.jaltato.huodicar.views.UILoader;

import java.util.ArrayList;
import java.util.List;

public class ElectronicFenceActivity extends BaseActivity implements HttpResultListener.HttpgetFenceDetailsListener, GeocodeSearch.OnGeocodeSearchListener {
    private static final String TAG = "ElectronicFenceActivity";
    private Button createFenceButton;
    private FrameLayout contentContainer;
    private UILoader loader;
    /**
     * Request code for creating a fence; onActivityResult reloads the list only when this request
     * returns result code 3.
     */
    public final int addFenceRequestCode = 1;
    /**
     * Request code for editing a fence; a reload follows only when this request returns result
     * code 4.
     */
    public final int modifyFenceRequestCode = 2;
    private RecyclerView fenceListView;
    private FenceListAdapter fenceAdapter;
    /**
     * Nothing in this class changes these, so each load sends page index 0 and page size 10.
     */
    private int pageIndex = 0;
    private int pageSize = 10;
    private HttpManager httpManager;
    /**
     * Parallel arrays from queryFenceOwner: entry i of each describes the same fence, and the
     * three are passed together to getFenceDetails.
     */
    private int[] fenceIds;
    private int[] linkIds;
    private String[] createTimes;
    private ArrayList<CarPosition> allFences = new ArrayList<>();
    /**
     * Fence whose details have arrived and whose reverse geocode is still pending; one field is
     * enough because the next details request is sent only after the geocode callback has consumed
     * it.
     */
    private CarPosition temp;
    private GeocodeSearch geocodeSearch;
    /**
     * geocodeIndex is the index of the next details request and is bumped when details arrive;
     * geocodedCount counts fences finished with an address and ends the chain when it reaches
     * fenceIds.length.
     */
    private int geocodeIndex = 0;
    private int geocodedCount = 0;
    /**
     * Holds only the circular fences, in the order they finished; adapter positions index into
     * this list, not into allFences.
     */
    private List<CarPosition> visibleFences = new ArrayList<>();

    private View createFenceListView(ViewGroup parent) {
        View fenceListLayout = LayoutInflater.from(this).inflate(R.layout.fence_list_layout, parent, false);
        fenceListView = (RecyclerView) fenceListLayout.findViewById(R.id.fence_list);
        fenceListView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Compares with the first child currently attached to the RecyclerView, giving it
                // a 10 dp top gap while every other row gets 5 dp on all sides.
                if (view == parent.getChildAt(0)) {
                    outRect.top = DensityUtils.dp2px(view.getContext(), 10.0);
                    outRect.bottom = DensityUtils.dp2px(view.getContext(), 5.0);
                    outRect.left = DensityUtils.dp2px(view.getContext(), 5.0);
                    outRect.right = DensityUtils.dp2px(view.getContext(), 5.0);
                } else {
                    outRect.top = DensityUtils.dp2px(view.getContext(), 5.0);
                    outRect.bottom = DensityUtils.dp2px(view.getContext(), 5.0);
                    outRect.left = DensityUtils.dp2px(view.getContext(), 5.0);
                    outRect.right = DensityUtils.dp2px(view.getContext(), 5.0);
                }
            }
        });
        fenceListView.setLayoutManager(new LinearLayoutManager(this));
        fenceAdapter = new FenceListAdapter();
        fenceAdapter.setOnItemClickListener(new FenceListAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                Intent intent = new Intent(ElectronicFenceActivity.this, AddFenceActivity.class);
                // The extras below are read back from CarPosition getters that carry fence data,
                // as the labels show: level is the fence id, mileage the radius and remark the
                // geocoded address.
                final CarPosition car = visibleFences.get(position);
                intent.putExtra("action", "modify");
                //围栏ID
                intent.putExtra("id", car.getLevel());
                //纬度
                intent.putExtra("lat", car.getLocation().getLatitude());
                //经度
                intent.putExtra("lng", car.getLocation().getLongitude());
                //围栏名称
                intent.putExtra("fenceName", car.getCarId());
                //报警类型
                intent.putExtra("alarmTyp", car.getCarName());
                //围栏半径
                intent.putExtra("radius", car.getMileage());
                //围栏地址
                intent.putExtra("address", car.getRemark());
                //围栏是否生效
                intent.putExtra("isValid", car.isSelected());
                // A result code of 4 from this request makes onActivityResult reload the whole
                // list.
                startActivityForResult(intent, ElectronicFenceActivity.this.modifyFenceRequestCode);
            }
        });
        
        fenceAdapter.setOnItemLongClickListener(new FenceListAdapter.OnItemLongClickListener() {
            @Override
            public void onLongClick(final int position) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ElectronicFenceActivity.this);
                dialogBuilder.setTitle("删除提示");
                dialogBuilder.setMessage("确定要删除该围栏吗？");
                dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fence is looked up only after confirmation; position is the row that
                        // was long-pressed when the dialog opened.
                        final CarPosition carPosition = visibleFences.get(position);
                        // The fence is deleted by its direction value, which sits in the same
                        // argument position as linkIds in the getFenceDetails calls.
                        httpManager.deleteFence(carPosition.getDirection(), new HttpResultListener.HttpDeleteFenceListener() {
                            @Override
                            public void fail(String errorMsg) {
                                Toast.makeText(ElectronicFenceActivity.this, "删除围栏失败", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void success() {
                                Toast.makeText(ElectronicFenceActivity.this, "删除围栏成功", Toast.LENGTH_SHORT).show();
                                if (fenceAdapter!=null) {
                                    // Removes the fence from visibleFences only; allFences keeps
                                    // the entry until it is cleared before the next reload.
                                    visibleFences.remove(position);
                                    fenceAdapter.replaceItemsWithRemoval(visibleFences, position);
                                    // Once the last row is gone, the loader switches to its
                                    // empty-data view.
                                    if (visibleFences.size()==0) {
                                        loader.setStatus(UILoader.UIStatus.EMPTY_DATA, ElectronicFenceActivity.this);
                                    }
                                }
                            }
                        });
                        
                    }
                });
                dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });
        fenceListView.setAdapter(fenceAdapter);
        fenceAdapter.setFenceValidListener(new FenceListAdapter.OnFenceValidListener() {
            @Override
            public void onCheckedChanged(final boolean isChecked, int position) {
                CarPosition carPosition = visibleFences.get(position);
                // Toggling validity refetches the fence's full details and resends the whole fence
                // through addFence with the new isChecked flag; level, direction and sortKey fill
                // the places that fenceIds, linkIds and createTimes fill in loadFences.
                httpManager.getFenceDetails(carPosition.getLevel(), carPosition.getDirection(), carPosition.getSortKey(), new HttpResultListener.HttpgetFenceDetailsListener() {
                    @Override
                    public void success(CarPosition carFence) {
                        String[] alculation = {};
                        // Builds a circular config: the radius comes from mileage, and the single
                        // centre Coordinate takes longitude before latitude.
                        FenceConfig fenceCfg = new FenceConfig(alculation, carFence.getMileage(), new Coordinate[]{new Coordinate(carFence.getLocation().getLongitude(), carFence.getLocation().getLatitude())});
                        DeviceGroup[] deviceGroup = {new DeviceGroup("设备号", "包含", "", new String[]{})};
                        // The fence is attached to the session's deviceId and carries the toggled
                        // isChecked value.
                        TerminalInfo terminalInfo = new TerminalInfo(carFence.getCarName(), "圆形", carFence.getCarId(), 3,
                                isChecked, carFence.getLevel(), fenceCfg, deviceGroup, new String[]{app.session.deviceId});
                        httpManager.addFence(terminalInfo, new HttpResultListener.HttpAddFenceListener() {
                            @Override
                            public void success() {
                            }

                            @Override
                            public void fail(String errorMsg) {
                                Toast.makeText(ElectronicFenceActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void fail(String errorMsg) {
                        Toast.makeText(ElectronicFenceActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                        // After a failed details fetch the adapter is asked to rebind this row,
                        // because the switch has already been flipped on screen.
                        fenceAdapter.notifyItemChanged(position);
                    }
                });

            }
        });
        return fenceListLayout;
    }

    /**
     * 加载围栏列表
     */
    private void loadFences() {
        // Requires the session terminalId to be set; every caller checks that it is non-empty
        // before calling.
        httpManager.queryFenceOwner(pageIndex, pageSize, Integer.parseInt(app.session.terminalId), new HttpResultListener.HttpSearchFenceListener() {
            @Override
            public void success(int[] fenceIds, int[] linkIds, String[] createTimes) {
                ElectronicFenceActivity.this.linkIds = linkIds;
                ElectronicFenceActivity.this.createTimes = createTimes;
                ElectronicFenceActivity.this.fenceIds = fenceIds;
                // Starts the per-fence chain at geocodeIndex, which is 0 on a fresh load; the
                // activity itself receives the details in success(CarPosition).
                httpManager.getFenceDetails(fenceIds[geocodeIndex], linkIds[geocodeIndex], createTimes[geocodeIndex], ElectronicFenceActivity.this);
            }

            @Override
            public void fail(String errorMsg) {
                if (loader != null) {
                    loader.setStatus(UILoader.UIStatus.NETWORK_ERROR, ElectronicFenceActivity.this);
                }

            }

            @Override
            public void emptyData() {
                if (loader != null) {
                    loader.setStatus(UILoader.UIStatus.EMPTY_DATA, ElectronicFenceActivity.this);
                }
            }
        });
    }

    /**
     * Appends without clearing every fence whose imageUrl equals the circle shape label, so
     * visibleFences must be cleared before a new load. For example, if two of three fences are
     * circles, two rows are shown and the loader switches to SUCCESS.
     */
    private void showFences() {
        for (CarPosition car : this.allFences) {
            if ("圆形".equals(car.getImageUrl())) {
                visibleFences.add(car);
            }
        }
        if (visibleFences.size() == 0) {
            if (loader!=null) {
                loader.setStatus(UILoader.UIStatus.EMPTY_DATA, this);
            }
        } else {
            if (fenceAdapter!=null) {
                fenceAdapter.setItems(visibleFences);
            }
            if (loader!=null) {
                loader.setStatus(UILoader.UIStatus.SUCCESS, this);
            }
        }
    }

    private void initData() {
        createFenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ElectronicFenceActivity.this, AddFenceActivity.class);
                intent.putExtra("action", "addFence");
                startActivityForResult(intent, ElectronicFenceActivity.this.addFenceRequestCode);
            }
        });
        // The loader stays in LOADING until a callback in the load chain sets another status.
        loader.setStatus(UILoader.UIStatus.LOADING, this);
        LogUtils.print("xhd", "terminal = " + app.session.terminalId);
        // There are three cases: a known terminal loads directly, a device id without a terminal
        // first looks up the user's terminals, and neither leaves the empty view.
        if (!TextUtils.isEmpty(app.session.terminalId)) {
            loadFences();
        } else if (!TextUtils.isEmpty(app.session.deviceId)) {
            this.httpManager.searchUserTerminals(Integer.parseInt(app.getLoginId()), 0, new HttpResultListener.HttpSearchDeviceListener() {
                @Override
                public void success(List<DeviceMsg> deviceMsg) {
                    // Loads only if terminalId is non-empty after the lookup; otherwise the loader
                    // stays in LOADING.
                    if (!TextUtils.isEmpty(app.session.terminalId)) {
                        loadFences();
                    }
                }

                @Override
                public void fail(String errorMsg) {
                    // When the lookup fails, the device is bound to the login id and the lookup is
                    // retried once; a failure at either step shows the network error.
                    httpManager.bindDevice(Integer.parseInt(app.getLoginId()), app.session.deviceId, "", new HttpResultListener.HttpBindingDeviceListener() {
                        @Override
                        public void success() {
                            httpManager.searchUserTerminals(Integer.parseInt(app.getLoginId()), 0, new HttpResultListener.HttpSearchDeviceListener() {
                                @Override
                                public void success(List<DeviceMsg> deviceMsg) {
                                    if (!TextUtils.isEmpty(app.session.terminalId)) {
                                        loadFences();
                                    }
                                }

                                @Override
                                public void fail(String errorMsg) {
                                    loader.setStatus(UILoader.UIStatus.NETWORK_ERROR, ElectronicFenceActivity.this);
                                }
                            });
                        }

                        @Override
                        public void fail(String errorMsg) {
                            loader.setStatus(UILoader.UIStatus.NETWORK_ERROR, ElectronicFenceActivity.this);
                        }
                    });
                }
            });
        } else {
            loader.setStatus(UILoader.UIStatus.EMPTY_DATA, this);
        }
    }

    private void initViews() {
        ImageView imageBack = (ImageView) findViewById(R.id.close);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ElectronicFenceActivity.this.finish();
            }
        });

        TextView textTitle = (TextView) findViewById(R.id.title_white_bar);
        textTitle.setText("电子围栏");
        createFenceButton = (Button) findViewById(R.id.create_fence_btn);
        contentContainer = (FrameLayout) findViewById(R.id.content_container);
        // fenceListView and fenceAdapter are assigned only when UILoader calls createContentView.
        loader = new UILoader(this) {
            @Override
            protected View createContentView(ViewGroup parent) {
                return createFenceListView(parent);
            }
        };
        // Clears whatever the layout placed in the container, so the loader is its only child.
        contentContainer.removeAllViews();
        contentContainer.addView(loader);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == addFenceRequestCode) {
            // Resets every piece of chain state before reloading: showFences appends, and
            // geocodeIndex and geocodedCount index into the arrays, so stale values would mix old
            // and new fences.
            if (resultCode == 3) {
                allFences.clear();
                visibleFences.clear();
                geocodedCount = 0;
                geocodeIndex = 0;
                linkIds = null;
                fenceIds = null;
                createTimes = null;
                loader.setStatus(UILoader.UIStatus.LOADING, this);
                if (!TextUtils.isEmpty(app.session.terminalId)) {
                    loadFences();
                }
            } else {
                LogUtils.print("HttpLink", "ADD_FENCE RESULT_NO_OK");
            }
        } else if (requestCode == modifyFenceRequestCode) {
            // Same reset and reload as after a fence is added.
            if (resultCode == 4) {
                allFences.clear();
                visibleFences.clear();
                geocodedCount = 0;
                geocodeIndex = 0;
                linkIds = null;
                fenceIds = null;
                createTimes = null;
                loader.setStatus(UILoader.UIStatus.LOADING, this);
                if (!TextUtils.isEmpty(app.session.terminalId)) {
                    loadFences();
                }
            } else {
                LogUtils.print("HttpLink", "MODIFY_FENCE RESULT_NO_OK");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_electronic_fence);
        ImmersionBar.with(this).init();
        httpManager = HttpManager.getInstance(this);
        try {
            geocodeSearch = new GeocodeSearch(this);
            geocodeSearch.setOnGeocodeSearchListener(this);
        } catch (Exception e) {
        }
        initViews();
        initData();
    }

    @Override
    public void success(CarPosition carPosition) {
        // Bumped before the geocode starts, so onRegeocodeSearched requests the next fence's
        // details.
        geocodeIndex++;
        temp = carPosition;
        LatLonPoint latLonPoint = carPosition.getLocation();
        // Uses a radius of 0 and the GeocodeSearch.GPS coordinate type; the result arrives in
        // onRegeocodeSearched.
        RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 0.0F, GeocodeSearch.GPS);
        //根据经纬度获取地址信息，方法为异步
        geocodeSearch.getFromLocationAsyn(regeocodeQuery);
    }

    @Override
    public void fail(String errorMsg) {
        if (loader != null) {
            loader.setStatus(UILoader.UIStatus.NETWORK_ERROR, this);
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
        
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Only rCode 1000 counts as success; any other code shows a toast asking the user to turn
        // on location and the network error view, and the chain stops there.
        if (rCode == 1000) {
            if (result != null) {
                temp.setRemark(result.getRegeocodeAddress().getFormatAddress());
                allFences.add(temp);
                temp = null;
                geocodedCount++;
                // Example with three ids: after the first address, geocodedCount is 1 and
                // geocodeIndex is 1, so details for index 1 are requested; after the third, both
                // are 3 and showFences runs.
                if (geocodedCount < fenceIds.length) {
                    httpManager.getFenceDetails(fenceIds[geocodeIndex], linkIds[geocodeIndex], createTimes[geocodeIndex], this);
                } else if (geocodedCount == fenceIds.length) {
                    showFences();
                }
            }
        } else {
            if (loader != null) {
                Toast.makeText(this, "请打开手机定位", Toast.LENGTH_SHORT).show();
                loader.setStatus(UILoader.UIStatus.NETWORK_ERROR, this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both checks run on every resume; either failure opens the matching screen and finishes
        // this one.
        if (!app.restoreLoginState()) {
            Toast.makeText(ElectronicFenceActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(ElectronicFenceActivity.this, GuideLoginActivity.class);
            startActivity(intent);
            finish();
        }
        if (!app.session.connected) {
            Toast.makeText(ElectronicFenceActivity.this, "请先绑定设备", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(ElectronicFenceActivity.this, BindingDeviceActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
