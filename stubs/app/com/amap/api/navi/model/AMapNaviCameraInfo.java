// Stand-in for AMap's AMapNaviCameraInfo (the real SDK does not run under Robolectric): road camera data for updateCameraInfo; the plain engine never sends one.
package com.amap.api.navi.model;

/**
 * Empty here; the AMap class carries each camera's data.
 */
public class AMapNaviCameraInfo {
}
