// Stand-in for AMap's PoiItemExtension (the real SDK does not run under Robolectric): opening hours and rating of a POI; the stand-in search has none.
package com.amap.api.services.poisearch;

/**
 * No members here, while AMap's class gives the opening time and rating.
 */
public class PoiItemExtension {
}
