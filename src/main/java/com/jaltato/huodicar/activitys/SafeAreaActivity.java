/*
 * Shows the session device's fences as a list, loading them one at a time and keeping only
 * polygon-typed ones. initData gates loading on a terminal search. loadFences then fetches
 * parallel id arrays, and each fence passes through getFenceDetails, success and an asynchronous
 * reverse geocode in onRegeocodeSearched, which stores the address in the fence's remark and
 * requests the next fence. The fence, currentIndex and resolvedCount fields carry state across
 * this chain, so only one fence request is in flight at a time. Row taps, long-presses and switch
 * toggles open the edit screen, delete a fence or resend it with a new valid flag, and a matching
 * result from the add or edit screen resets the state and reloads.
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
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.adapter.SafeAreaListAdapter;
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
import com.jaltato.huodicar.utils.MapNaviHelper;
import com.jaltato.huodicar.views.UILoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own geocode and fence-details listener, so the success and fail methods at
 * the bottom serve the list-loading chain; the toggle handler passes its own anonymous listener
 * instead.
 */
public class SafeAreaActivity extends BaseActivity implements
		GeocodeSearch.OnGeocodeSearchListener, HttpResultListener.HttpgetFenceDetailsListener {

	/**
	 * Request codes matched in onActivityResult, where result code 3 for an add and 4 for a modify
	 * trigger a reload.
	 */
	public static final int ADD_REQUEST_CODE = 1;
	public static final int MODIFY_REQUEST_CODE = 2;

	/**
	 * Host frame whose children are replaced by the UILoader in initViews.
	 */
	private FrameLayout listContainer;

	//存放返回的围栏ID的数组
	private int[] fenceIds;
	//存放返回的围栏半径的数组
	private int[] linkIds;
	//存放返回的所有围栏的名字的数组
	private String[] createTimes;

	//所有的围栏
	private List<CarPosition> allFences = new ArrayList<CarPosition>();
	//所有多边形类型的围栏
	private List<CarPosition> polygonFences = new ArrayList<CarPosition>();

	/**
	 * pageIndex is never changed in this class, so loadFences always asks for page 0 with up to 7
	 * entries.
	 */
	private int pageIndex = 0, pageSize = 7;//分页的起始页和每页的数量
	/**
	 * currentIndex is the next slot of the id arrays to fetch and is advanced in success before
	 * geocoding starts; resolvedCount counts fences whose geocode finished and decides when the
	 * chain ends.
	 */
	private int currentIndex = 0, resolvedCount = 0;
	private Button button;

	private GeocodeSearch geocodeSearch;
	/**
	 * Holds the one fence waiting for its reverse geocode: success sets it and onRegeocodeSearched
	 * consumes and clears it, so a second concurrent details request would overwrite it.
	 */
	private CarPosition fence;
	private MapNaviHelper navi;
	private SafeAreaListAdapter adapter;
	private RecyclerView recyclerView;
	private HttpManager httpManager;

	private UILoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_safe_area);
		navi = MapNaviHelper.getInstance(getApplicationContext());
		httpManager = HttpManager.getInstance(this);

		// If the geocoder cannot be created, geocodeSearch stays null and the first fence detail
		// result shows the error state in success().
		try {
			geocodeSearch = new GeocodeSearch(this);
			// 设置获取到数据结果回调函数
			geocodeSearch.setOnGeocodeSearchListener(this);
		} catch (Exception e) {
			LogUtils.info("HttpLink", "GeocodeSearch init failed: " + e.getMessage());
		}
		// initViews must run first because it assigns button and loader, which initData uses at
		// once.
		initViews();
		initData();
	}

	/**
	 * Builds the loader's content view; adapter and recyclerView are assigned only here, which is
	 * why later code guards adapter against null.
	 */
	private View createListView(ViewGroup parent) {
		View view = LayoutInflater.from(this).inflate(R.layout.safe_area_list_layout, parent, false);
		recyclerView = (RecyclerView) view.findViewById(R.id.safe_area_list);
		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
				// The comparison is against the first attached child view, so whichever row is
				// currently first on screen gets the 10dp top gap and every other row gets 5dp.
				if (view == parent.getChildAt(0))
				{
					outRect.top = DensityUtils.dp2px(view.getContext(), 10.0);
					outRect.bottom = DensityUtils.dp2px(view.getContext(), 5.0);
					outRect.left = DensityUtils.dp2px(view.getContext(), 5.0);
					outRect.right = DensityUtils.dp2px(view.getContext(), 5.0);
				}
				else
				{
					outRect.top = DensityUtils.dp2px(view.getContext(), 5.0);
					outRect.bottom = DensityUtils.dp2px(view.getContext(), 5.0);
					outRect.left = DensityUtils.dp2px(view.getContext(), 5.0);
					outRect.right = DensityUtils.dp2px(view.getContext(), 5.0);
				}
			}
		});
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new SafeAreaListAdapter();
		adapter.setOnItemClickListener(new SafeAreaListAdapter.OnItemClickListener() {
			@Override
			public void onClick(int position) {
				Intent intent = new Intent(SafeAreaActivity.this,
						AddSafeAreaActivity.class);
				// Maps CarPosition fields onto the edit screen's extras: level goes as id, carId
				// as fenceName, mileage as radius, the geocoded remark as address and selected as
				// isValid.
				CarPosition fence = (CarPosition) polygonFences.get(position);
				intent.putExtra("action", "modify");
				intent.putExtra("id", fence.getLevel());
				intent.putExtra("lat", fence.getLocation().getLatitude());
				intent.putExtra("lng", fence.getLocation().getLongitude());
				intent.putExtra("fenceName", fence.getCarId());
				intent.putExtra("radius", fence.getMileage());
				intent.putExtra("address", fence.getRemark());
				intent.putExtra("isValid", fence.isSelected());
				startActivityForResult(intent, MODIFY_REQUEST_CODE);
			}
		});
		adapter.setOnItemLongClickListener(new SafeAreaListAdapter.OnItemLongClickListener() {
			@Override
			public void onLongClick(int position) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SafeAreaActivity.this);
				builder.setTitle("删除提示");
				builder.setMessage("确定要删除该安全区域吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//删除安全区域
						CarPosition fence = (CarPosition) polygonFences.get(position);
						// Deletes by the fence's direction value, the same value passed as the
						// second argument of getFenceDetails.
						httpManager.deleteFence(fence.getDirection(), new HttpResultListener.HttpDeleteFenceListener() {
							@Override
							public void fail(String msg) {
								Toast.makeText(SafeAreaActivity.this, "删除安全区域失败",Toast.LENGTH_SHORT).show();
							}

							@Override
							public void success() {
								Toast.makeText(SafeAreaActivity.this, "删除安全区域成功", Toast.LENGTH_SHORT).show();
								//删除对应的围栏列表中的数据
								if (adapter != null) {
									// position was captured when the dialog opened; removing it
									// shifts the later rows, and the adapter is told which row
									// left.
									polygonFences.remove(position);
									adapter.replaceItemsWithRemoval(polygonFences, position);
									// navi is asked to drop the fence only when the fence is
									// marked selected.
									if (fence.isSelected()) {
										navi.removeFence(fence);
									}
									if (polygonFences.size() == 0) {
										loader.setStatus(UILoader.UIStatus.EMPTY_DATA,SafeAreaActivity.this);
									}
								}
							}
						});

					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		recyclerView.setAdapter(adapter);
		adapter.setFenceValidListener(new SafeAreaListAdapter.OnFenceValidListener() {
			@Override
			public void onCheckedChanged(boolean isValid, int position) {
				CarPosition fence = (CarPosition) polygonFences.get(position);
				// Toggling the switch re-fetches the fence and then sends it back through addFence
				// with the new isValid flag. The local list is not updated, and a failure of the
				// details fetch is shown and the switch is reset.
				httpManager.getFenceDetails(fence.getLevel(),fence.getDirection(), fence.getSortKey(), new HttpResultListener.HttpgetFenceDetailsListener() {
					@Override
					public void success(CarPosition fence) {
						// The resent config carries the fetched fence's mileage and a single
						// coordinate built longitude first.
						FenceConfig fenceConfig = new FenceConfig(new String[]{},fence.getMileage(), new Coordinate[]{new Coordinate(fence.getLocation().getLongitude(), fence.getLocation().getLatitude())});
						DeviceGroup[] deviceGroup = new DeviceGroup[]{new DeviceGroup("设备号", "包含", "", new String[]{})};
						// The valid flag comes from the switch, not from the fetched fence, and
						// the fence is bound to the session device id.
						TerminalInfo terminalInfo = new TerminalInfo(fence.getCarName(), "多边形", fence.getCarId(), 3,isValid, fence.getLevel(), fenceConfig, deviceGroup, new String[]{app.session.deviceId});
						httpManager.addFence(terminalInfo, new HttpResultListener.HttpAddFenceListener() {
							@Override
							public void fail(String msg) {
								Toast.makeText(SafeAreaActivity.this,msg,Toast.LENGTH_SHORT).show();
							}
							@Override
							public void success() {
							}
						});
					}

					@Override
					public void fail(String msg) {
						Toast.makeText(SafeAreaActivity.this,msg,Toast.LENGTH_SHORT).show();
						adapter.notifyItemChanged(position);
					}
				});
			}
		});
		return view;
	}

	/**
	 * Shows the loading state first; each later outcome of the chain replaces it with success,
	 * empty or error.
	 */
	private void initData() {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SafeAreaActivity.this,
						AddSafeAreaActivity.class);
				intent.putExtra("action", "addSafeArea");
				startActivityForResult(intent, ADD_REQUEST_CODE);
			}
		});
		loader.setStatus(UILoader.UIStatus.LOADING, this);

		//请求车辆ID
		if (!TextUtils.isEmpty(app.session.deviceId)) {
			// Integer.parseInt throws NumberFormatException if the login id is not numeric.
			httpManager.searchUserTerminals(Integer.parseInt(app.getLoginId()),0, new HttpResultListener.HttpSearchDeviceListener() {
				@Override
				public void success(List<DeviceMsg> devices) {
					// The returned device list is not read; the search only gates the fence load.
					if (!TextUtils.isEmpty(app.session.deviceId))
						loadFences();
				}

				@Override
				public void fail(String msg) {
					loader.setStatus(UILoader.UIStatus.NETWORK_ERROR, SafeAreaActivity.this);
				}
			});
		} else {
			//加载围栏数据
			if (!TextUtils.isEmpty(app.session.deviceId))
				loadFences();
		}
	}

	private void loadFences() {
		httpManager.queryFenceOwner(pageIndex, pageSize, Integer.parseInt(app.session.deviceId), new HttpResultListener.HttpSearchFenceListener() {
			@Override
			public void success(int[] fenceId, int[] links, String[] times) {
				linkIds = links;
				createTimes = times;
				fenceIds = fenceId;
				// Starts the chain at slot currentIndex, which is 0 on a fresh load; the results
				// arrive in this activity's success or fail.
				httpManager.getFenceDetails(fenceIds[currentIndex],linkIds[currentIndex],createTimes[currentIndex],SafeAreaActivity.this);
			}

			@Override
			public void emptyData() {
				if (loader != null)
					loader.setStatus(UILoader.UIStatus.EMPTY_DATA,SafeAreaActivity.this);
			}

			@Override
			public void fail(String msg) {
				if (loader != null)
					loader.setStatus(UILoader.UIStatus.NETWORK_ERROR,SafeAreaActivity.this);
			}
		});
	}

	/**
	 * Runs once every fence is geocoded. allFences keeps all of them, and only those whose
	 * imageUrl equals 多边形 reach the adapter and navi.
	 */
	private void filterPolygonFences() {
		for (CarPosition fence:allFences) {
			if ("多边形".equals(fence.getImageUrl())) {
				polygonFences.add(fence);
			}
		}
		if (polygonFences.size() == 0) {
			if (loader != null)
				loader.setStatus(UILoader.UIStatus.EMPTY_DATA,SafeAreaActivity.this);
		} else {
			if (adapter != null) {
				adapter.setItems(polygonFences);
				// navi receives the same list instance the adapter shows, so later removals from
				// polygonFences affect both holders.
				navi.setFences(polygonFences);
			}
			if (loader != null)
				loader.setStatus(UILoader.UIStatus.SUCCESS,SafeAreaActivity.this);
		}
	}

	private void initViews() {
		ImageView mClose = (ImageView) findViewById(R.id.close);
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title= (TextView) findViewById(R.id.title_white_bar);
		title.setText("安全区域");
		View title2= findViewById(R.id.layout_safe_area_address);
		title2.setBackgroundColor(0xffffffff);
		button = (Button) findViewById(R.id.create_safe_area_btn);

		listContainer = (FrameLayout) findViewById(R.id.safe_area_list);

		// The loader creates the list view on demand through createContentView and switches
		// between it and the loading, empty and error states.
		loader = new UILoader(this) {
			@Override
			protected View createContentView(ViewGroup container) {
				return createListView(container);
			}
		};

		// Clears whatever the layout placed in the frame so that only the loader is shown.
		listContainer.removeAllViews();
		listContainer.addView(loader);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			@Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ADD_REQUEST_CODE:
			switch (resultCode) {
			case 3:
				//添加后重新加载数据
				allFences.clear();
				// The reset is required because the chain appends to both lists and indexes by
				// currentIndex; without it a reload would duplicate rows and begin at a stale
				// slot.
				polygonFences.clear();
				resolvedCount = 0;
				currentIndex = 0;
				linkIds = null;
				fenceIds = null;
				createTimes = null;
				loader.setStatus(UILoader.UIStatus.LOADING,this);

				//加载围栏数据
				if (!TextUtils.isEmpty(app.session.deviceId))
					loadFences();
				break;
				
			default:
				// Any other result from the add screen only logs and leaves the list as is.
				LogUtils.info("HttpLink", "ADD_SAFE_AREA RESULT_NO_OK");
				break;
			}
			break;
		case MODIFY_REQUEST_CODE:
			switch (resultCode) {
			case 4:
				//更新后重新加载数据
				allFences.clear();
				polygonFences.clear();
				// Same reset as after an add, so the edited fence is fetched and geocoded again
				// from the first slot.
				resolvedCount = 0;
				currentIndex = 0;
				linkIds = null;
				fenceIds = null;
				createTimes = null;
				loader.setStatus(UILoader.UIStatus.LOADING,this);

				//加载围栏数据
				if (!TextUtils.isEmpty(app.session.deviceId))
					loadFences();
				break;
			default:
				LogUtils.info("HttpLink", "MODIFY_SAFE_AREA RESULT_NO_OK");
				break;
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// 1000 is the AMap search success code; with a null result nothing further is requested.
		if (rCode == 1000) {
			if (result != null) {
				fence.setRemark(result.getRegeocodeAddress().getFormatAddress());
				allFences.add(fence);
				fence = null;

				// Example with three fence ids: the first address gives resolvedCount 1 and
				// currentIndex 1, so slot 1 is fetched; after the third, resolvedCount equals 3
				// and the list is filtered.
				resolvedCount++;

				if (resolvedCount < fenceIds.length) {
					httpManager.getFenceDetails(fenceIds[currentIndex], linkIds[currentIndex], createTimes[currentIndex], this);
				} else if (resolvedCount == fenceIds.length) {
					//加载请求完毕
					filterPolygonFences();
				}
			}
		} else {
			if (loader != null) {
				// Any geocode failure ends the chain with the error state; fences already
				// collected are not shown.
				Toast.makeText(SafeAreaActivity.this,"请打开手机定位", Toast.LENGTH_SHORT).show();
				loader.setStatus(UILoader.UIStatus.NETWORK_ERROR, this);
			}
		}
	}

	/**
	 * Forward geocoding is never requested, so this interface callback does nothing.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
		
	}

	@Override
	public void success(CarPosition fence) {
		// Without a geocoder the address step cannot run, so the load stops with the error state.
		if (geocodeSearch == null) {
			if (loader != null)
				loader.setStatus(UILoader.UIStatus.NETWORK_ERROR, this);
			return;
		}
		// Advanced before the async geocode so that onRegeocodeSearched requests the following
		// slot.
		currentIndex++;

		this.fence = fence;
		LatLonPoint p = fence.getLocation();
		// 异步根据经纬度获取地址
		RegeocodeQuery query = new RegeocodeQuery(p, 0,
				GeocodeSearch.GPS);
		// The point is treated as GPS coordinates, and the answer arrives in onRegeocodeSearched.
		geocodeSearch.getFromLocationAsyn(query);
	}

	@Override
	public void fail(String msg) {
		// A failed details fetch stops the chain; no further slots are requested.
		if (loader != null)
			loader.setStatus(UILoader.UIStatus.NETWORK_ERROR, this);
	}
}
