// Stand-in for AMap's AMapModelCross (the real SDK does not run under Robolectric): 3D junction view for showModeCross; the plain engine never sends one.
package com.amap.api.navi.model;

/**
 * Empty here; the AMap class carries the junction model's data.
 */
public class AMapModelCross {
}
