/*
 * Collects the JT808 message IDs and the bytes of the frame escape rule as compile-time constants,
 * so that code reading or writing a message header can compare its message ID against named
 * values. The class holds no state and has no methods, and every member is public static final.
 * Going by the constants' own comments, IDs with bit 15 set (0x8xxx) go from the platform to the
 * terminal and the others go the other way. Many replies keep the request's low 15 bits and clear
 * bit 15, for example query 0x8104 and reply 0x0104. The IDs are held as int, so 0x8001 stays
 * 32769, whereas a Java short would read it as -32767.
 */
package com.jaltato.unistepnet.JT808.common;

/**
 * JT808协议消息ID定义类
 */
public class Jt808MessageIds {
    
    // 转义规则相关常量
    public static final byte ESCAPE_PREFIX = (byte)0x7D;
    /**
     * On encoding, a literal 0x7D in the body is written as ESCAPE_PREFIX followed by this byte,
     * and decoding reverses this when it reads 0x7D then 0x01, so a decoder must always look at
     * the byte after 0x7D.
     */
    public static final byte ESCAPE_FIRST = 0x01;   // 7d 01 转义为 7d
    /**
     * A body byte 0x7E would otherwise be read as a frame boundary, so it travels as two bytes;
     * for example, body bytes 30 7E 08 go out as 30 7D 02 08 and come back as 30 7E 08.
     */
    public static final byte ESCAPE_SECOND = 0x02;  // 7d 02 转义为 7e
    /**
     * Frame delimiter at both ends of each JT808 frame; because of the two escape rules above it
     * never appears between them, which lets a reader split the byte stream on it.
     */
    public static final byte ESCAPE_END = 0x7E;
    
    // 终端通用应答ID (终端→平台)
    public static final int TERMINAL_GENERAL_RESPONSE = 0x0001;
    
    // 平台通用应答ID (平台→终端)
    public static final int PLATFORM_GENERAL_RESPONSE = 0x8001;
    
    // 终端心跳 (终端→平台)
    public static final int TERMINAL_HEARTBEAT = 0x0002;
    
    // 终端注册 (终端→平台)
    public static final int TERMINAL_REGISTER = 0x0100;
    
    // 终端注册应答 (平台→终端)
    public static final int TERMINAL_REGISTER_RESPONSE = 0x8100;
    
    // 终端注销 (终端→平台)
    public static final int TERMINAL_LOGOUT = 0x0003;
    
    // 终端鉴权 (终端→平台)
    public static final int TERMINAL_AUTH = 0x0102;
    
    // 设置终端参数 (平台→终端)
    public static final int SET_TERMINAL_PARAMS = 0x8103;
    
    // 查询终端参数 (平台→终端)
    public static final int QUERY_TERMINAL_PARAMS = 0x8104;
    
    // 查询终端参数应答 (终端→平台)
    public static final int QUERY_TERMINAL_PARAMS_RESPONSE = 0x0104;
    
    // 终端控制 (平台→终端)
    public static final int TERMINAL_CONTROL = 0x8105;
    /**
     * Terminal's reply to TERMINAL_CONTROL: same low 15 bits with bit 15 cleared, 0x8105 becomes
     * 0x0105.
     */
    public static final int TERMINAL_CONTROL_RESPONSE = 0x0105;
    
    // 查询指定终端参数 (平台→终端)
    public static final int QUERY_SPECIFIED_PARAMS = 0x8106;
    
    // 查询终端属性 (平台→终端)
    public static final int QUERY_ATTRIBUTES = 0x8107;
    
    // 查询终端属性应答 (终端→平台)
    public static final int QUERY_ATTRIBUTES_RESPONSE = 0x0107;
    
    // 驾驶员身份信息请求 (终端→平台)
    public static final int DRIVER_INFO_REQUEST   = 0x0B00;
    
    public static final int DRIVER_INFO_REPORT    = 0x0B03;
    public static final int DRIVER_INFO_ACK       = 0x0B04;

	
	// CAN扩展消息ID
    public static final int CAN_ACTIVATE          = 0x0B05;
    public static final int CAN_CONFIG_REPORT     = 0x0B10;
    public static final int CAN_CONFIG_ACK        = 0x0B11;
    /**
     * The CAN IDs are not in numeric order, since 0x0B08 follows 0x0B11, so match them by name and
     * not by position.
     */
    public static final int CAN_DATA_UPLOAD       = 0x0B08;
    
    // 扩展上行消息
    public static final int EXT_UPLINK_0B07       = 0x0B07;
    public static final int EXT_UPLINK_0B50       = 0x0B50;
    public static final int EXT_UPLINK_0B51       = 0x0B51;
    
