// Stand-in for AMap's GeocodeResult (the real SDK does not run under Robolectric): the answer type of a forward geocode, which the app never asks for.
package com.amap.api.services.geocoder;

/**
 * Empty here; the AMap class carries the geocoded addresses.
 */
public class GeocodeResult {
}
