// Stand-in for AMap's AMapLaneInfo (the real SDK does not run under Robolectric): lane data for showLaneInfo; the plain engine has no lanes and never sends one.
package com.amap.api.navi.model;

/**
 * Empty here; the AMap class carries the lanes' data.
 */
public class AMapLaneInfo {
}
