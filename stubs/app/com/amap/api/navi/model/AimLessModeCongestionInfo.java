// Stand-in for AMap's AimLessModeCongestionInfo (the real SDK does not run under Robolectric): cruise-mode congestion data; the plain engine has no cruise mode.
package com.amap.api.navi.model;

/**
 * Empty here; the AMap class carries the congestion data.
 */
public class AimLessModeCongestionInfo {
}
