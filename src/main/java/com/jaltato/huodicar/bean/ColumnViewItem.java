/*
 * Holds one column entry: a numeric ratio, a date string and a total-mileage string, plus a
 * checked flag that starts false and only setChecked changes.
 */
package com.jaltato.huodicar.bean;

public class ColumnViewItem {

    private double ratio;
    private String date;
    private String totalMileage;
    private boolean checked;

    public ColumnViewItem() {
    }

    /**
     * Leaves checked at false.
     */
    public ColumnViewItem(double ratio, String date, String totalMileage) {
        this.ratio = ratio;
        this.date = date;
        this.totalMileage = totalMileage;
    }

    public String getDate() {
        return date;
    }

    public double getRatio() {
        return ratio;
    }

    public String getTotalMileage() {
        return totalMileage;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public void setTotalMileage(String totalMileage) {
        this.totalMileage = totalMileage;
    }

    /**
     * Prints ratio, date and totalMileage but leaves checked out, so two items differing only in
     * selection print alike.
     */
    @Override
    public String toString() {
        return "ColumnViewItem{" +
                "ratio=" + ratio +
                ", date='" + date + '\'' +
                ", totalMileage='" + totalMileage + '\'' +
                '}';
    }
}
