// Stand-in for AMap's AMapNaviRouteNotifyData (the real SDK does not run under Robolectric): route notice for onNaviRouteNotify; the plain engine never sends one.
package com.amap.api.navi.model;

/**
 * Empty here; the AMap class carries the notice's details.
 */
public class AMapNaviRouteNotifyData {
}
