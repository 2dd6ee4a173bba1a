package com.jaltato.huodicar.bean;

/**
 * 当前查看的行程 (app.tripInfo): filled from the tapped trip in the trip list and read by the trip
 * detail screen.
 */
public class TripInfo {
    public double startlat;
    public double startlng;
    public double endlat;
    public double endlng;
    public double distance;
    /** 开始时间 "yyyy-MM-dd HH:mm:ss" */
    public String startTime;
    /** 结束时间 "yyyy-MM-dd HH:mm:ss" */
    public String endTime;
    /** 起点地址 */
    public String plate;
    /** 终点地址 */
    public String driver;
}
