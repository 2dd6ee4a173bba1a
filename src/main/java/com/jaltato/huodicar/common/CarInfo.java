package com.jaltato.huodicar.common;

import com.jaltato.huodicar.bean.ScoredItem;

import java.util.ArrayList;

/**  
 * @item CarInfo  车里面设备信息 
 */
public class CarInfo{

	/** 绑定 设备用户名 */
	public String userName;
	/** 登录 ID (login_id) */
	public String loginId;
	/** 登录 token (token) */
	public String loginToken;
	/** 登录密码 (user_password) */
	public String password;
	
	
	
	/** 是否被绑定 */
	public boolean bound;
	/** 是否已连接 */
	public boolean connected;
	/** 车辆所属绑定的用户类型 */
	public int bindUserType=0;
	
	
	/** 时间戳 */
	public long timestamp;
	/** 缓存location image Url */
	public String imageUrl;
	/** 缓存location imageId*/
	public String imageId;
	
	/*--------------------------------车辆信息参数  start-----------------------------------*/
	
	/** 蓝牙认证编号 (bt_imei) */
	public String bluetoothImei;
		
	/** 蓝牙MAC (bt_mac) */
	public String bluetoothMac;
	
    /** 车辆品牌 */
    public String carBrand;
    /** 车型类别 */
    public String carType;
    
    
       
    /** 里程，-1时表示无 */
    public double mileage=-1;
    /** 车辆的电池电量 ，-1时表示无*/
    public int batteryLevel=-1;
	/** 上次在线时间 */
	public long lastSeenTime = 0;
	
	
	
	/*--------------------------------车辆信息参数  end-----------------------------------*/
	
	
	
	
	
	/** 车辆命名  */
	public String carName="我的爱车";
	/** 子用户用户名列表  */
	public ArrayList<String> subUserNames=new ArrayList<String>();
	/**
	 * Not cleared by reset.
	 */
	public ScoredItem details;
	/** 最后更新时间 */
	public long lastUpdateTime ;
	
	
	
	
	
	/* 我的地图界面数据    */
	
	/** 绑定设备编号 (bind_device_number) */
	public String deviceId;
	/** 设备类型 (device_type) */
	public int deviceType;
	/** 设备版本 (device_version) */
	public String deviceVersion;
	/** ICCID */
	public String iccid;
	/** IMEI (device_imei) */
	public String imei;
	/** 平台终端号 (device_number) */
	public String terminalId;
	/** 绑定时间 */
	public String bindTime;
	/** 不自动重连的蓝牙地址 */
	public String naviAddress;
	public String pendingAddress;
	public int deviceStatus;
	
	/** 用户自定义设备类型名称 */
	public String carTypeName;
	/** 备注 */
	public String remark="";
    
    
    
    /** 车控状态 (-1 未知, 1 到 4 见 updateCarStateUi) */
    public int controlState = -1;
    
    /** 列表排序时候的方式*/
    public int sortOrder = 0;
    
    /** 车型图片 url (car_image_url) */
    public String carImageUrl = null;
    
    /** 车型图片资源 (car_logo) */
    public int carLogoRes = -1;
    
	/**
	 * @function 重置所有数据
	 * 
	 */
	public void reset() {
		// reset clears only the binding and cache fields; vehicle details, mileage, battery level,
		// names and the map-page fields keep their values.
		userName = null;
		loginId = null;
		loginToken    = null;
		password    = null;

		bound      = false;
		connected  = false;
		bindUserType = 0;
		timestamp = 0;
		imageUrl = null;
		imageId = null;
	}
}
