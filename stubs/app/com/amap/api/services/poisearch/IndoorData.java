// Stand-in for AMap's IndoorData (the real SDK does not run under Robolectric): indoor-map data of a POI; the stand-in search has none.
package com.amap.api.services.poisearch;

/**
 * No members here, while AMap's IndoorData gives the floor number and floor name.
 */
public class IndoorData {
}
