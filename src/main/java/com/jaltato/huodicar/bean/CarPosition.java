/*
 * Describes one car on a map: id, name, mileage, a selection flag, a LatLonPoint location, level,
 * heading, remark, image and a sort key. Instances sort by sortKey in descending string order.
 * Equality and hashing use the same ten fields, so positions can serve as set members or map keys.
 */
package com.jaltato.huodicar.bean;

import com.amap.api.services.core.LatLonPoint;

import java.util.Objects;

public class CarPosition implements Comparable<CarPosition> {

    private String carId;
    private String carName;
    private double mileage;
    private boolean selected;
    private LatLonPoint location;
    private String remark;          // 备注
    private int level;
    private int direction;
    private String sortKey;         // 排序key，用于默认排序
    private String imageUrl;

    /**
     * Sets only level, so sortKey stays null and this instance can't take part in compareTo until
     * setSortKey gives it a key.
     */
    public CarPosition(int level) {
        this.level = level;
    }

    /**
     * remark is the one field this constructor leaves null; imageUrl comes before direction and
     * sortKey in the argument list.
     */
    public CarPosition(String carId, String carName, double mileage, boolean selected, LatLonPoint location, int level, String imageUrl, int direction, String sortKey) {
        this.carId = carId;
        this.carName = carName;
        this.mileage = mileage;
        this.selected = selected;
        this.location = location;
        this.level = level;
        this.imageUrl = imageUrl;
        this.direction = direction;
        this.sortKey = sortKey;
    }

    /**
     * Reverses the natural string order by comparing the other key against this one, so keys "b"
     * and "a" put "b" first. Both keys must be non-null, or String.compareTo throws
     * NullPointerException.
     */
    @Override
    public int compareTo(CarPosition other) {
        return other.sortKey.compareTo(this.sortKey);
    }

    public String getCarName() {
        return carName;
    }

    public String getRemark() {
        return remark;
    }

    public String getSortKey() {
        return sortKey;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Mileage goes through Double.compare, so two NaN values count as equal while 0.0 and -0.0
     * differ; object fields go through Objects.equals, which lets two nulls match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CarPosition that = (CarPosition) o;
        return Double.compare(that.mileage, mileage) == 0 &&
                selected == that.selected &&
                level == that.level &&
                direction == that.direction &&
                Objects.equals(carId, that.carId) &&
                Objects.equals(carName, that.carName) &&
                Objects.equals(remark, that.remark) &&
                Objects.equals(location, that.location) &&
                Objects.equals(sortKey, that.sortKey) &&
                Objects.equals(imageUrl, that.imageUrl);
    }

    public String getCarId() {
        return carId;
    }

    public int getLevel() {
        return level;
    }

    public LatLonPoint getLocation() {
        return location;
    }

    /**
     * Hashes exactly the ten fields equals compares, so equal positions give equal hashes;
     * changing any of them while the object is a hash set member or map key makes it unfindable.
     */
    @Override
    public int hashCode() {
        return Objects.hash(carId, carName, mileage, selected, remark, location, level, direction, sortKey, imageUrl);
    }

    public double getMileage() {
        return mileage;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setCarName(String carName) {
        this.carName = carName;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLocation(LatLonPoint location) {
        this.location = location;
    }

    public void setMileage(double mileage) {
        this.mileage = mileage;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
