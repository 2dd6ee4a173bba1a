/*
 * Holds table names, column names and CREATE TABLE statements for five SQLite tables, one nested
 * class per table, each inheriting _ID from BaseColumns. Every table has an autoincrement integer
 * _ID and an integer time column, and most other columns are TEXT. DatabaseHelper executes each
 * CREATE_TABLE_SQL. The constants at the end are text fragments joined by concatenation into
 * selection and order-by clauses.
 */
package com.jaltato.huodicar.db;

import android.provider.BaseColumns;

/**  
 * @item DbContract 表字段
 */
public final class DbContract {

    /**
     * A private constructor keeps the class from being instantiated outside itself.
     */
    private DbContract() {}
    
    /** 用户登录数据表 */
    public static abstract class UserMessageColumns implements BaseColumns {
        
    	//表定义.
        public static final String TABLE_NAME = "user_message";
        
    	//字段定义.
        public static final String COLUMN_TIME = "time";
        /**
         * The declaration order differs from the column order in CREATE_TABLE_SQL. In a SELECT *
         * cursor, bind_device_number is at index 4, after _id, time, user_name and user_password,
         * so reads by position must follow the SQL or look columns up by name.
         */
        public static final String COLUMN_USER_NAME = "user_name";
        public static final String COLUMN_USER_PASSWORD = "user_password";
        public static final String COLUMN_DEVICE_NUMBER = "device_number";
        public static final String COLUMN_BIND_DEVICE_NUMBER = "bind_device_number";
        public static final String COLUMN_LOGIN_ID = "login_id";
        public static final String COLUMN_TOKEN = "token";
        public static final String COLUMN_BT_IMEI = "bt_imei";
        public static final String COLUMN_BT_MAC = "bt_mac";
        public static final String COLUMN_BIND_USER_TYPE = "bind_user_type";
        /**
         * device_type is declared TEXT in the schema, so an integer written here is stored as text
         * under SQLite's TEXT affinity.
         */
        public static final String COLUMN_DEVICE_TYPE = "device_type";
        public static final String COLUMN_DEVICE_ICCID = "device_iccid";
        public static final String COLUMN_DEVICE_IMEI = "device_imei";
        public static final String COLUMN_DEVICE_NIKE = "device_nike";
        public static final String COLUMN_DEVICE_VERSION = "device_version";
        public static final String COLUMN_DEVICE_SELECTOR = "device_selector";
        public static final String COLUMN_CAR_TYPE_NAME = "car_type_name";
        
        
    	//创建这个表的sql语句.
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + "("
                + _ID                     + " INTEGER PRIMARY KEY" + " AUTOINCREMENT" + ","
                + COLUMN_TIME             + " INTEGER"             + ","
                + COLUMN_USER_NAME        + " TEXT"            + ","
                + COLUMN_USER_PASSWORD    + " TEXT"            + ","
                + COLUMN_BIND_DEVICE_NUMBER + " TEXT"          + ","
                + COLUMN_BT_IMEI          + " TEXT"            + ","
                + COLUMN_BT_MAC           + " TEXT"            + ","
                + COLUMN_DEVICE_NUMBER    + " TEXT"            + ","
                + COLUMN_BIND_USER_TYPE   + " INTEGER"         + ","
                + COLUMN_TOKEN            + " TEXT"            + ","
                + COLUMN_LOGIN_ID         + " TEXT"            + ","
                + COLUMN_DEVICE_NIKE      + " TEXT"            + ","
                + COLUMN_DEVICE_TYPE      + " TEXT"            + ","
                + COLUMN_DEVICE_ICCID     + " TEXT"            + ","
                + COLUMN_DEVICE_VERSION   + " TEXT"            + ","
                + COLUMN_DEVICE_SELECTOR  + " TEXT"            + ","
                + COLUMN_DEVICE_IMEI      + " TEXT"            + ","
                + COLUMN_CAR_TYPE_NAME    + " TEXT"            + ");"
                ;
				
    }
    
    /** 子用户用户设备信息 */
    public static abstract class UserSubMessageColumns implements BaseColumns {
        
    	//表定义.
        public static final String TABLE_NAME = "user_sub_message";
        
    	//字段定义.
        public static final String COLUMN_TIME = "time";
        /**
         * Each row links a user_name to one sub-user name and a bound device number. The schema
         * has no uniqueness constraint, so the same link can be inserted more than once.
         */
        public static final String COLUMN_USER_NAME = "user_name";
        public static final String COLUMN_USER_NAME_SUB = "user_name_sub";
        public static final String COLUMN_BIND_DEVICE_NUMBER = "bind_device_number";
        
    	//创建这个表的sql语句.
        public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + "("
                + _ID                     + " INTEGER PRIMARY KEY" + " AUTOINCREMENT" + ","
                + COLUMN_TIME             + " INTEGER"             + ","
                + COLUMN_USER_NAME        + " TEXT"            + ","
                + COLUMN_USER_NAME_SUB    + " TEXT"            + ","
                + COLUMN_BIND_DEVICE_NUMBER + " TEXT"             + ");"
                ;
            
    }

    
    /** 车辆信息数据表 */
    public static abstract class CarMessageColumns implements BaseColumns {
        
