/*
 * Groups integer codes that select a UI variant and a news variant, plus a default T version
 * string. Fields declared in interfaces are implicitly public static final.
 */
package com.jaltato.huodicar.common;

/**  
 * @item VerSionInfo 
 */
public interface VerSionInfo {
	
	//设置不同版本 UI 类型
	public interface UI_TYPE{
		public static final int default_ui = 0;
		public static final int xinri_ui = 1;
		public static final int xiaoniao_ui = 2;
		public static final int xindazhou_ui = 3;
		public static final int sanya_ui = 4;
		public static final int xinweidongli_ui = 5;
	}
	//设置不同版本 news 类型
	public interface NEWS_TYPE{
		public static final int bt_news = 0;
		public static final int cat1_bt_news = 1;
		public static final int alarm_news = 2;
		public static final int wifi_bt_news = 3;
	}
	//设置 T 版本
	public static final String Default_T_VERSION = "default";
}
