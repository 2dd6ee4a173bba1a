// Stand-in for AMap's AMapServiceAreaInfo (the real SDK does not run under Robolectric): service area data for onServiceAreaUpdate; the plain engine never sends one.
package com.amap.api.navi.model;

/**
 * Empty here; the AMap class carries the area's data.
 */
public class AMapServiceAreaInfo {
}
