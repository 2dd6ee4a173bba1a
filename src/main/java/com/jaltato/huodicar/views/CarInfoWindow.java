/*
 * Popup that lists the user's bound vehicles from the user_message table, with a last entry for
 * binding a new one, and switches the active vehicle in app.session when a row is tapped.
 * loadItems builds the items list once in the constructor and hands it to CarInfoAdapter, which
 * draws each row according to its category. Tapping a category 1 row rewrites the session and
 * database records, closes any connection held by app.getBleTools() and notifies the listener with
 * 1. Tapping the category 0 row asks for confirmation through CustomDialog, clears the session
 * binding, notifies with 0 and opens BindingDeviceActivity.
 */
package com.jaltato.huodicar.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.BindingDeviceActivity;
import com.jaltato.huodicar.bean.CarInfo;
import com.jaltato.huodicar.db.DbManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CarInfoWindow
		extends PopupWindow 
		implements PopupWindow.OnDismissListener {
	private final View contentView;
	private Context context;
	private ArrayList<CarInfo> items = new ArrayList<CarInfo>();
	private ListView listView;
	private PopWindowClikeLisenner listener;
	private PhoneApplication app;
	private CustomDialog confirmDialog;
	private CarInfoAdapter adapter = new CarInfoAdapter();
	/**
	 * Plate number of the last row added. loadItems compares each new row only with this value, so
	 * only consecutive repeats are dropped.
	 */
	private String lastBindNumber = null;
	private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			item.getItemId();
			if (listener != null) {
				listener.onWindowClike(app.getBleTools().beterryType);
			}
			return false;
		}
	};
	

	/**
	 * width and height go straight to PopupWindow, so they are in pixels.
	 */
	public CarInfoWindow(Context context, int width, int height) {
		super(width, height);
		this.context = context;
		app = (PhoneApplication) context.getApplicationContext();
		contentView = LayoutInflater.from(context).inflate(R.layout.car_popwindow_layout, null);

		//设置背景
		this.setBackgroundDrawable(context.getDrawable(R.drawable.shape_popwindow_bg));

		this.setOutsideTouchable(false);

		//弹窗内容视图
		this.setContentView(contentView);

		//设置可获得焦点
		this.setFocusable(true);
		
		
		
		// loadItems must run before setListeners, because loadItems is where listView is looked
		// up.
		loadItems();
        setListeners();
	}
	
	private void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(items.get(position).category==0){
					//选择新加
					showAddDialog();
				}else if(items.get(position).category==1){
					//选择了设备,如果和当前device不一样，测需要断开重连;和当前相同则不动
					if(items.get(position).plateNumber.equals(app.session.deviceId)){
						// Tapping the vehicle that is already active does nothing and leaves the
						// popup open.
						return;
					}
					// This update runs while session.deviceId still holds the previous vehicle, so
					// it marks that vehicle with the last argument "0". Moving it below the
					// session assignments would mark the new vehicle instead.
					app.getSpHelper().putInt("sp_location_carbt_bind", 0);
					DbManager.getInstance(context).updateUser(app.session.userName, String.valueOf(app.session.loginId), null, null,
							null,
							null,
							false,0,app.session.deviceId,10000,null,null,null,null,null,"0");
					app.session.deviceId=items.get(position).plateNumber;
					app.session.deviceId=items.get(position).plateNumber;
					app.session.imei=items.get(position).engineNo;
					app.session.iccid=items.get(position).vin;
					app.session.carName=items.get(position).carName;
					app.session.deviceType=items.get(position).grade;
					app.session.deviceVersion=items.get(position).remark;

					//记录上一次的蓝牙key
					if (TextUtils.isEmpty(items.get(position).imageUrl)) {
						// If the chosen vehicle has no stored bt_mac, the current mac is kept in
						// naviAddress before bluetoothMac is overwritten below; otherwise
						// naviAddress is cleared.
						app.session.naviAddress=app.session.bluetoothMac;
					}else{
						app.session.naviAddress=null;
					}
					//选点哪一个，就吧那个key存到当前使用的key
					app.session.bluetoothMac=items.get(position).imageUrl;
					// Only versions longer than five characters are stored. For example, "V1.2" (4
					// characters) or an empty value stores "default".
					if (!TextUtils.isEmpty(app.session.deviceVersion) &&
							app.session.deviceVersion.length()>5) {
						app.getSpHelper().putString("sp_t_version",
								app.session.deviceVersion);
					}else{
						app.getSpHelper().putString("sp_t_version",
								"default");
					}
					// This second update uses the new deviceId and marks the chosen vehicle with
					// "1".
					DbManager.getInstance(context).updateUser(app.session.userName, String.valueOf(app.session.loginId), null, null,
							null,
							null,
							false,0,app.session.deviceId,10000,null,null,null,null,null,"1");
					//断开连接
					if(app.getBleTools().isConnected()){
						// currentAddress already holds the newly selected mac when the connection
						// is closed.
						app.getBleTools().currentAddress=app.session.bluetoothMac;
						app.getBleTools().closeConnection(false);
					}
					app.session.pendingAddress = null;
					if(listener != null){
						listener.onWindowClike(1);
					}
					dismiss();
				}
			}
		});
		
	}





	/**
	 * Rows with an empty bind_device_number are skipped. Each field is copied as follows:
	 * bind_device_number to plateNumber, device_type to grade (via Integer.valueOf, which throws
	 * on non-numeric text), device_iccid to vin, device_imei to engineNo, bt_mac to imageUrl,
	 * device_nike to carName and device_version to remark.
	 */
	private void loadItems() {
		listView =  contentView.findViewById(R.id.car_list_view);
		ArrayList<HashMap<String,String>> messages= DbManager.getInstance(context).
				queryDeviceMessages("user_message","user_name",app.session.userName,"bind_device_number",null);
		items.clear();
		// subUserNames is rebuilt from scratch. It ends up with every non-empty bt_mac, including
		// those of rows dropped as repeats.
		app.session.subUserNames.clear();
		for (int i=0;i<messages.size();i++){
			String bindPlateNumber=messages.get(i).get("bind_device_number");
			if(!TextUtils.isEmpty(bindPlateNumber)){
				CarInfo info=new CarInfo();
				info.plateNumber=bindPlateNumber;
				
				String deviceType=messages.get(i).get("device_type");
				if(!TextUtils.isEmpty(deviceType)){
					info.grade=Integer.valueOf(deviceType);
				}
				info.vin=messages.get(i).get("device_iccid");
				info.engineNo=messages.get(i).get("device_imei");
				info.imageUrl=messages.get(i).get("bt_mac");
				info.carName=messages.get(i).get("device_nike");
				info.remark=messages.get(i).get("device_version");
				//吧所有的key记录在列表
				if(!TextUtils.isEmpty(info.imageUrl)){
					app.session.subUserNames.add(info.imageUrl);
				}

				// Example: the plate numbers A, a, B, A give the rows A, B, A. "a" matches A when
				// case is ignored, but the last A is compared only with B.
				if (lastBindNumber==null || !lastBindNumber.equalsIgnoreCase(info.plateNumber)) {
					items.add(info);
					lastBindNumber = info.plateNumber;
				}
			}
		}
		//添加一个最后的加号，去绑定设备
		CarInfo newCar=new CarInfo();
		// This entry is added last with category 0, which both the adapter and the click handler
		// treat as the add-vehicle row.
		newCar.color="新加";
		newCar.category=0;
		items.add(newCar);
		if (adapter == null) {
			adapter = new CarInfoAdapter();
		}
		listView.setAdapter(adapter);
	}

	/**
	 * The dialog and its listener are created once and reused, while its texts are set again on
	 * every call.
	 */
	private void showAddDialog() {
		//提示是否新加绑定车辆
		if (confirmDialog == null) {
			confirmDialog = new CustomDialog(context);
			confirmDialog.setActionListener(new CustomDialog.OnDialogActionClickListener() {
				@Override
				public void onTextTitleClick() {

				}

				@Override
				public void onConfirmClick() {
					// On confirm, the current mac is saved to naviAddress, needRebind is raised,
					// and the session's connection and identity fields are cleared before the
					// binding screen opens.
					app.getSpHelper().putInt("sp_location_carbt_bind", 0);
					//将之前的key存一下
					app.session.naviAddress=app.session.bluetoothMac;
					app.needRebind=true;
					app.session.connected=false;
					app.session.bluetoothMac=null;
					app.session.imei=null;
					app.session.iccid=null;
					app.session.carName="我的爱车";
					app.session.pendingAddress = null;
					//断开连接
					if(app.getBleTools().isConnected()){
						app.getBleTools().currentAddress=null;
						app.getBleTools().closeConnection(false);
						try {
							// Blocks the calling thread for 300 ms after closing the connection,
							// before the listener is notified.
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(listener != null){
						listener.onWindowClike(0);
					}
					dismiss();
					Intent intent=new Intent(context, BindingDeviceActivity.class);
					context.startActivity(intent);
				}

				@Override
				public void onCancelClick() {

				}
			});
		}
		confirmDialog.setDialogTitle("新加车辆");
		confirmDialog.setContentText("是否新加绑定车辆");
		confirmDialog.setConfirmText("确定");
		confirmDialog.setCancelText("取消");
		try {
			// The isShowing check avoids showing the dialog twice. Any exception from show() is
			// swallowed, which leaves the dialog hidden.
			if (!confirmDialog.isShowing())
				confirmDialog.show();
		} catch (Exception e) {

		}
	}

	@Override
	public void onDismiss() {
	}



	public void setWindowClickListener(PopWindowClikeLisenner listener) {
		this.listener = listener;
	}

	public interface PopWindowClikeLisenner{
		void onWindowClike(int category);
	}

	class CarInfoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is inflated only when there is no recycled convertView. The ViewHolder kept in
		 * the row's tag saves repeated findViewById calls.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = null;
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				rowView = LayoutInflater.from(context).inflate(R.layout.list_carinfo_item, parent, false);
				viewHolder.nameText = rowView.findViewById(R.id.carinfo_name);
				viewHolder.addressText = rowView.findViewById(R.id.carinfo_adress);
				viewHolder.iconImage = rowView.findViewById(R.id.carinfo_imag);
				viewHolder.selectedImage = rowView.findViewById(R.id.carinfo_imag_selct);
				rowView.setTag(viewHolder);
			} else {
				rowView = convertView;
				viewHolder = (ViewHolder) rowView.getTag();
			}

			// Set the text for textView
			//设备车牌号
			String myDeviceNumber= items.get(position).plateNumber;
			String myDeviceAdress = items.get(position).color;
			String myDeviceName=items.get(position).carName;
			if(items.get(position).category==1) {
				//选择的是已有设备
				if (!TextUtils.isEmpty(myDeviceName)) {
					// Vehicle rows without a carName fall back to "我的爱车".
					viewHolder.nameText.setText(myDeviceName);
				} else {
					viewHolder.nameText.setText("我的爱车");
				}
				if (!TextUtils.isEmpty(myDeviceNumber)) {
					viewHolder.addressText.setText(myDeviceNumber);
				}
				viewHolder.nameText.setVisibility(View.VISIBLE);
				viewHolder.addressText.setVisibility(View.VISIBLE);
				viewHolder.iconImage.setVisibility(View.GONE);
				//选中的显示，未选中的隐藏
				if (items.get(position).plateNumber.equals(app.session.deviceId)) {
					viewHolder.selectedImage.setVisibility(View.VISIBLE);
				} else {
					viewHolder.selectedImage.setVisibility(View.GONE);
				}
			}else if(items.get(position).category==0){
				//选中的新加设备
				viewHolder.nameText.setVisibility(View.INVISIBLE);
				// The text views are made INVISIBLE rather than GONE, so they keep their space in
				// the row.
				viewHolder.addressText.setVisibility(View.INVISIBLE);
				viewHolder.iconImage.setVisibility(View.VISIBLE);
				viewHolder.selectedImage.setVisibility(View.GONE);
				TextUtils.isEmpty(myDeviceAdress);
			}

			return rowView;
		}

		private class ViewHolder {

			TextView nameText;
			TextView addressText;
			ImageView iconImage;
			ImageView selectedImage;
		}

	}


}
