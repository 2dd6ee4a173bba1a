// Stand-in for AMap's Inputtips (the real SDK does not run under Robolectric): answers on the main looper with five tips named after the keyword and placed 300 m apart around the query's centre (without a centre the tips have no point).
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<>();
        String keyword = query.keyword == null ? "" : query.keyword.trim();
        for (int i = 0; !keyword.isEmpty() && i < 5; i++) {
            Tip tip = new Tip();
            tip.setID(String.format(Locale.US, "tip%08x%d", keyword.hashCode(), i));
            tip.setName(keyword + " " + (i + 1));
            LatLonPoint c = query.location;
            if (c != null) {
                // The AMap service searches real places; here tip i lies 300*(i+1) m from the
                // centre at bearings 72° apart, out to 1500 m for the fifth, with 111320 m taken
                // as one degree of latitude.
                double d = 300.0 * (i + 1), bearing = Math.toRadians((keyword.hashCode() & 0x7fffffff) % 360 + 72 * i);
                LatLonPoint p = new LatLonPoint(c.getLatitude() + d * Math.cos(bearing) / 111320.0,
                        c.getLongitude() + d * Math.sin(bearing) / (111320.0 * Math.cos(Math.toRadians(c.getLatitude()))));
                tip.setPostion(p);
                tip.setAddress(String.format(Locale.US, "at %.5f,%.5f", p.getLatitude(), p.getLongitude()));
            } else {
                tip.setAddress("");
            }
            tips.add(tip);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetInputtips(tips, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
