/*
 * Exercises the app's SQLite store through DbManager the way the app uses it. It checks the
 * schema's version and column order, and that login and bound-device rows are restored into a
 * fresh CarInfo session. It also covers per-owner sub-users without duplicates, per-user
 * navigation history, the device message log, and car model records. Several queries filter by
 * app.session's userName or loginId instead of an argument, so tests set the session before saving
 * or reading. They replace the session with a new CarInfo to stand for a restart.
 */
package com.jaltato.huodicar.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Tip;
import com.jaltato.huodicar.AppTest;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.bean.RecordInfo;
import com.jaltato.huodicar.common.CarInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's local store (DatabaseHelper's schema, DbManager's queries) as the app's jobs use it, table by table. */
public class DbManagerTest extends AppTest {

    private PhoneApplication app;
    private DbManager db;

    @Before
    public void start() {
        // The DbManager is the application's own, so what it saves is what restoreLoginState and
        // restoreDeviceBinding read later.
        app = (PhoneApplication) RuntimeEnvironment.getApplication();
        db = app.getDbHelper();
    }

    @Test
    public void schemaHasTheTablesAndColumnsTheQueriesUse() {
        SQLiteDatabase sql = new DatabaseHelper(app).getReadableDatabase();
        // getVersion returns the helper's schema version, so a schema change that raises it must
        // also change this expectation.
        assertEquals(9, sql.getVersion());
        String[][] tables = {
                {"user_message", "_id time user_name user_password bind_device_number bt_imei bt_mac device_number bind_user_type token login_id device_nike device_type device_iccid device_version device_selector device_imei car_type_name"},
                {"user_sub_message", "_id time user_name user_name_sub bind_device_number"},
                {"car_message", "_id time car_color car_number bind_device_number user_name car_logo car_xinghao car_image_url car_image_id"},
                {"navi_message", "_id time latitude longitude navi_adress navi_name user_name"},
                {"device_message", "_id time login_id device_msg user_name"}};
        for (String[] table : tables) {
            List<String> columns = new ArrayList<>();
            try (Cursor c = sql.rawQuery("PRAGMA table_info(" + table[0] + ")", null)) {
                while (c.moveToNext()) columns.add(c.getString(1));
            }
            // The table name is the assertion message, so a failure names the table whose columns
            // differ.
            assertEquals(table[0], Arrays.asList(table[1].split(" ")), columns);
        }
        sql.close();
    }

