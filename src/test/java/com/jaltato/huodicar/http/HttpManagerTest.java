/*
 * Calls HttpManager's requests against the fleet server that StandIns starts before each test, and
 * checks what each listener receives. The requests cover positions, tracks, trips, terminals,
 * bindings, fences, alarms, remote commands, shops, SIM renewal and the device config. Listeners
 * are dynamic proxies that record each callback, as its method name followed by its arguments,
 * into one shared list. reply() runs the main looper until an entry arrives and takes them in
 * arrival order. Most tests log in, check the success case, then stop the fleet and check that the
 * same request reports fail.
 */
package com.jaltato.huodicar.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.R;
import com.jaltato.huodicar.activitys.XufeiActivity;
import com.jaltato.huodicar.bean.CarPosition;
import com.jaltato.huodicar.bean.Coordinate;
import com.jaltato.huodicar.bean.DeviceGroup;
import com.jaltato.huodicar.bean.DeviceMsg;
import com.jaltato.huodicar.bean.FenceConfig;
import com.jaltato.huodicar.bean.ScoredItem;
import com.jaltato.huodicar.bean.ShopInfo;
import com.jaltato.huodicar.bean.TerminalInfo;
import com.jaltato.huodicar.bean.TripSummary;
import com.jaltato.huodicar.common.CarInfo;
import com.jaltato.huodicar.http.interfaces.HttpResultListener.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/** HttpManager's jobs against the fleet stand-in: each reply turned into the beans the screens read. */
@SuppressWarnings("unchecked")
public class HttpManagerTest extends AppTest {

