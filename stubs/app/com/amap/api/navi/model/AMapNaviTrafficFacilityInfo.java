// Stand-in for AMap's AMapNaviTrafficFacilityInfo (the real SDK does not run under Robolectric): traffic facility data for OnUpdateTrafficFacility; the plain engine never sends one.
package com.amap.api.navi.model;

/**
 * Empty here; the AMap class carries the facility's data.
 */
public class AMapNaviTrafficFacilityInfo {
}