    @Test
    public void userMessageLoginAndBoundDevicesAreRestoredAfterARestart() {
        // login (HttpManager.login): the session gets the account, then the row is saved
        app.session.userName = "13800000001";
        app.session.loginId = "1001";
        app.session.password = "pass1234";
        // The session already holds the user name and password; saveLoginInfo stores the row with
        // token-a, and the restore reads both back.
        db.saveLoginInfo("13800000001", "1001", "token-a");
        // the user's devices (searchUserTerminals), then a bind through BLE/QR (bindDevice)
        db.insertDevice("13800000001", "1001", "1300000002", null, null, "5002", false, 0, 0);
        // Of the two rows for login 1001, this second one (with a name, a MAC and a last argument
        // of 1) is the one restoreDeviceBinding returns below.
        db.insertDevice("13800000001", "1001", "1300000001", "EM-BT2-A01", "02:00:00:00:00:01", "5001", false, 0, 1);
        // Both device rows share login_id 1001, so the lookup returns two: the second insert did
        // not replace the first.
        assertEquals(2, db.queryDeviceMessages("user_message", "login_id", "1001", "bind_device_number", null).size());
        db.saveCarName("1300000001", "雅迪 DE2");
        // The car record is saved by model name only, so carImageUrl reaches the session after the
        // restore by way of the model name saved for 1300000001 just above.
        db.saveCarRecord(null, null, "雅迪 DE2", -1, "http://service.example:8099/img/de2.png");

        // A new CarInfo stands for a restarted app, so every value asserted next must come from
        // the database and not from the fields set above.
        app.session = new CarInfo();
        assertTrue(app.restoreLoginState());
        assertEquals("1001", app.getLoginId());
        assertEquals("13800000001", app.session.userName);
        assertEquals("pass1234", app.session.password);
        assertEquals("token-a", app.session.loginToken);
        assertTrue(app.restoreDeviceBinding("1001"));
        assertEquals("1300000001", app.session.deviceId);
        assertEquals("02:00:00:00:00:01", app.session.bluetoothMac);
        assertEquals("http://service.example:8099/img/de2.png", app.session.carImageUrl);

        // unbind (MineFragment): the device's row is cleared, the other device is picked next time
        db.updateUser("13800000001", "1001", "", "", "", "", true, 0, "1300000001", 10000, "", "", "我的爱车", "", "", "0");
        app.session = new CarInfo();
        // The unbind wrote empty BT fields for 1300000001, so that row no longer wins and the
        // restore falls back to 1300000002.
        assertTrue(app.restoreDeviceBinding("1001"));
        assertEquals("1300000002", app.session.deviceId);

        // another login of the same user refreshes the token of the user's rows
        db.saveLoginInfo("13800000001", "1001", "token-b");
        app.session = new CarInfo();
        assertTrue(app.restoreLoginState());
        // The second saveLoginInfo replaced the stored token instead of leaving token-a, so the
        // restore now reads token-b.
        assertEquals("token-b", app.session.loginToken);

        // Once every row of the user is deleted, both restores report false into the freshly reset
        // session.
        db.delete("user_message", "user_name=?", new String[]{"13800000001"});
        app.session = new CarInfo();
        assertFalse(app.restoreLoginState());
        assertFalse(app.restoreDeviceBinding("1001"));
    }

    @Test
    public void subUsersAreAddedOncePerUserAndDevice() {
        // addSubUserOnce returns a positive value for a new (owner, sub-user, device) triple and
        // 100 for one already stored; a difference in any one of the three counts as new.
        int first = db.addSubUserOnce("13800000001", "13900000009", "1300000002");
        assertTrue(first > 0);
        assertEquals(100, db.addSubUserOnce("13800000001", "13900000009", "1300000002"));
        assertTrue(db.addSubUserOnce("13800000001", "13900000008", "1300000002") > 0);
        assertTrue(db.addSubUserOnce("13800000001", "13900000009", "1300000001") > 0);
        assertTrue(db.addSubUserOnce("13800000002", "13900000009", "1300000002") > 0);
        // getSubUsers lists the sub-users of one owner and device in the order they were added.
        assertEquals(Arrays.asList("13900000009", "13900000008"), db.getSubUsers("13800000001", "1300000002"));
        assertEquals(Arrays.asList("13900000009"), db.getSubUsers("13800000001", "1300000001"));

        // Deleting by owner and sub-user leaves that owner's other sub-user on the device in
        // place.
        db.delete("user_sub_message", "user_name=? and user_name_sub=?", new String[]{"13800000001", "13900000009"});
        assertEquals(Arrays.asList("13900000008"), db.getSubUsers("13800000001", "1300000002"));
        // clearTable empties the table for every owner, including the second owner's row that the
        // delete above did not touch.
        db.clearTable("user_sub_message");
        assertTrue(db.getSubUsers("13800000002", "1300000002").isEmpty());
    }

    @Test
    public void navigationHistoryIsTheUsersNewestFirstOncePerAddress() {
        // saveNaviMessage and queryNaviList work on the session's user, so userName must be set
        // before either call.
        app.session.userName = "13800000001";
        db.saveNaviMessage(tip("南山区科技园", 22.5405, 113.9534));
        db.saveNaviMessage(tip("福田区深南大道", 22.5431, 114.0579));
        // Saving the same address again adds no row: three saves give two entries, and the
        // repeated address comes first.
        db.saveNaviMessage(tip("南山区科技园", 22.5405, 113.9534));
        List<Tip> history = db.queryNaviList(null, true);
        assertEquals(2, history.size());
        assertEquals("南山区科技园", history.get(0).getAddress());
        assertEquals(22.5405, history.get(0).getPoint().getLatitude(), 1e-9);
        assertEquals(113.9534, history.get(0).getPoint().getLongitude(), 1e-9);

        // Another user sees none of the first user's history, and after clearTable the first user
        // sees none either.
        app.session.userName = "13800000002";
        assertTrue(db.queryNaviList(null, true).isEmpty());
        db.clearTable("navi_message");
        app.session.userName = "13800000001";
        assertTrue(db.queryNaviList(null, true).isEmpty());
    }

