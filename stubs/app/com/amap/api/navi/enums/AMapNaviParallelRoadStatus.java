// Stand-in for AMap's AMapNaviParallelRoadStatus (the real SDK does not run under Robolectric): parallel-road state for ParallelRoadListener; the plain engine never sends one.
package com.amap.api.navi.enums;

/**
 * Empty here, while the AMap class carries the road's status values.
 */
public class AMapNaviParallelRoadStatus {
}
