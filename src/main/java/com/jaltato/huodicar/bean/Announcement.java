/*
 * Holds one announcement as a plain value: a title, a description, a link and a timestamp. They
 * are set together through the four-argument constructor, or one by one through setters after the
 * empty constructor.
 */
package com.jaltato.huodicar.bean;

/**
 * 公告
 */
public class Announcement {
    /**
     * 公告标题
     */
    private String title;

    /***
     * 描述
     */
    private String description;

    /**
     * 链接地址
     */
    private String url;

    /**
     * Set only by the constructor or its setter and returned unchanged; the code gives it no unit,
     * and the empty constructor leaves it at 0.
     */
    private long timestamp;


    public Announcement() {
    }

    public Announcement(String title, String description, String url, long timestamp) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