    @Test
    public void deviceMessageLogKeepsTheUsersMessagesAndReusesOnesOlderThanAMonth() {
        // Times are relative to now so the month boundary holds whenever the test runs: 40 days
        // back is older than a month, the rest is within it.
        long now = System.currentTimeMillis();
        logMessages("13800000002", "1002", "退出登录", now);
        logMessages("13800000001", "1001", "退出登录", now - 40L * 24 * 3600 * 1000);
        // After these two saves the user's log holds one entry, the second message with its own
        // time; neither the 40-day-old message nor the first save's message is listed.
        db.saveDeviceMessage(new Announcement("13800000001", "1001", "操作成功", now), 0);
        db.saveDeviceMessage(new Announcement("13800000001", "1001", "蓝牙加锁成功", now - 1000), 1);
        // The query filters by the session's user, so the other user's message logged first stays
        // out of this list.
        List<Announcement> log = db.queryDeviceMessageList("time desc", true);
        assertEquals(1, log.size());
        assertEquals("蓝牙加锁成功", log.get(0).getUrl());
        assertEquals(now - 1000, log.get(0).getTimestamp());

        // A new message within the month adds a row, and time desc puts it first.
        db.saveDeviceMessage(new Announcement("13800000001", "1001", "退出登录", now), 1);
        log = db.queryDeviceMessageList("time desc", true);
        assertEquals(2, log.size());
        assertEquals("退出登录", log.get(0).getUrl());
        // Switching the session to the other user without saving shows that user's single message,
        // logged at the start.
        logMessages("13800000002", "1002", null, 0);
        assertEquals(1, db.queryDeviceMessageList("time desc", true).size());
    }

    /** As the screens do: the session's user logs a message (when one is given). */
    private void logMessages(String user, String loginId, String message, long time) {
        app.session.userName = user;
        app.session.loginId = loginId;
        if (message != null) db.saveDeviceMessage(new Announcement(user, loginId, message, time), 1);
    }

    @Test
    public void carRecordsAreOnePerModelWithTheLatestImage() {
        // Before any save the query returns null, not an empty record.
        assertNull(db.queryCarType("雅迪 DE2", true));
        db.saveCarRecord(null, null, "雅迪 DE2", -1, "http://service.example:8099/img/de2.png");
        db.saveCarRecord(null, null, "爱玛 A500", -1, "http://service.example:8099/img/a500.png");
        // A second save of the same model replaces its image instead of adding a record.
        db.saveCarRecord(null, null, "雅迪 DE2", -1, "http://service.example:8099/img/de2-new.png");
        // A record with an empty model name is not kept, so the list holds only the two named
        // models.
        db.saveCarRecord(null, null, "", -1, "http://service.example:8099/img/none.png");
        RecordInfo car = db.queryCarType("雅迪 DE2", true);
        // RecordInfo's code carries the saved -1 as text, and its status carries the image URL.
        assertEquals("-1", car.getCode());
        assertEquals("http://service.example:8099/img/de2-new.png", car.getStatus());
        assertEquals(2, db.queryCarList().size());
    }

    /**
     * Builds a Tip whose name and address are the same text, with the point given latitude first
     * as saveNaviMessage stores it.
     */
    private static Tip tip(String address, double lat, double lng) {
        Tip tip = new Tip();
        tip.setName(address);
        tip.setAddress(address);
        tip.setPostion(new LatLonPoint(lat, lng));
        return tip;
    }
}
