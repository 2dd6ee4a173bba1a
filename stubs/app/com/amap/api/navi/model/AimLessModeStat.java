// Stand-in for AMap's AimLessModeStat (the real SDK does not run under Robolectric): cruise-mode statistics; the plain engine has no cruise mode.
package com.amap.api.navi.model;

/**
 * Empty here; the AMap class carries the statistics.
 */
public class AimLessModeStat {
}