    	//表定义.
        public static final String TABLE_NAME = "car_message";
        
    	//字段定义.
        public static final String COLUMN_TIME = "time";
        /**
         * In a full car_message row, user_name is at index 5, after _id, time, car_color,
         * car_number and bind_device_number.
         */
        public static final String COLUMN_USER_NAME = "user_name";
        public static final String COLUMN_CAR_COLOR = "car_color";
        public static final String COLUMN_CAR_NUMBER = "car_number";
        public static final String COLUMN_BIND_DEVICE_NUMBER = "bind_device_number";
        public static final String COLUMN_CAR_LOGO = "car_logo";
        public static final String COLUMN_CAR_XINGHAO = "car_xinghao";
        public static final String COLUMN_CAR_IMAGE_URL = "car_image_url";
        /**
         * Unlike these public column names, CREATE_TABLE_SQL for this table has package access and
         * is visible only inside the db package.
         */
        public static final String COLUMN_CAR_IMAGE_ID = "car_image_id";
        
    	//创建这个表的sql语句.
        static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + "("
                + _ID                     + " INTEGER PRIMARY KEY" + " AUTOINCREMENT" + ","
                + COLUMN_TIME             + " INTEGER"             + ", "
                + COLUMN_CAR_COLOR        + " TEXT"            + ", "
                + COLUMN_CAR_NUMBER       + " TEXT"            + ","
                + COLUMN_BIND_DEVICE_NUMBER + " TEXT"          + ","
                + COLUMN_USER_NAME          + " TEXT"          + ","
                + COLUMN_CAR_LOGO      + " TEXT"           + ","
                + COLUMN_CAR_XINGHAO      + " TEXT"           + ","
                + COLUMN_CAR_IMAGE_URL      + " TEXT"         + ","
                + COLUMN_CAR_IMAGE_ID      + " TEXT"        + ");"
                ;
    }
    
    
    /** 导航记录数据表 */
    public static abstract class NaviMessageColumns implements BaseColumns {
        
    	//表定义.
        public static final String TABLE_NAME = "navi_message";
        
    	//字段定义.
        static final String COLUMN_TIME = "time";
        /**
         * These names and this table's SQL have package access only. Latitude and longitude are
         * TEXT, so SQL comparisons and sorts on them are textual: '10.5' sorts before '9.2'.
         */
        static final String COLUMN_LATITUDE = "latitude";
        static final String COLUMN_LONGITUDE = "longitude";
        static final String COLUMN_NAVI_NAME = "navi_name";
        static final String COLUMN_NAVI_ADRESS = "navi_adress";
        static final String COLUMN_USER_NAME = "user_name";
        
    	//创建这个表的sql语句.
        static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + "("
                + _ID                     + " INTEGER PRIMARY KEY" + " AUTOINCREMENT" + ","
                + COLUMN_TIME             + " INTEGER"             + ","
                + COLUMN_LATITUDE         + " TEXT"             + ","
                + COLUMN_LONGITUDE        + " TEXT"             + ","
                + COLUMN_NAVI_ADRESS      + " TEXT"            + ","
                + COLUMN_NAVI_NAME        + " TEXT"            + ","
                + COLUMN_USER_NAME        + " TEXT"            + ");";
        
            
    }
    
    
    /**  设备信息表*/
    static abstract class DeviceMessageColumns implements BaseColumns {
        
    	//表定义.
        static final String TABLE_NAME = "device_message";
        
    	//字段定义.
        static final String COLUMN_TIME = "time";
        /**
         * The whole class has package access, so device_message is reachable only from this
         * package. It stores device_msg as a single TEXT column alongside login_id and user_name.
         */
        static final String COLUMN_LOGIN_ID = "login_id";
        static final String COLUMN_USER_NAME = "user_name";
        // 表字段
        static final String COLUMN_DEVICE_MSG = "device_msg";
        
    	//创建这个表的sql语句.
        static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
                + TABLE_NAME + "("
                + _ID                     + " INTEGER PRIMARY KEY" + " AUTOINCREMENT" + ","
                + COLUMN_TIME             + " INTEGER"             + ","
                + COLUMN_LOGIN_ID      + " TEXT"                   			 + ","
                + COLUMN_DEVICE_MSG        + " TEXT"            + ","
                + COLUMN_USER_NAME        + " TEXT"            + ");";
    }

    public static final int LIMIT = 10000;

    /**
     * AND and OR include surrounding spaces so they can be placed straight between conditions:
     * "user_name=?" + AND + "time>?" gives "user_name=? and time>?".
     */
    public static final String AND = " and ";
    public static final String OR = " or ";
    /**
     * The sort suffixes start with a space so they can follow a column name directly, as
     * ORDER_ID_DESC does.
     */
    public static final String SORT_DESC = " desc";
    public static final String SORT_ASC = " asc";

    /**
     * Evaluates to "_id desc". As an order-by, it lists rows with the highest autoincrement ids,
     * which are the most recently inserted, first.
     */
    public static final String ORDER_ID_DESC = BaseColumns._ID + SORT_DESC;

}
