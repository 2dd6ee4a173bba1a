// Stand-in for AMap's InputtipsQuery (the real SDK does not run under Robolectric): the keyword, city and optional centre of an input-tips request.
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

/**
 * Has no setCityLimit, which AMap's InputtipsQuery offers.
 */
public class InputtipsQuery {
    final String keyword;
    final String city;
    LatLonPoint location;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    public void setLocation(LatLonPoint location) {
        this.location = location;
    }
}
