/*
 * Bottom-anchored option picker. showSettings fills a shared SettingItem list for one setting
 * category, either from arrays the caller passes or from current values held on PhoneApplication,
 * and then shows the dialog. SettingAdapter draws that same list and marks the item whose selected
 * is 1 with a visible icon and a highlight colour. Whichever of showSettings or onCreate runs
 * first creates the list and adapter lazily. onCreate runs on the first show and installs the row
 * tap handler, which makes the tapped row the only selection, reports its main ID, sub ID and
 * label to the listener, and dismisses.
 */
package com.jaltato.huodicar.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.utils.DisplayUtils;

import java.util.ArrayList;

public class CustomSetingDialog extends Dialog {
	public static final String ON_LABEL = "\u5f00\u542f";
	public static final String OFF_LABEL = "\u5173\u95ed";
	/**
	 * Category the listed options belong to. When settings is null, showSettings has a built-in
	 * option set for six of these eight constants; CAR_TCS and CAR_CASTOM_COOM leave the list
	 * empty.
	 */
	enum ItemMain_ID {
		GANYING_JULI,ZHENGD_DONG,CAR_STARVOICE,CAR_FIND,CAR_LABAYINXIAO,CAR_START_SPEECHMODE,CAR_TCS,
		CAR_CASTOM_COOM,;
	}
	
	/**
	 * Identifies an option within its category; the built-in lists use ItemSub_ID_1 to
	 * ItemSub_ID_3 in display order.
	 */
	enum ItemSub_ID {ItemSub_ID_1,ItemSub_ID_2,ItemSub_ID_3,ItemSub_ID_4,ItemSub_ID_5,ItemSub_ID_ON}

	public  interface  SettingDialogActionClickListener{    
		/** 回调所选项的主ID、子ID和名称 **/
		public void SettingDialogClickListenner(ItemMain_ID mainID ,ItemSub_ID subId ,String name);
	}
	/**
	 * Stays null until setActionClickListener is called; without it a tap still updates the
	 * selection and dismisses the dialog, but nobody is told.
	 */
	private SettingDialogActionClickListener  listener = null;
	
	private ListView	listView;
	private TextView    cancelView;
	private Context		context;
	/**
	 * Sizes in dp, read only by applyWindowSize.
	 */
	private float      dialogHeight = 210;
	private float      dialogWidth = 250;
	/**
	 * The same ArrayList instance is handed to SettingAdapter, so clearing or adding here and then
	 * calling notifyDataSetChanged refreshes the rows.
	 */
	private ArrayList<SettingItem> items;
    private SettingAdapter adapter;
	private PhoneApplication app;

	public CustomSetingDialog(Context context) {
		super(context, R.style.MySettingDialog);
		// The cast requires the application context to be a PhoneApplication; any other type
		// throws ClassCastException.
		app = (PhoneApplication) context.getApplicationContext();
		this.context = context;
		initViews();
	}
	
