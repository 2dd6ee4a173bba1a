// Stand-in for AMap's ParallelRoadListener (the real SDK does not run under Robolectric): the engine's parallel-road callback.
package com.amap.api.navi;

import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;

public interface ParallelRoadListener {
    void notifyParallelRoad(AMapNaviParallelRoadStatus status);
}