    // 扩展下行消息
    public static final int EXT_DOWNLINK_8B01     = 0x8B01;
    /**
     * Several downlink IDs differ from an uplink ID declared above only in bit 15, for example
     * 0x8B08 and 0x0B08, 0x8B10 and 0x0B10, 0x8B50 and 0x0B50.
     */
    public static final int EXT_DOWNLINK_8B08     = 0x8B08;
    public static final int EXT_DOWNLINK_8B0A     = 0x8B0A;
    public static final int EXT_DOWNLINK_8B0B     = 0x8B0B;
    public static final int EXT_DOWNLINK_8B10     = 0x8B10;
    public static final int EXT_DOWNLINK_8B11     = 0x8B11;
    public static final int EXT_DOWNLINK_8B50     = 0x8B50;
    public static final int EXT_DOWNLINK_8B51     = 0x8B51;
    public static final int EXT_DOWNLINK_8B52     = 0x8B52;
	
    // 摄像头立即拍摄 (平台→终端)
    public static final int PHOTO_SHOOT = 0x8801;
    
    // 多媒体事件信息上传 (终端→平台)
    public static final int MULTIMEDIA_EVENT_REPORT = 0x0800;
    // 存储多媒体数据检索 (平台→终端)
    public static final int STORE_MULTIMEDIA_RETRIEVE = 0x8802;
    // 存储多媒体数据检索应答 (终端→平台)
    public static final int MULTIMEDIA_RETRIEVE_REPLY = 0x0802;
    // 存储多媒体数据上传 (平台→终端)
    public static final int STORE_MULTIMEDIA_UPLOAD = 0x8803;
	
    ///////////////////////////////     文件传输处理  Start //////////////////////////////////////////////////////////////////////////////////////////////////
    
    // 多媒体数据上行ID
    public static final int MEDIA_UPLOAD_START      = 0xA001;
	/**
	 * The 0xA0xx file-transfer IDs run from 0xA001 to 0xA011 with no gaps, seventeen values in
	 * all, so a new one in this group would take 0xA012.
	 */
	public static final int MEDIA_UPLOAD_CONTINUE   = 0xA002;
	public static final int MEDIA_UPLOAD_COMPLETE   = 0xA003;
	public static final int MEDIA_APPLY_360         = 0xA004;
	public static final int MEDIA_UPLOAD_360P       = 0xA005;
	public static final int MEDIA_UPLOAD_ONLY       = 0xA006;
	public static final int MEDIA_TRANSFER_A007     = 0xA007;
	public static final int MEDIA_TRANSFER_A008     = 0xA008;
	public static final int MEDIA_TRANSFER_A009     = 0xA009;
	public static final int MEDIA_TRANSFER_A00A     = 0xA00A;
	public static final int MEDIA_TRANSFER_A00B     = 0xA00B;
	public static final int MEDIA_TRANSFER_A00C     = 0xA00C;
	public static final int MEDIA_TRANSFER_A00D     = 0xA00D;
	public static final int MEDIA_TRANSFER_A00E     = 0xA00E;
	public static final int MEDIA_TRANSFER_A00F     = 0xA00F;
	public static final int MEDIA_APPLY_360_LOAD    = 0xA010;
	public static final int MEDIA_DELETE_CANCEL    = 0xA011;
	// 多媒体事件上传相关        	
    public static final int PHOTO_UPLOAD_B102       = 0xB102; 
    /**
     * 0x0805 and 0x0806 lie in the standard 0x08xx multimedia range, although they are grouped
     * here with the 0xB1xx media commands.
     */
    public static final int MEDIA_SHOOT_REPLY       = 0x0805;
    /**
     * Only 0xB100 to 0xB103 are declared here, and 0xB104 to 0xB106 follow in the media-control
     * block further down, so check both places before adding a 0xB1xx ID.
     */
    public static final int MEDIA_PLAY_B100         = 0xB100;
    public static final int MEDIA_STOP_B101         = 0xB101;
    public static final int MEDIA_CTRL_B103         = 0xB103;    
    public static final int MEDIA_UPLOAD_ACK2       = 0x0806;
    /////////////////////////////////     文件传输处理  End //////////////////////////////////////////////////////////////////////////////////////////////////
    
    // 多媒体数据上传
    public static final int MULTIMEDIA_DATA_UPLOAD_A100   = 0xA100;
    /**
     * These step by 0x100 (0xA100, 0xA200, 0xA300, 0xA400), unlike the 0xA0xx block, which steps
     * by one, so the two groups do not overlap.
     */
    public static final int MULTIMEDIA_DATA_UPLOAD_A200   = 0xA200;
    public static final int MULTIMEDIA_DATA_UPLOAD_A300   = 0xA300;
    public static final int MULTIMEDIA_DATA_UPLOAD_A400 = 0xA400;
	
    //开始请求
    public static final int RECORD_START_SET= 0x8b00; //35584
    
    // 单条存储多媒体数据检索 (平台→终端)
    public static final int SINGLE_MULTIMEDIA_RETRIEVE = 0x8805;
    
    ////////////////////////////////////     拍摄处理命令 Start /////////////////////////////////////////////////////////////////////////////////////////////////
    
