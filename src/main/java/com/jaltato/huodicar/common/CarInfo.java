package com.jaltato.huodicar.common;

import com.jaltato.huodicar.bean.ScoredItem;

import java.util.ArrayList;

/**  
 * @item CarInfo  车里面设备信息 
 */
public class CarInfo{

	/** 绑定 设备用户名 */
	public String userName;
	/** 绑定 设备 编号 */
	public String bindDeviceNumber;
	/**  设备imei 编号 */
	public String deviceNumber;
	/** 车牌号码 */
	public String carNumber;
	
	
	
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
	
	/** 车辆信息颜色 logo */
	public String carLogo;
		
	/** 车型设备型号  */
	public String carModel;
	
    /** 车辆品牌 */
    public String carBrand;
    /** 车型类别 */
    public String carType;
    
    
       
    /** 里程，-1时表示无 */
    public double mileage=-1;
    /** 车辆的电池电量 ，-1时表示无*/
    public int batteryLevel=-1;
    /** 设备信号强度 */
    public int signalStrength=0;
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
	
	/** 蓝牙编号 */
	public String bluetoothImei;
	/** Token */
	public String token;
	/** 设备类型 */
	public String deviceType;
	/** 设备版本 */
	public String deviceVersion;
	/** 设备暗光灯 */
	public String deviceSelector; 
	/** ICCID */
	public String iccid;
	/** 蓝牙MAC */
	public String bluetoothMac;
	
	/** 用户自定义设备类型名称 */
	public String carTypeName;
	/** 备注 */
	public String remark="";
    /** 昵称 */
    public String deviceNickname;
    
    
    
    /** 当前在排序数组中的位置 */
    public int selectorIndex = -1;
    
    /** 列表排序时候的方式*/
    public int sortOrder = 0;
    
    /** 别名 */
    public String alias = null;
    
    /** 车辆在列表中的索引 */
    public int carIndex = -1;
    
	/**
	 * @function 重置所有数据
	 * 
	 */
	public void reset() {
		// reset clears only the binding and cache fields; vehicle details, mileage, battery level,
		// names and the map-page fields keep their values.
		userName = null;
		bindDeviceNumber = null;
		deviceNumber    = null;
		carNumber    = null;

		bound      = false;
		connected  = false;
		bindUserType = 0;
		timestamp = 0;
		imageUrl = null;
		imageId = null;
	}
}
