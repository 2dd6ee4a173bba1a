/*
 * Mutable car record with public fields; a new instance starts named 我的爱车 with category and grade
 * 1, and every other field null.
 */
package com.jaltato.huodicar.bean;

public class CarInfo {
    public String carName = "我的爱车";
    public String brand;
    public int category = 1;
    public int grade = 1;
    public String plateNumber;
    public String color;
    public String engineNo;
    public String vin;
    public String imageUrl;
    public String remark;
}