    private PhoneApplication app;
    private HttpManager http;
    /**
     * Shared by every proxy listener; reply() removes entries from the front, so each test reads
     * its callbacks one at a time.
     */
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Runs before every test, so a fleet stopped at the end of one test is started again for
        // the next.
        StandIns.startFleet(0, StandIns.DEFAULT_DATA);
        StandIns.pointApp();
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        http = HttpManager.getInstance(app);
    }

    /** A listener of the type that records each call as {method, args...}. */
    private <T> T listener(Class<T> type) {
        // The handler returns null for every call, which suits callbacks that return nothing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            List<Object> call = new ArrayList<>(Arrays.asList(method.getName()));
            // args is null for a method without parameters, so only the name is recorded then.
            if (args != null) call.addAll(Arrays.asList(args));
            calls.add(call.toArray());
            return null;
        });
    }

    /** The next listener call, the main looper run until it comes (10 s at most). */
    private Object[] reply() throws InterruptedException {
        await(() -> !calls.isEmpty());
        // Only the oldest entry is taken; later callbacks stay queued for the next reply().
        return calls.remove(0);
    }

    /** Runs the main looper while the app's threads work, until the condition holds (10 s at most). */
    private void await(BooleanSupplier shown) throws InterruptedException {
        // The deadline caps the wait at 10 s; idle() runs the work posted to the main thread, and
        // the short sleep lets background threads progress.
        long end = System.currentTimeMillis() + 10000;
        while (!shown.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held before the deadline.
        assertTrue(shown.getAsBoolean());
    }

    private void logIn(String user, String password) throws InterruptedException {
        http.login(user, password, 1, listener(HttpLoginListener.class));
        // The first element is the callback's method name, so this checks that the success
        // callback came.
        assertEquals("success", reply()[0]);
    }

    @Test
    public void lastPositionIsTheCarsLatestPointLatitudeFirst() throws Exception {
        logIn("13800000001", "pass1234");
        http.queryCarLastPosition(new String[]{"1300000002"}, listener(HttpQueryCarLastPosition.class));
        Object[] r = reply();
        assertEquals("success", r[0]);
        // ScoredItem's fields are reused: latitude and longitude hold the point, code and label
        // hold two reply values as text, name holds the time as yyyy-MM-dd HH:mm:ss, and isChecked
        // holds the lock.
        ScoredItem car = ((List<ScoredItem>) r[1]).get(0);
        assertEquals(23.1326, car.getLatitude(), 1e-9);
        assertEquals(113.2681, car.getLongitude(), 1e-9);
        assertEquals("302.0", car.getCode());
        assertEquals("64", car.getLabel());
        assertTrue(car.getName(), car.getName().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(car.isEnabled() && !car.isChecked() && car.isVisible());

        // With the fleet stopped the request still ends in a callback, the fail one.
        StandIns.stopFleet();
        http.queryCarLastPosition(new String[]{"1300000002"}, listener(HttpQueryCarLastPosition.class));
        assertEquals("fail", reply()[0]);
    }

    @Test
    public void trackIsThePointsInMotionWithTheServersTotal() throws Exception {
        logIn("13800000001", "pass1234");
        // as LocusReportFragment asks: the last day, in its time format
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The window is the last 24 hours in the screen's format, taken from the clock, so the
        // points returned must be dated within it.
        String from = format.format(System.currentTimeMillis() - 24 * 3600 * 1000L), to = format.format(System.currentTimeMillis());
        http.queryVehicleTrack("1300000001", from, to, 0, 20, listener(HttpQueryVehicleTrackListener.class));
        Object[] r = reply();
        assertEquals("success", r[0]);
        List<ScoredItem> points = (List<ScoredItem>) r[1];
        // r[2] is the server's total, 6, while only 4 points come back: points not in motion are
        // dropped, and the total is passed on as the server gave it.
        assertEquals(6, r[2]);
        assertEquals(4, points.size());
        assertEquals(22.5442, points.get(0).getLatitude(), 1e-9);
        assertEquals(114.0591, points.get(0).getLongitude(), 1e-9);
        assertEquals(18.5, points.get(0).getScore(), 1e-9);
        // The time text has no ISO T separator, so the reply's time was reformatted.
        assertFalse(points.get(0).getName().contains("T"));

        // An unknown device id reports fail, as a stopped server does.
        http.queryVehicleTrack("1399999999", from, to, 0, 20, listener(HttpQueryVehicleTrackListener.class));
        assertEquals("fail", reply()[0]);
        StandIns.stopFleet();
        http.queryVehicleTrack("1300000001", from, to, 0, 20, listener(HttpQueryVehicleTrackListener.class));
        assertEquals("fail", reply()[0]);
    }

    @Test
    public void tripsAreNewestFirstWithStartAndEndPoints() throws Exception {
        logIn("13800000001", "pass1234");
        http.searchTripTrack("1300000001", 0, 10, listener(HttpSearchTripTrackListener.class));
        Object[] r = reply();
        assertEquals("success", r[0]);
        List<TripSummary> trips = (List<TripSummary>) r[1];
        // Two trips come back newest first, and only the first is checked field by field.
        assertEquals(2, trips.size());
        TripSummary trip = trips.get(0);
        // TripSummary's fields are reused: plate and driver hold the start and end addresses,
        // phone and company the start and end times, and the four coordinates the endpoints.
        assertEquals("南山区科技园", trip.getPlate());
        assertEquals("福田区深南大道", trip.getDriver());
        assertEquals("2024-05-20 18:10:00", trip.getPhone());
        assertEquals("2024-05-20 18:40:00", trip.getCompany());
        assertEquals(22.5405, trip.getStartLat(), 1e-9);
        assertEquals(113.9534, trip.getStartLng(), 1e-9);
        assertEquals(22.5431, trip.getEndLat(), 1e-9);
        assertEquals(114.0579, trip.getEndLng(), 1e-9);
        assertEquals(11600, trip.getDuration(), 1e-9);

        http.searchTripTrack("1300000002", 0, 10, listener(HttpSearchTripTrackListener.class));
        // A device without trips gives emptyData, a callback separate from fail.
        assertEquals("emptyData", reply()[0]);
        StandIns.stopFleet();
        http.searchTripTrack("1300000001", 0, 10, listener(HttpSearchTripTrackListener.class));
        assertEquals("fail", reply()[0]);
    }

    @Test
    public void terminalsAreListedBoundAndUnboundWithTheServersRefusals() throws Exception {
        logIn("13800000001", "pass1234");
        http.searchUserTerminals(1001, 0, listener(HttpSearchDeviceListener.class));
        Object[] r = reply();
        assertEquals("success", r[0]);
        // Only the terminals of login 1001 come back, and DeviceMsg's remark holds a time.
        DeviceMsg mine = ((List<DeviceMsg>) r[1]).get(0);
        assertEquals(1, ((List<?>) r[1]).size());
        assertEquals("1300000002", mine.getTerminalId());
        assertEquals("我的爱车", mine.getTerminalName());
        assertEquals("5002", mine.getTerminalNo());
        assertEquals("2024-05-01 10:00:00", mine.getRemark());

        // Binding sets session.deviceId at once, and the fleet records the user; binding the same
        // device again still succeeds.
        http.bindDevice(1001, "1300000001", "", listener(HttpBindingDeviceListener.class));
        assertEquals("success", reply()[0]);
        assertEquals("1300000001", app.session.deviceId);
        assertEquals(Arrays.asList("13800000001"), StandIns.fleet.boundUsers("1300000001"));
        http.bindDevice(1001, "1300000001", "", listener(HttpBindingDeviceListener.class));
        assertEquals("success", reply()[0]);
        http.bindDevice(1001, "1399999999", "", listener(HttpBindingDeviceListener.class));
        // A refusal passes the server's message as the second argument, compared exactly.
        assertEquals(Arrays.asList("fail", "不存在该设备号"), Arrays.asList(reply()));

        // Unbinding takes the terminal number instead of the device id; it clears session.bound
        // and the fleet's bound users, and a second unbind is refused.
        http.unbindDevice(1001, "5001", listener(HttpUnBindingDeviceListener.class));
        assertEquals("success", reply()[0]);
        assertFalse(app.session.bound);
        assertTrue(StandIns.fleet.boundUsers("1300000001").isEmpty());
        http.unbindDevice(1001, "5001", listener(HttpUnBindingDeviceListener.class));
        assertEquals(Arrays.asList("fail", "未绑定该设备"), Arrays.asList(reply()));
        StandIns.stopFleet();
        http.searchUserTerminals(1001, 0, listener(HttpSearchDeviceListener.class));
        assertEquals("fail", reply()[0]);
    }

    @Test
    public void fenceRoundTripsItsCentreAndRadius() throws Exception {
        logIn("13800000001", "pass1234");
        // as AddFenceActivity.buildFence makes it for the bound device
        TerminalInfo fence = new TerminalInfo("入围栏", "圆形", "家", 3, true, 0,
                new FenceConfig(new String[0], 500, new Coordinate[]{new Coordinate(114.0579, 22.5431)}),
                new DeviceGroup[]{new DeviceGroup("设备号", "包含", "", new String[]{})}, new String[]{"1300000002"});
        // A circular fence of radius 500 around one Coordinate given longitude first, for device
        // 1300000002.
        http.addFence(fence, listener(HttpAddFenceListener.class));
        assertEquals("success", reply()[0]);

        // as ElectronicFenceActivity lists them: by the terminal number, then each fence's details
        http.queryFenceOwner(0, 10, 5002, listener(HttpSearchFenceListener.class));
        Object[] r = reply();
        assertEquals("success", r[0]);
        // The fence query by terminal number 5002 returns parallel arrays of ids, links and times,
        // whose first entries feed getFenceDetails.
        int[] fenceIds = (int[]) r[1], links = (int[]) r[2];
        String[] times = (String[]) r[3];
        assertEquals(1, fenceIds.length);
        http.getFenceDetails(fenceIds[0], links[0], times[0], listener(HttpgetFenceDetailsListener.class));
        r = reply();
        assertEquals("success", r[0]);
        // CarPosition's fields are reused: carId holds the fence name, imageUrl its shape,
        // location the centre latitude first, mileage the radius, and direction the id deleteFence
        // takes.
        CarPosition shown = (CarPosition) r[1];
        assertEquals("家", shown.getCarId());
        assertEquals("圆形", shown.getImageUrl());
        assertEquals(22.5431, shown.getLocation().getLatitude(), 1e-9);
        assertEquals(114.0579, shown.getLocation().getLongitude(), 1e-9);
        assertEquals(500, shown.getMileage(), 1e-9);

        http.deleteFence(shown.getDirection(), listener(HttpDeleteFenceListener.class));
        assertEquals("success", reply()[0]);
        http.queryFenceOwner(0, 10, 5002, listener(HttpSearchFenceListener.class));
        // After its only fence is deleted, the terminal's query gives emptyData.
        assertEquals("emptyData", reply()[0]);
    }

    @Test
    public void alarmSettingsAreReadAndSetAndTheAlarmLogListed() throws Exception {
        logIn("13800000001", "pass1234");
        http.getNetWarnState(app.getLoginId(), listener(HttpWarnStateListener.class));
        Object[] r = reply();
        // successjson passes the raw JSON array; entry 1 is the setting for alarm type 8, and
        // turning it off makes its Valid false on the next read.
        assertEquals("successjson", r[0]);
        assertEquals(8, ((JSONArray) r[1]).getJSONObject(1).getInt("AlarmTypeCode"));
        assertTrue(((JSONArray) r[1]).getJSONObject(1).getBoolean("Valid"));
        http.setNetWarnState(app.getLoginId(), 8, false, listener(HttpWarnStateListener.class));
        assertEquals("success", reply()[0]);
        http.getNetWarnState(app.getLoginId(), listener(HttpWarnStateListener.class));
        assertFalse(((JSONArray) reply()[1]).getJSONObject(1).getBoolean("Valid"));

        // as MsgInfoActivity asks: fence and vibration alarms of the bound device
        http.getNetWarnList("1300000002", 0, 500, new ArrayList<>(Arrays.asList(8, 6)), false, listener(HttpWarnStateListener.class));
        r = reply();
        assertEquals("successjson", r[0]);
        JSONArray log = (JSONArray) r[1];
        // The log holds one entry for each of the two type codes asked for, in the order listed,
        // with the alarm and terminal names.
        assertEquals(2, log.length());
        assertEquals("围栏报警", log.getJSONObject(0).getString("AlarmName"));
        assertEquals("电动车", log.getJSONObject(0).getString("TerminalName"));
        assertEquals("震动报警", log.getJSONObject(1).getString("AlarmName"));
        StandIns.stopFleet();
        http.getNetWarnList("1300000002", 0, 500, new ArrayList<>(Arrays.asList(8, 6)), false, listener(HttpWarnStateListener.class));
        assertEquals("fail", reply()[0]);
    }

    @Test
    public void remoteCommandSucceedsOnlyWhenTheTerminalCarriesItOut() throws Exception {
        logIn("13800000001", "pass1234");
        http.sendRemoteCommand("1300000002", "车辆控制", "控制标志", 1, 30000, listener(HttpRemoteControlListener.class));
        // success comes only after the terminal reports the command carried out; the next position
        // then reports the lock through isChecked.
        assertEquals("success", reply()[0]);
        http.queryCarLastPosition(new String[]{"1300000002"}, listener(HttpQueryCarLastPosition.class));
        assertTrue(((List<ScoredItem>) reply()[1]).get(0).isChecked());                 // the position now reports the lock
        // 1300000003 is bound first so the refusal that follows comes from the terminal being
        // offline and not from ownership.
        http.bindDevice(1001, "1300000003", "", listener(HttpBindingDeviceListener.class));
        assertEquals("success", reply()[0]);
        http.sendRemoteCommand("1300000003", "点火控制", "IgnitionControl", 1, 30000, listener(HttpRemoteControlListener.class));
        assertEquals(Arrays.asList("fail", "设备不在线"), Arrays.asList(reply()));
        // The server refuses 1300000001 before reaching any terminal, so the fleet's command log
        // below holds only the two commands it forwarded.
        http.sendRemoteCommand("1300000001", "点火控制", "IgnitionControl", 1, 30000, listener(HttpRemoteControlListener.class));
        assertEquals(Arrays.asList("fail", "无权操作该设备"), Arrays.asList(reply()));
        // Each forwarded command with its argument name and value joined into a JSON object, then
        // the terminal's result.
        assertEquals(Arrays.asList("1300000002 车辆控制 {\"控制标志\":1} -> 执行成功", "1300000003 点火控制 {\"IgnitionControl\":1} -> 设备不在线"),
                StandIns.fleet.commands());
        StandIns.stopFleet();
        http.sendRemoteCommand("1300000002", "车辆控制", "控制标志", 1, 30000, listener(HttpRemoteControlListener.class));
        assertEquals("fail", reply()[0]);
    }

    @Test
    public void shopListsAreFilledByTypeAndAShopsInfoDecoded() throws Exception {
        // One request, with no login, fills four of the application's shop lists by category and
        // leaves the advertising list empty.
        http.getShopListByType(1, listener(HttpShoppingListener.class));
        assertEquals(Arrays.asList("success", 1), Arrays.asList(reply()));
        assertEquals("头盔", app.carShops.get(0).name);
        assertEquals("充电器", app.peijianShops.get(0).name);
        assertEquals("附近维修点", app.nearbyShops.get(0).name);
        assertEquals("保险服务", app.shopList.get(0).name);
        assertTrue(app.advShops.isEmpty());
        ShopInfo helmet = app.carShops.get(0);
        assertEquals("福田区深南大道 1 号", helmet.storeAddress);
        assertEquals("http://service.example:8099/img/shop11.png", helmet.image);

        http.getShopInfo(helmet.id, listener(HttpShoppingListener.class));
        Object[] r = reply();
        assertEquals("successInfo", r[0]);
        assertEquals("轻量头盔，四季通用", ((ShopInfo) r[1]).details);
        assertEquals("http://service.example:8099/img/shop11-1.png", ((ShopInfo) r[1]).photoUrl);
        http.getShopInfo(app.nearbyShops.get(0).id, listener(HttpShoppingListener.class));
        r = reply();
        assertEquals("successInfo", r[0]);
        assertEquals("营业时间 9:00-18:00", ((ShopInfo) r[1]).details);
        StandIns.stopFleet();
        http.getShopListByType(1, listener(HttpShoppingListener.class));
        assertEquals("fail", reply()[0]);
        // A failed refresh leaves the lists loaded earlier untouched.
        assertEquals("头盔", app.carShops.get(0).name);
    }

    @Test
    public void simScreenShowsTheCardAndPackagesAndARenewalAsAnUnpaidOrder() throws Exception {
        // The SIM screen reads the device and ICCID from the session, so both are set before the
        // activity is built.
        app.session.deviceId = "1300000003";
        app.session.iccid = "89860012345678901234";
        Activity screen = Robolectric.buildActivity(XufeiActivity.class).setup().get();
        TextView card = screen.findViewById(R.id.xufei_card_info), order = screen.findViewById(R.id.xufei_order);
        ListView packages = screen.findViewById(R.id.xufei_packages);
        // The card status and the two packages come from separate replies, so the wait needs both.
        await(() -> card.getText().toString().contains("正常") && packages.getCount() == 2);
        assertTrue(card.getText().toString(), card.getText().toString().contains("到期日期：2025-12-31"));
        assertEquals("月包 1GB  ¥10.0", packages.getItemAtPosition(0));

        // Choosing a package opens a confirmation dialog, and its confirm button submits the
        // renewal.
        shadowOf(packages).performItemClick(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        await(() -> order.getText().toString().contains("月包"));
        assertEquals("续费订单已提交\n月包 1GB  ¥10.0", order.getText().toString());
        List<JSONObject> orders = StandIns.fleet.renewOrders();
        assertEquals(1, orders.size());
        // The order is recorded unpaid, with payState 0.
        assertEquals(0, orders.get(0).getInt("payState"));

        StandIns.stopFleet();
        shadowOf(packages).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        // With the fleet down, the same flow ends with a message in the order view starting with
        // 续费失败.
        await(() -> order.getText().toString().startsWith("续费失败"));
    }

    @Test
    public void advancedPasswordComesFromTheDeviceConfig() throws Exception {
        http.getNetConfig(listener(HttpNetConfigListener.class));
        // The password arrives as the second argument of the success_password callback.
        assertEquals(Arrays.asList("success_password", "168168"), Arrays.asList(reply()));
        StandIns.stopFleet();
        http.getNetConfig(listener(HttpNetConfigListener.class));
        assertEquals("fail", reply()[0]);
    }
}