    public static final int CAMERA_CTRL_8C01 = 0x8C01;
    /**
     * The camera IDs fall in two ranges: 0x8C01 has bit 15 set, while 0x1505 and 0x1508 do not.
     */
    public static final int CAMERA_ADJUST_1505 = 0x1505;
    public static final int CAMERA_ADJUST_1508 = 0x1508;

    ////////////////////////////////////     拍摄处理命令 End ////////////////////////////////////////////////////////////////////////////////////////////////              
    ////////////////////////////////////   媒体控制指令部分 Start //////////////////////////////////////////////////////////////////////////////////////////////////              
    public static final int MEDIA_CTRL_B104         = 0xB104;
    public static final int MEDIA_CTRL_B105         = 0xB105;
    public static final int MEDIA_BROADCAST         = 0xB106;
    ///////////////////////////////////    媒体控制指令部分 End //////////////////////////////////////////////////////////////////////////////////////////////////             
    
    ////////////////////////////////////   终端控制指令部分 Start //////////////////////////////////   
    public static final int TERMINAL_CTRL_9102 = 0x9102;
    /**
     * The 0x95xx values 0x9501, 0x9505 and 0x9508 to 0x950B are listed out of numeric order, and
     * 0x9102 stands apart from them.
     */
    public static final int TERMINAL_CTRL_9501 = 0x9501;
    public static final int TERMINAL_CTRL_9508 = 0x9508;
    public static final int TERMINAL_CTRL_950B = 0x950B;
    public static final int TERMINAL_CTRL_9509 = 0x9509;
    public static final int TERMINAL_CTRL_9505 = 0x9505;
    public static final int TERMINAL_CTRL_950A = 0x950A;
    ////////////////////////////////////   终端控制指令部分 End //////////////////////////////////            
    
    // 文本信息下发 (平台→终端)
    public static final int TEXT_MESSAGE = 0x8300;

    // 事件设置 (平台→终端)
    public static final int SET_EVENTS = 0x8301;
    
    // 事件报告 (终端→平台)
    public static final int EVENT_REPORT = 0x0301;

    // 提问下发 (平台→终端)
    public static final int SET_QUESTION = 0x8302;
    
    // 提问应答 (终端→平台)
    public static final int QUESTION_ANSWER = 0x0302;
    
    // 电话回拨 (平台→终端)
    public static final int ANSWER_CALL = 0x8400;

    // 设置电话本 (平台→终端)
    public static final int SET_PHONE_BOOK = 0x8401;

    // 车辆控制 (平台→终端)
    public static final int VEHICLE_CONTROL_SET= 0x8500;
    /**
     * Reply paired with VEHICLE_CONTROL_SET by clearing bit 15: 0x8500 becomes 0x0500.
     */
    public static final int VEHICLE_CONTROL_RESPONSE = 0x0500; //1280

    // 位置信息汇报 (终端→平台)
    public static final int LOCATION_REPORT = 0x0200;

    // 位置信息查询 (平台→终端)
    public static final int LOCATION_QUERY = 0x8201;

    // 位置查询应答 (终端→平台)
    public static final int LOCATION_QUERY_REPLY = 0x0201;

    // 临时位置跟踪控制 (平台→终端)
    public static final int TEMP_TRACKING = 0x8202;

    // 临时位置跟踪控制应答 (终端→平台)
    public static final int TEMP_TRACKING_ACK = 0x0202;
    
    /**
     * Sits next to the 0x020x location IDs; this class declares no 0x8203 ID with bit 15 set to
     * pair with it.
     */
    public static final int ALARM_ACK_RESPONSE = 0x0203;
    
    // 扩展数据上报 (终端→平台)
    public static final int EXT_DATA_REPORT_7111 = 0x7111;
    /**
     * The extension report IDs run from 0x7111 to 0x711B in steps of one, eleven values in all,
     * with no gaps.
     */
    public static final int EXT_DATA_REPORT_7112 = 0x7112;
    public static final int EXT_DATA_REPORT_7113 = 0x7113;
    public static final int EXT_DATA_REPORT_7114 = 0x7114;
    public static final int EXT_DATA_REPORT_7115 = 0x7115;
    public static final int EXT_DATA_REPORT_7116 = 0x7116;
    public static final int EXT_DATA_REPORT_7117 = 0x7117;
    public static final int EXT_DATA_REPORT_7118 = 0x7118;
    public static final int EXT_DATA_REPORT_7119 = 0x7119;
    public static final int EXT_DATA_REPORT_711A = 0x711A;
    public static final int EXT_DATA_REPORT_711B = 0x711B;
    
    /////////////////////////////////////////////////////////////////////////////////////////////  
    
    //上报故障信息
    public static final int FAULT_REPORT = 0x1209;
    /**
     * One above FAULT_REPORT: 0x1209 plus 1 gives 0x120A.
     */
    public static final int FAULT_ACK = 0x120A;
    
}
