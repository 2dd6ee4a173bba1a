/*
 * Pairs a name and position with a numeric score and three display flags (enabled, checked,
 * visible). Items sort by score, highest first, through compareTo.
 */
package com.jaltato.huodicar.bean;

public class ScoredItem implements Comparable<ScoredItem> {
    /**
     * 编码的值
     */
    private String code;

    /**
     * 编码的标签
     */
    private String label;

    private String name;

    /**
     * Stored as a primitive double, though both constructors take a boxed Double that is unboxed
     * on assignment.
     */
    private double score;

    /**
     * 纬度
     */
    private double latitude;

    /**
     * 经度
     */
    private double longitude;

    /**
     * 是否允许勾选
     */
    private boolean enabled;

    /**
     * 是否勾选
     */
    private boolean checked;

    /**
     * 是否可见
     */
    private boolean visible;

    /**
     * A null score throws NullPointerException when it is unboxed; name comes after score in the
     * argument list, not next to code and label.
     */
    public ScoredItem(String code, String label, Double score, String name, double latitude, double longitude, boolean enabled, boolean checked, boolean visible) {
        this.code = code;
        this.label = label;
        this.score = score;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.enabled = enabled;
        this.checked = checked;
        this.visible = visible;
    }

    /**
     * Sets only name, score and position; code and label stay null, and enabled, checked and
     * visible all start false. A null score throws NullPointerException here too.
     */
    public ScoredItem(String name, Double score, double latitude, double longitude) {
        this.name = name;
        this.score = score;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getLabel() {
        return label;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getCode() {
        return code;
    }

    public double getScore() {
        return score;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setScore(double score) {
        this.score = score;
    }

    /**
     * Scores are compared with Double.compare, so the higher score sorts first. For example, 3.7
     * sorts before 3.2, and 5.0 sorts before 3.0.
     */
    @Override
    public int compareTo(ScoredItem other) {
        // Double.compare ranks NaN above every other value, so in this reversed order a NaN score
        // sorts before all others.
        return Double.compare(other.score, score);
    }
}