	private void initViews(){
		// The content view must be set before the findViewById calls. Because this runs in the
		// constructor, showSettings can use listView before the dialog is first shown.
		this.setContentView(R.layout.dialog_setting);
		this.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        // With bottom gravity, y lifts the window 20 pixels above the bottom edge.
        wl.y = 20;
        getWindow().setAttributes(wl);
		this.listView = (ListView) findViewById(R.id.dialog_listView);
		this.cancelView = (TextView) findViewById(R.id.dialog_text_quxiao);
		this.cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
	
    /**
     * Nothing in this class calls this method, so the window keeps its style or layout size unless
     * a caller applies the 250 by 210 dp values converted by DisplayUtils.dip2px.
     */
    public void applyWindowSize() {
            Window window = this.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = DisplayUtils.dip2px(this.getContext(), dialogWidth);
            lp.height = DisplayUtils.dip2px(this.getContext(), dialogHeight);
            window.setAttributes(lp);
   }	
    
    public void setActionClickListener(SettingDialogActionClickListener partaListener){
        listener = partaListener;
    }
    
    /**
     * Resets every item so that, after the tapped one is marked, exactly one row is selected.
     */
    private void clearSelection(){
        for (int index = 0; index < this.items.size(); index++) {
        	this.items.get(index).selected = 0;
        }
    }
    
    /**
     * Reuses the list and adapter when showSettings has already created them, so rows added before
     * the first show survive onCreate.
     */
    private void setupAdapter() {
        if (this.items == null) {
        	this.items = new ArrayList<CustomSetingDialog.SettingItem>();
        }
        if (this.adapter == null) {
        	this.adapter = new SettingAdapter(this.context, this.items);
        }
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// items is the list the adapter reads, so position indexes the tapped row
				// directly. The listener runs before dismiss.
				clearSelection();
				SettingItem item = (SettingItem) items.get(position);
				item.selected = 1;
				adapter.notifyDataSetChanged();
				if(listener!=null){
					listener.SettingDialogClickListenner(item.mainId, item.subId, item.text);
				}
				dismiss();
			}
		});
   }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touching outside dismisses the dialog without calling the listener.
		this.setCanceledOnTouchOutside(true);
        this.setupAdapter();
	}
	
    
	
	/**
	 * When settings is non-null, subIds and sels are read in parallel with it and must be at least
	 * as long. A sels value of 1 selects the row and anything else becomes 0, so 2 gives 0.
	 * Calling this while the dialog is visible refreshes it in place.
	 */
	public  void    showSettings(ItemMain_ID mainID , String[] settings ,ArrayList<ItemSub_ID> subIds, int[] sels ) {
		if (this.items == null) {
			this.items = new ArrayList<CustomSetingDialog.SettingItem>();
		}
		// Drops the previous category's rows before refilling.
		this.items.clear();
		if (this.adapter == null) {
			this.adapter = new SettingAdapter(this.context, this.items);
			// Runs only when this method comes before the first show; onCreate then reuses this
			// adapter.
			this.listView.setAdapter(this.adapter);
		}
		if (settings!=null) {
			for (int index = 0 ,size = settings.length; index < size; index++) {
				String name = settings[index];
				this.items.add(new SettingItem(name ,mainID, subIds.get(index),sels[index]==1?1:0));
			}
		}else{
			if (mainID == ItemMain_ID.CAR_STARVOICE) {
				 // A value of 0, 1 or 2 selects the first, second or third option; any other value
				 // adds no rows.
				 int CR = app.startVoiceType;
				 if (CR==0) { 
					 this.items.add(new SettingItem("默认",mainID,ItemSub_ID.ItemSub_ID_1, 1));
					 this.items.add(new SettingItem("欢迎语",mainID,ItemSub_ID.ItemSub_ID_2, 0));
					 this.items.add(new SettingItem("跑车",mainID,ItemSub_ID.ItemSub_ID_3, 0));
				 }else if (CR==1) { 
					 this.items.add(new SettingItem("默认",mainID,ItemSub_ID.ItemSub_ID_1, 0));
					 this.items.add(new SettingItem("欢迎语",mainID,ItemSub_ID.ItemSub_ID_2, 1));
					 this.items.add(new SettingItem("跑车",mainID,ItemSub_ID.ItemSub_ID_3, 0));
				 }else if(CR==2){
					 this.items.add(new SettingItem("默认",mainID,ItemSub_ID.ItemSub_ID_1, 0));
					 this.items.add(new SettingItem("欢迎语",mainID,ItemSub_ID.ItemSub_ID_2, 0));
					 this.items.add(new SettingItem("跑车",mainID,ItemSub_ID.ItemSub_ID_3, 1));
				  }
				 
			}else if(mainID==ItemMain_ID.CAR_LABAYINXIAO){
				 // Same mapping as the start-voice case: 0 to 2 pick the row, any other value
				 // leaves the list empty.
				 int CR = app.hornSoundType;
				 if (CR==0) {
					 this.items.add(new SettingItem("默认",mainID,ItemSub_ID.ItemSub_ID_1, 1));
					 this.items.add(new SettingItem("大小姐",mainID,ItemSub_ID.ItemSub_ID_2, 0));
					 this.items.add(new SettingItem("喇叭",mainID,ItemSub_ID.ItemSub_ID_3, 0));
				 }else if (CR==1) {
					 this.items.add(new SettingItem("默认",mainID,ItemSub_ID.ItemSub_ID_1, 0));
					 this.items.add(new SettingItem("大小姐",mainID,ItemSub_ID.ItemSub_ID_2, 1));
					 this.items.add(new SettingItem("喇叭",mainID,ItemSub_ID.ItemSub_ID_3, 0));
				 }else if(CR==2){
					 this.items.add(new SettingItem("默认",mainID,ItemSub_ID.ItemSub_ID_1, 0));
					 this.items.add(new SettingItem("大小姐",mainID,ItemSub_ID.ItemSub_ID_2, 0));
					 this.items.add(new SettingItem("喇叭",mainID,ItemSub_ID.ItemSub_ID_3, 1));
				 }
			}else if(mainID == ItemMain_ID.CAR_START_SPEECHMODE)
			{
				// Takes the high four bits of statusBytes[1]; for 0x25, 0x25 >> 4 is 2 and & 0x0F
				// keeps 2, so the second row is selected. Values 1 to 3 select a row; anything
				// else lists all three rows with none selected.
				int CR = ((app.getBleTools().statusBytes[1])>>4)&0x0F;;
				
				
				if (CR==1) { 
				   this.items.add(new SettingItem("节能", mainID,ItemSub_ID.ItemSub_ID_1, 1));
				   this.items.add(new SettingItem("经济", mainID,ItemSub_ID.ItemSub_ID_2, 0));
				   this.items.add(new SettingItem("运动", mainID,ItemSub_ID.ItemSub_ID_3, 0));
				}else if (CR==2) {
					this.items.add(new SettingItem("节能", mainID,ItemSub_ID.ItemSub_ID_1, 0));
					this.items.add(new SettingItem("经济", mainID,ItemSub_ID.ItemSub_ID_2, 1));
					this.items.add(new SettingItem("运动", mainID,ItemSub_ID.ItemSub_ID_3, 0));
				}else if (CR==3) {
					this.items.add(new SettingItem("节能", mainID,ItemSub_ID.ItemSub_ID_1, 0));
					this.items.add(new SettingItem("经济", mainID,ItemSub_ID.ItemSub_ID_2, 0));
					this.items.add(new SettingItem("运动", mainID,ItemSub_ID.ItemSub_ID_3, 1));
				}else{
					this.items.add(new SettingItem("节能", mainID,ItemSub_ID.ItemSub_ID_1, 0));
					this.items.add(new SettingItem("经济", mainID,ItemSub_ID.ItemSub_ID_2, 0));
					this.items.add(new SettingItem("运动", mainID,ItemSub_ID.ItemSub_ID_3, 0));
				}
				
			}else if(mainID==ItemMain_ID.CAR_FIND){
				 // Only two options here; values other than 0 or 1 add no rows.
				 int CR = app.findVoiceType;
				 if (CR==0) {
					 this.items.add(new SettingItem("默认",mainID,ItemSub_ID.ItemSub_ID_1, 1));
					 this.items.add(new SettingItem("欢迎语",mainID,ItemSub_ID.ItemSub_ID_2, 0));
				 }else if (CR==1) {
					 this.items.add(new SettingItem("默认",mainID,ItemSub_ID.ItemSub_ID_1, 0));
					 this.items.add(new SettingItem("欢迎语",mainID,ItemSub_ID.ItemSub_ID_2, 1));
				}
			}else if(mainID==ItemMain_ID.GANYING_JULI){
				// levelType is 1-based: 1 selects the first row and 3 the third; 0 or any other
				// value leaves the list empty.
				int levelT = app.levelType;
				if (levelT==1) {
					  this.items.add(new SettingItem("近",mainID,ItemSub_ID.ItemSub_ID_1, 1));
					  this.items.add(new SettingItem("中",mainID,ItemSub_ID.ItemSub_ID_2, 0));
					  this.items.add(new SettingItem("远",mainID,ItemSub_ID.ItemSub_ID_3, 0));
				}else if(levelT==2){
					  this.items.add(new SettingItem("近",mainID,ItemSub_ID.ItemSub_ID_1, 0));
					  this.items.add(new SettingItem("中",mainID,ItemSub_ID.ItemSub_ID_2, 1));
					  this.items.add(new SettingItem("远",mainID,ItemSub_ID.ItemSub_ID_3, 0));
				}else if(levelT==3){
					  this.items.add(new SettingItem("近",mainID,ItemSub_ID.ItemSub_ID_1, 0));
					  this.items.add(new SettingItem("中",mainID,ItemSub_ID.ItemSub_ID_2, 0));
					  this.items.add(new SettingItem("远",mainID,ItemSub_ID.ItemSub_ID_3, 1));
				}
				
			}else if(mainID==ItemMain_ID.ZHENGD_DONG){
				// The order here is not sequential: 1 selects the first row, 0 the middle one and
				// 2 the third.
				int num = app.shockLevel;
				if (num==1) {
					  this.items.add(new SettingItem("低",mainID,ItemSub_ID.ItemSub_ID_1, 1));
					  this.items.add(new SettingItem("中",mainID,ItemSub_ID.ItemSub_ID_2, 0));
					  this.items.add(new SettingItem("高",mainID,ItemSub_ID.ItemSub_ID_3, 0));
				}else if(num==0){
					  this.items.add(new SettingItem("低",mainID,ItemSub_ID.ItemSub_ID_1, 0));
					  this.items.add(new SettingItem("中",mainID,ItemSub_ID.ItemSub_ID_2, 1));
					  this.items.add(new SettingItem("高",mainID,ItemSub_ID.ItemSub_ID_3, 0));
				}else if(num==2){
					  this.items.add(new SettingItem("低",mainID,ItemSub_ID.ItemSub_ID_1, 0));
					  this.items.add(new SettingItem("中",mainID,ItemSub_ID.ItemSub_ID_2, 0));
					  this.items.add(new SettingItem("高",mainID,ItemSub_ID.ItemSub_ID_3, 1));
				}

			}
		}

		// The first show triggers onCreate, which installs the tap handler.
		this.adapter.notifyDataSetChanged();
		if (!this.isShowing()) {
			this.show();
		}
	}
	
	/**
	 * Keeps the list reference it is given rather than a copy. It is an inner class so getView can
	 * reach the dialog's context for colours.
	 */
	public class SettingAdapter extends BaseAdapter {

		private ArrayList<SettingItem> items;
		private Context context;

		public SettingAdapter(Context con,
				ArrayList<SettingItem> it) {
			this.context = con;
			this.items = it;
		}

		@Override
		public int getCount() {
			// A null list yields zero rows.
			if (this.items != null) {
				return this.items.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return (SettingItem) this.items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingItem menu = (SettingItem) this.items.get(position);
			ViewHolder holder = null;
   			// Inflates and looks up children only for new rows; recycled rows get their cached
   			// holder from the tag.
   			if(convertView==null){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_setting_listview, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.setdialog_imageView_icon);
				holder.label = (TextView) convertView.findViewById(R.id.setdialog_text_msg);
				convertView.setTag(holder);
				
			}else {
				 holder = (ViewHolder) convertView.getTag();
			}
			
   			holder.label.setText(menu.text);
			// Both branches set the icon visibility and the text colour, because a recycled row
			// otherwise keeps the previous row's look.
			if (menu.selected==1) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.label.setTextColor(CustomSetingDialog.this.context.getResources().getColor(R.color.costom_activity_title_bg_bule));
			}else{
				 holder.icon.setVisibility(View.GONE);
				 holder.label.setTextColor(CustomSetingDialog.this.context.getResources().getColor(R.color.colortext_custom));
			}
	   
			return convertView;
		}
		
		class ViewHolder {
			ImageView icon;
			TextView label;
		}

	}

	/**
	 * One row: selected is 1 for the chosen option and 0 otherwise; mainId, subId and text are
	 * passed back to the listener on a tap.
	 */
	public static class SettingItem {
		public ItemMain_ID mainId;
		public ItemSub_ID  subId;
		public String text = "";
		public int    selected = 0;
		
		public SettingItem(String t ,ItemMain_ID mainId, ItemSub_ID  sub , int selected) {
			this.text = t;
			this.mainId = mainId;
			this.selected = selected;
			this.subId = sub;
		}
		
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}	

}
