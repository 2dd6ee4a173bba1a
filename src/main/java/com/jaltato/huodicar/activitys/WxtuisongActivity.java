package com.jaltato.huodicar.activitys;

import android.os.Bundle;

import com.gyf.immersionbar.h;
import com.jaltato.huodicar.R;

public class WxtuisongActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxtuisong_activity_main);
		// The status bar colour is set after setContentView.
		h.X2(this).o2(R.color.costom_activity_title_bg_bule).O0();
		initData();
	}
	private void initData() {
	}
}
