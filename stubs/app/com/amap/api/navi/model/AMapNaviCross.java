// Stand-in for AMap's AMapNaviCross (the real SDK does not run under Robolectric): junction picture for showCross; the plain engine never sends one.
package com.amap.api.navi.model;

/**
 * Empty here; the AMap class carries the junction picture.
 */
public class AMapNaviCross {
}
