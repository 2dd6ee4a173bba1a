/*
 * Shows a static layout under a custom status-bar colour; initData runs after setContentView, but
 * its body is empty, so nothing is loaded.
 */
package com.jaltato.huodicar.activitys;

import android.os.Bundle;

import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.huodicar.R;

public class WxtuisongActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxtuisong_activity_main);
		ImmersionBar.with(this).statusBarColor(R.color.costom_activity_title_bg_bule).init();
		initData();
	}
	private void initData() {
	}
}
