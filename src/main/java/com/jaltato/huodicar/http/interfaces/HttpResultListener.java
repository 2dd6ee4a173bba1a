package com.jaltato.huodicar.http.interfaces;

import com.jaltato.huodicar.bean.CarPosition;
import com.jaltato.huodicar.bean.DeviceLocation;
import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.bean.ScoredItem;
import com.jaltato.huodicar.bean.ShopInfo;
import com.jaltato.huodicar.bean.TripSummary;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Result listeners of the HttpManager requests. fail always carries a message (the server's
 * Message, an exception message or the transport error).
 */
public interface HttpResultListener {

    interface HttpAddFenceListener {
        void success();

        void fail(String msg);
    }

    interface HttpBindingDeviceListener {
        void success();

        void fail(String msg);
    }

    interface HttpDeleteFenceListener {
        void success();

        void fail(String msg);
    }

    interface HttpGetDeviceStatus {
        void success(List<DeviceLocation> devStatuses);

        void fail(String msg);
    }

    interface HttpLoginListener {
        void success();

        void fail(String msg);
    }

    interface HttpModifyPasswordListener {
        void success();

        void fail(String msg);
    }

    interface HttpNetConfigListener {
        void success(int flag);

        void successList(ArrayList<Object> objs);

        void success_password(String pas);

        void fail(String msg);
    }

    interface HttpQueryCarLastPosition {
        void success(List<ScoredItem> list);

        void fail(String msg);
    }

    interface HttpQueryVehicleTrackListener {
        /**
         * @param totalCount the server's total count, which can be larger than the list (points
         *                   without speed are dropped)
         */
        void success(List<ScoredItem> records, int totalCount);

        void fail(String msg);
    }

    interface HttpRegisterListener {
        void success();

        void fail(String msg);
    }

    interface HttpRemoteControlListener {
        void success();

        void fail(String msg);
    }

    interface HttpSearchDeviceListener {
        void success(List<DeviceMsg> list);

        void fail(String msg);
    }

    interface HttpSearchFenceListener {
        /**
         * Parallel arrays: index i of each belongs to the same fence.
         */
        void success(int[] fenceIds, int[] ids, String[] createTimes);

        void emptyData();

        void fail(String msg);
    }

    interface HttpSearchTripTrackListener {
        void success(List<TripSummary> trips);

        void emptyData();

        void fail(String msg);
    }

    interface HttpShoppingListener {
        void success(int code);

        void successInfo(ShopInfo shopInfo);

        void successList(ArrayList<Object> list);

        void fail(String msg);
    }

    interface HttpSimInfoListener {
        void success(ArrayList<HashMap<String, Object>> packages);

        void success_Siminfo(HashMap<String, Object> simInfo);

        void fail(String msg);
    }

    interface HttpUnBindingDeviceListener {
        void success();

        void fail(String msg);
    }

    interface HttpWarnStateListener {
        /**
         * Success with no data.
         */
        void success();

        void successjson(JSONArray array);

        void fail(String msg);
    }

    interface HttpgetFenceDetailsListener {
        void success(CarPosition fence);

        void fail(String msg);
    }
}
