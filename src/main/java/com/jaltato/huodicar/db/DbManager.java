/*
 * Keeps the app's local SQLite records of user accounts, sub-users, cars, device messages and
 * navigation history, through one shared instance built on DatabaseHelper. Each public method gets
 * a database from the helper, usually runs inside a transaction, and in its finally block closes
 * the database unless keepOpen is set or an isClosed flag says not to. Several methods read the
 * current login from app.session (userName, loginId, password, imei and so on), so the session
 * must be filled before they run. Higher-level saves such as saveCarRecord, saveNaviMessage,
 * addSubUserOnce, registerUser and insertDevice first call this class's own query methods and then
 * write, and each of those calls opens and closes the database separately. Failures are mostly
 * caught and logged, so callers see an empty list, null or false rather than an exception.
 */
package com.jaltato.huodicar.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Tip;
import com.jaltato.huodicar.PhoneApplication;
import com.jaltato.huodicar.bean.Announcement;
import com.jaltato.huodicar.bean.RecordInfo;
import com.jaltato.huodicar.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Suppresses the lint warning that getColumnIndex may return -1; every read here looks up columns
 * by name and indexes the cursor with the result directly.
 */
@SuppressLint("Range")
public class DbManager {
	private static final String TAG = "DBManager";
	/**
	 * Private and never assigned in this class, so it stays false and every close that checks it
	 * does close the database.
	 */
	private static boolean keepOpen = false;

	/**
	 * Application object whose session fields supply the current user name, login id, password and
	 * device details to the queries and inserts.
	 */
	private PhoneApplication app;
	// 数据库管理
	DatabaseHelper dbHelper;

	private static DbManager instance = null;

	private DbManager(Context context) {
		dbHelper = new DatabaseHelper(context);
		// The application context must be a PhoneApplication, since the cast requires it.
		app = (PhoneApplication) context.getApplicationContext();
	}

	/**
	 * The first call builds the instance from the given context; later calls ignore their argument
	 * and return that same object.
	 */
	public static DbManager getInstance(Context context) {
		if (instance == null) {
			instance = new DbManager(context);
		}
		return instance;
	}

	/**
	 * Runs raw SQL and turns every row into a map from column name to string value; any exception
	 * stops reading and returns the rows collected so far, or an empty list.
	 */
	private synchronized ArrayList<HashMap<String, String>> querySql(
			String sql, String[] selectionArgs) {
		ArrayList<HashMap<String, String>> mList = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			// 查询获得游标
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			// 获得所有列
			int clos_len = cursor.getColumnCount();
			LogUtils.info(TAG, "querySQLite()方法中获得总列数clos_len：" + clos_len);
			while (cursor.moveToNext()) {
				// clos_len：表示总列数量
				HashMap<String, String> map = new HashMap<String, String>();
				for (int i = 0; i < clos_len; i++) {
					String cols_name = cursor.getColumnName(i);
					String cols_value = cursor.getString(cursor
							.getColumnIndex(cols_name));
					// A null column becomes an empty string, so a row with _id 3 and a null
					// car_logo maps to {_id=3, car_logo=} and callers never see null values.
					if (cols_value == null) {
						cols_value = "";
					}
					LogUtils.info("TAG:", "while循环下面的for循环拿到的数据clos_value为："
							+ cursor.getString(cursor.getColumnIndex(cols_name)));
					map.put(cols_name, cols_value);
				}
				mList.add(map);
			}
		} catch (Exception e) {
			// 其他异常
		} finally {
			// The database is closed after each query because keepOpen stays false.
			if (db != null && !keepOpen) {
				db.close();
			}
		}
		return mList;
	}

	/**
	 * Returns true only when execSQL finished without throwing; any failure is printed and
	 * reported as false.
	 */
	private synchronized boolean execSql(String sql, Object[] args) {
		boolean flag = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.execSQL(sql, args);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null && !keepOpen) {
				db.close();
			}
		}
		return flag;
	}

	// 保存汽车信息
	public void saveCarRecord(String user_name, String car_number,
			String car_xinghao, int car_logo, String car_image_url) {
		// An empty model name saves nothing, because the model is the key used to find an existing
		// car row.
		if (TextUtils.isEmpty(car_xinghao)) {
			return;
		}
		// Looks for a row with the same model; true lets that lookup close the database before the
		// insert or update reopens it.
		RecordInfo car_msg = queryCarType(car_xinghao, true);
		// A new model is inserted with all its details; for a known model only a non-empty image
		// URL is written, and the other arguments are dropped, so saving model "X" again with a
		// new URL changes just car_image_url.
		if (car_msg == null) {
			addCarMsg(user_name, car_number, car_xinghao, String.valueOf(car_logo), car_image_url);
		} else {
			if (!TextUtils.isEmpty(car_image_url)) {
				updateCarImageUrl(car_xinghao, car_image_url);
			}
		}
	}

	/**
	 * Inserts one car_message row in a transaction; optional fields are added only when non-empty,
	 * and time is always set to the current milliseconds.
	 */
	private boolean addCarMsg(String user_name, String car_number, String car_xinghao, String car_logo, String car_image_url) {
		if (TextUtils.isEmpty(car_xinghao)) {
			return false;
		}
		SQLiteDatabase db = null;
		boolean flag = false;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			ContentValues cv = new ContentValues();
			if (!TextUtils.isEmpty(user_name)) {
				cv.put("user_name", user_name);
			}
			if (!TextUtils.isEmpty(car_number)) {
				cv.put("car_number", car_number);
			}
			cv.put("car_xinghao", car_xinghao);
			if (!TextUtils.isEmpty(car_logo)) {
				cv.put("car_logo", car_logo);
			}
			if (!TextUtils.isEmpty(car_image_url)) {
				cv.put("car_image_url", car_image_url);
			}
			cv.put("time", System.currentTimeMillis());
			// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, without
			// throwing.
			long result = db.insert("car_message", null, cv);
			LogUtils.info(TAG, "--InsertCarMsg--result = " + result);
			cv.clear();
			// flag becomes true only when the returned row id is exactly 0.
			if (result == 0) {
				flag = true;
			}
			// The transaction is committed even when insert returned -1, since that failure shows
			// only in the return value.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.i(TAG, "addCarMsg:----error----" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
				if (!keepOpen) {
					db.close();
				}
			}
		}
		return flag;
	}

	/**
	 * Reads every car_message row, for all users, and keeps the model, logo and image URL of each
	 * as a RecordInfo.
	 */
	public List<RecordInfo> queryCarList() {
		List<RecordInfo> recordList = new ArrayList<>();
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			db.beginTransaction();

			Cursor cursor = db.query("car_message", null,
					null,
					null, null, null, null);
			// The other column reads only fetch values; a read that throws ends the loop, and the
			// list built so far is returned.
			while (cursor.moveToNext()) {
				//car_message数据库
				cursor.getString(cursor.getColumnIndex("user_name"));
				cursor.getString(cursor.getColumnIndex("car_number"));
				String car_logo = cursor.getString(cursor.getColumnIndex("car_logo"));
				cursor.getString(cursor.getColumnIndex("car_color"));
				cursor.getString(cursor.getColumnIndex("bind_device_number"));

				String car_xinghao = cursor.getString(cursor.getColumnIndex("car_xinghao"));
				String car_image_url = cursor.getString(cursor.getColumnIndex("car_image_url"));
				cursor.getLong(cursor.getColumnIndex("time"));
				recordList.add(new RecordInfo(car_xinghao, car_logo, car_image_url));
			}

			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
				// Closes the database without checking keepOpen.
				db.close();
			}
		}
		return recordList;
	}

	/**
	 * Inserts a sub-user link and returns the new row id as an int, or -1 when the insert throws;
	 * the catch returns before the final cast, but the finally block still ends the transaction.
	 */
	private int addSubUser(String user_name, String user_name_sub, String bind_device_number) {
		long result = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("user_name", user_name);
			cv.put("user_name_sub", user_name_sub);
			cv.put("time", System.currentTimeMillis());
			cv.put("bind_device_number", bind_device_number);
			result = db.insert("user_sub_message", null, cv);
			LogUtils.info(TAG, "--addSubUser--result = " + result + ",bind_device = " + bind_device_number);
			cv.clear();
			// Commits only for a positive row id, so an insert that returned -1 is rolled back by
			// endTransaction.
			if (result > 0) {
				db.setTransactionSuccessful();// 设置事务标志为成功，则在结束事务时才会提交事务，否则回滚事务
			}
		} catch (Exception e) {
			LogUtils.i(TAG, "--addSubUser-erorr--" + e.getMessage());
			return -1;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
		return (int) result;
	}

	// 更新用户信息
	public boolean updateUser(String userName, String loginId,
 String bindDeviceNumber,
			String btImei, String btMac, String deviceNumber, boolean isCover, int bindUserType,
			String where_bind_device_number, int _id, String device_imei,
			String device_iccid, String device_nike, String device_type,
			String device_version, String device_selector) {

		// result holds the number of updated rows; it stays -1 if the method leaves before the
		// update.
		long result = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put("time", System.currentTimeMillis());
			if (!TextUtils.isEmpty(loginId)) {
				cv.put("login_id", loginId);
			} else {
				// Returning from inside try still runs finally, which ends the transaction without
				// marking it successful, so a missing loginId or userName writes nothing and gives
				// false.
				return false;
			}

			if (!TextUtils.isEmpty(userName)) {
				cv.put("user_name", userName);
			} else {
				return false;
			}

			// With isCover true each device column is written even when the argument is null or
			// empty, which clears it; with isCover false only non-empty values replace stored
			// ones.
			if (!TextUtils.isEmpty(bindDeviceNumber) || isCover) {
				cv.put("bind_device_number", bindDeviceNumber);
			}

			if (!TextUtils.isEmpty(btImei) || isCover) {
				cv.put("bt_imei", btImei);
			}

			if (!TextUtils.isEmpty(btMac) || isCover) {
				cv.put("bt_mac", btMac);
			}

			if (!TextUtils.isEmpty(deviceNumber) || isCover) {
				cv.put("device_number", deviceNumber);
			}

			if (!TextUtils.isEmpty(device_type) || isCover) {
				cv.put("device_type", device_type);
			}

			if (!TextUtils.isEmpty(device_iccid) || isCover) {
				cv.put("device_iccid", device_iccid);
			}

			if (!TextUtils.isEmpty(device_imei) || isCover) {
				cv.put("device_imei", device_imei);
			}

			if (!TextUtils.isEmpty(device_nike) || isCover) {
				cv.put("device_nike", device_nike);
			}

			if (!TextUtils.isEmpty(device_version) || isCover) {
				cv.put("device_version", device_version);
			}

			if (!TextUtils.isEmpty(device_selector) || isCover) {
				cv.put("device_selector", device_selector);
			}

			// A bindUserType of 2 leaves bind_user_type unchanged; any other value is stored.
			if (bindUserType != 2) {
				cv.put("bind_user_type", bindUserType);
			}

			String key_id = null;
			String[] selectionArgs = null;
			String selection = "user_name" + "=? and "
					+ "login_id" + "=?";
			// 10000 means no row id was given. For _id 7 the filter becomes "user_name=? and
			// login_id=? and _id=?" with args {userName, loginId, "7"}; otherwise rows are matched
			// by name and login id, narrowed by bind_device_number when where_bind_device_number
			// is not null.
			if (_id != 10000) {
				key_id = "" + _id;
				selection += " and " + "_id" + "=?";
				selectionArgs = new String[] { userName, loginId, key_id };
			} else {
				if (where_bind_device_number == null) {
					selectionArgs = new String[] { userName, loginId };
				} else {
					selectionArgs = new String[] { userName, loginId,
							where_bind_device_number };
					selection += " and " + "bind_device_number" + "=?";
				}
			}

			// Every row matching the filter is updated, not just the first.
			result = db.update("user_message", cv, selection, selectionArgs);
			LogUtils.info(TAG, "--UpdateUser--result = " + result);
			cv.clear();
			// Unlike most writers here, this method ends the transaction but leaves the database
			// open.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.i(TAG, "--UpdateUser-erorr--" + e.getMessage());
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		// The result is true only when update reports zero changed rows.
		return result == 0 ? true : false;
	}

	public void saveDeviceMessage(Announcement lastAnnouncement, int msg_t) {
		// A msg_t of 0 stores nothing.
		if (msg_t == 0) {
			return;
		}
		// Reads the current user's messages oldest first; false keeps the database open for the
		// write that follows.
		List<Announcement> listAnnouncement = queryDeviceMessageList("time asc", false);
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			ContentValues values = new ContentValues();

			// The Announcement is stored as timestamp to time, title to user_name, description to
			// login_id and URL to device_msg; queryDeviceMessageList filters on user_name and
			// login_id equal to the session values, so the title and description decide which user
			// later sees this row.
			values.put("time", lastAnnouncement.getTimestamp());
			values.put("user_name", lastAnnouncement.getTitle());
			values.put("login_id", lastAnnouncement.getDescription());
			values.put("device_msg", lastAnnouncement.getUrl());

			// 最早的一条消息超过31天时覆盖它，否则新增
			if (listAnnouncement.size() > 0) {
				Announcement _item = listAnnouncement.get(0);
				long _time = _item.getTimestamp();
				long now = System.currentTimeMillis();
				// The 1000L makes the product long: 31*24*60*60 is 2,678,400 as an int, and the
				// final multiply gives 2,678,400,000 ms, which would not fit in an int.
				if (now - _time > 31 * 24 * 60 * 60 * 1000L) {
					// The oldest row is found by its exact time value, so every row sharing that
					// timestamp is overwritten with the new message.
					db.update("device_message", values,
							"time" + "=?",
							new String[] { String.valueOf(_time) });
					db.setTransactionSuccessful();
					// Returning here still runs the finally block, which ends the committed
					// transaction and closes the database.
					return;
				}
			}
			db.insert("device_message", null, values);

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
				if (!keepOpen) {
					db.close();
				}
			}
		}
	}

	// 保存导航地址记录
	public void saveNaviMessage(Tip tip) {
		// Without a logged-in user name nothing is recorded, since rows are tied to
		// app.session.userName.
		if (TextUtils.isEmpty(app.session.userName)) {
			return;
		}
		// Oldest first, so index 0 is the entry to replace when the history is full; false keeps
		// the database open.
		List<Tip> listAnnouncement = queryNaviList("time asc", false);
		SQLiteDatabase db = null;
		try {
			// Returns the stored address when any row, of any user, already has this address, or
			// null when none does.
			String aDress = (String) getDbValue("navi_message",
					"navi_adress", tip.getAddress(), "navi_adress", null);
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("user_name", app.session.userName);
			values.put("time", System.currentTimeMillis());
			// A Tip without a point throws here; the exception is caught and logged, and nothing
			// is saved.
			values.put("latitude", tip.getPoint().getLatitude());
			values.put("longitude", tip.getPoint().getLongitude());
			values.put("navi_name", tip.getName());
			values.put("navi_adress", tip.getAddress());

			if (TextUtils.isEmpty(aDress)) {
				// A new address is inserted while 50 or fewer entries exist; with 51 or more the
				// oldest entry's row is overwritten instead, so each user's history grows to 51
				// entries and then stays there.
				if (listAnnouncement.size() > 50) {
					long results = db.update("navi_message", values,
							"navi_adress" + "=?",
							new String[] { String.valueOf(listAnnouncement.get(0).getAddress()) });
					// Commits only when a row was actually overwritten; otherwise endTransaction
					// rolls back.
					if (results > 0) {
						db.setTransactionSuccessful();
					}
				} else {
					db.insert("navi_message", null, values);
					db.setTransactionSuccessful();
				}
			} else {
				// A known address is rewritten with the current user, time and coordinates, which
				// moves it to the top of the newest-first list.
				long results = db.update("navi_message", values,
						"navi_adress" + "=?",
						new String[] { tip.getAddress() });
				if (results > 0) {
					db.setTransactionSuccessful();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.i(TAG, "----error----" + e.getMessage());
		} finally {
			if (db != null) {
				LogUtils.i(TAG, "----close----");
				db.endTransaction();
				if (!keepOpen) {
					db.close();
				}
			}
		}
	}

	/**
	 * 清空表中的数据
	 * 
	 */
	public void clearTable(String table_name) {
		// Deletes every row whose _id is greater than 0; there is no try block, so a database
		// error reaches the caller.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(table_name, "_id" + ">?",
				new String[] { String.valueOf(0) });
		if (!keepOpen) {
			db.close();
		}
	}

	/**
	 * 根据条件删除数据
	 */
	public void delete(String table_name, String selection,
			String[] selectionArgs) {
		// Passes the filter straight to SQLite; a null selection deletes every row of the table.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete(table_name, selection, selectionArgs);
		if (!keepOpen) {
			db.close();
		}
	}

	/**
	 * Scans the whole table newest _id first and returns the resultKey value of the first row
	 * whose selectKey equals selectValue exactly, or null when no row qualifies.
	 */
	public Object getDbValue(String table_name, String selectKey, String selectValue,
			String resultKey, String bind_deivce) {
		Object result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Cursor cursor = db.query(table_name, null, null, null, null, null,
					"_id desc");
			if (null != cursor && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String selected = cursor.getString(cursor
							.getColumnIndex(selectKey));
					// Rows with an empty resultKey value are skipped, so if _id 5 has login_id "a"
					// and an empty token, and _id 3 has login_id "a" and token "t", the token
					// lookup returns "t".
					if (!TextUtils.isEmpty(selected)
							&& selected.equals(selectValue)) {
						String value = cursor.getString(cursor
								.getColumnIndex(resultKey));
						// When bind_deivce is given, the row's bind_device_number must also match
						// it, ignoring case.
						if (bind_deivce != null) {
							String bind_c = cursor.getString(cursor
									.getColumnIndex("bind_device_number"));
							if (!TextUtils.isEmpty(value)
									&& !TextUtils.isEmpty(bind_c)
									&& bind_deivce.equalsIgnoreCase(bind_c)
									) {
								result = value;
								break;
							}
						} else {
							if (!TextUtils.isEmpty(value)) {
								result = value;
								break;
							}
						}
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			LogUtils.i(TAG, "--getDBValue-erorr--" + e.getMessage());
		} finally {
			if (db != null && !keepOpen) {
				db.close();
			}
		}
		return result;
	}

	@SuppressLint("Range")
	public HashMap<String, String> getLoginUser() {
		HashMap<String, String> result = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Cursor cursor = db.query("user_message", null, null, null,
					null, null, "time desc");
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String login_id = cursor.getString(cursor
							.getColumnIndex("login_id"));
					if (TextUtils.isEmpty(login_id)) {
						continue;
					} else {
						result = new HashMap<String, String>();
						result.put("login_id", login_id);
						result.put(
								"user_name",
								cursor.getString(cursor
										.getColumnIndex("user_name")));
						result.put(
								"time",
								cursor.getString(cursor
										.getColumnIndex("time")));
						result.put(
								"token",
								cursor.getString(cursor
										.getColumnIndex("token")));
						result.put(
								"user_password",
								cursor.getString(cursor
										.getColumnIndex("user_password")));
						break;
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			LogUtils.i(TAG, "--GetIsLoginUser--erorr--" + e.getMessage());
		} finally {
			if (db != null && !keepOpen) {
				db.close();
			}
		}
		return result;
	}

	@SuppressLint("Range")
	public Cursor queryLoginRecord(String table_name, String selectKey, String selectValue) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		try {
			Cursor cursor = db.query(table_name, null, null, null, null, null,
					"_id desc");
			if (null != cursor && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String selected = cursor.getString(cursor
							.getColumnIndex(selectKey));
					if (!TextUtils.isEmpty(selected)
							&& selected.equals(selectValue)) {
						// Returning here skips the cursor.close below, which is how the caller
						// receives it still open.
						return cursor;
					}
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			LogUtils.i(TAG, "--IsLogin-erorr--" + e.getMessage());
		} finally {
			if (db != null && !keepOpen) {
				db.close();
			}
		}
		return null;
	}

	// 按条件查询用户绑定的设备信息
	@SuppressLint("Range")
	public ArrayList<HashMap<String, String>> queryDeviceMessages(String table_name,
			String selectKey, String selectValue, String resultKey, String bind_deivce) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
		String bind_dv = null;
		try {
			Cursor cursor = db.query(table_name, null, null, null, null, null,
					"_id desc");
			if (null != cursor && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String selected = cursor.getString(cursor
							.getColumnIndex(selectKey));
					if (TextUtils.isEmpty(selected) || !selected.equals(selectValue)) {
						continue;
					}

					String result = cursor.getString(cursor.getColumnIndex(resultKey));
					// With bind_deivce given, a row also needs a non-empty resultKey value and a
					// bind_device_number equal to bind_deivce ignoring case; without it, resultKey
					// is read but not checked.
					if (bind_deivce != null) {
						bind_dv = cursor.getString(cursor.getColumnIndex("bind_device_number"));
						if (TextUtils.isEmpty(result)) {
							continue;
						} else if (!bind_deivce.equalsIgnoreCase(bind_dv)) {
							continue;
						}
					}

					String user_name = cursor.getString(cursor
							.getColumnIndex("user_name"));
					HashMap<String, String> user = new HashMap<String, String>();
					// The matched selectKey value is always stored under the key login_id,
					// whatever column selectKey names.
					user.put("login_id", selected);
					user.put("user_name", user_name);
					user.put("bind_device_number",
							cursor.getString(cursor
									.getColumnIndex("bind_device_number")));
					user.put("bt_mac", cursor.getString(cursor
									.getColumnIndex("bt_mac")));
					user.put("device_nike", cursor.getString(cursor
									.getColumnIndex("device_nike")));
					user.put("device_imei", cursor.getString(cursor
									.getColumnIndex("device_imei")));
					user.put("device_iccid", cursor.getString(cursor
									.getColumnIndex("device_iccid")));
					user.put("device_type", cursor.getString(cursor
									.getColumnIndex("device_type")));
					user.put("device_version", cursor.getString(cursor
									.getColumnIndex("device_version")));
					user.put("device_selector", cursor.getString(cursor
									.getColumnIndex("device_selector")));
					user.put("bt_imei",
							cursor.getString(cursor.getColumnIndex("bt_imei")));
					user.put("car_type_name", cursor.getString(cursor
									.getColumnIndex("car_type_name")));
					results.add(user);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			LogUtils.i(TAG, "--QueryDBValue-erorr--" + e.getMessage());
		} finally {
			if (db != null && !keepOpen) {
				db.close();
			}
		}
		return results;
	}

	/**
	 * Sets the image URL on every car_message row with this model.
	 */
	private void updateCarImageUrl(String car_xinghao, String car_image_url) {
		updateColumn("car_message", "car_xinghao" + "=?",
				new String[] { car_xinghao }, "car_image_url", car_image_url);
	}

	/**
	 * Writes car_type_name on every user_message row bound to this device.
	 */
	public void saveCarName(String bind_device_number, String car_type) {
		updateColumn("user_message", "bind_device_number" + "=?",
				new String[] { bind_device_number }, "car_type_name",
				car_type);
	}

	/**
	 * Returns the sub-user names stored for user_name whose bound device equals bind_device_number
	 * exactly.
	 */
	public ArrayList<String> getSubUsers(String user_name, String bind_device_number) {
		SQLiteDatabase db = null;
		ArrayList<String> mList = new ArrayList<String>();
		try {
			db = dbHelper.getReadableDatabase();
			db.beginTransaction();
			String selection = "user_name" + "=? ";
			Cursor cursor = db.query("user_sub_message", null, selection,
					new String[] { user_name }, null, null, null);
			while (cursor.moveToNext()) {
				String bind_device = null;
				String user_name_sub = cursor.getString(cursor
						.getColumnIndex("user_name_sub"));
				bind_device = cursor.getString(cursor
						.getColumnIndex("bind_device_number"));
				// A null bind_device_number throws here once any row exists; the exception is
				// caught, so the list collected so far, which is then empty, is returned.
				if (bind_device_number.equals(bind_device)) {
					mList.add(user_name_sub);
				}
			}

			cursor.close();
			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
				if (!keepOpen) {
					db.close();
				}
			}
		}
		LogUtils.info(TAG, "----queryAllSubUser  queryAllSubUser----" + mList.size());
		return mList;
	}

	/**
	 * Lists the device messages whose user_name and login_id equal the session's, ordered by the
	 * raw orderby clause; isClosed says whether to close the database afterwards.
	 */
	public List<Announcement> queryDeviceMessageList(String orderby, boolean isClosed) {
		SQLiteDatabase db = null;
		List<Announcement> list = new ArrayList<Announcement>();
		try {
			db = dbHelper.getReadableDatabase();
			db.beginTransaction();
			Cursor cursor = db.query("device_message",
					null,
					"user_name" + "=? and " + "login_id" + "=?",
					new String[] { app.session.userName, app.session.loginId },
					null, null, orderby);
			while (cursor.moveToNext()) {
				String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
				String login_id = cursor.getString(cursor.getColumnIndex("login_id"));
				String device_msg = cursor.getString(cursor.getColumnIndex("device_msg"));
				long time = cursor.getLong(cursor.getColumnIndex("time"));
				// The constructor arguments follow the column mapping used by saveDeviceMessage.
				list.add(new Announcement(user_name, login_id, device_msg, time));
			}

			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
				if (isClosed && !keepOpen) {
					db.close();
				}
			}
		}
		return list;
	}

	/**
	 * Lists the current user's saved navigation places as Tips; a null orderby means newest first.
	 */
	public ArrayList<Tip> queryNaviList(String orderby, boolean isClosed) {
		ArrayList<Tip> mList = new ArrayList<Tip>();
		SQLiteDatabase db = null;
		if (orderby == null) {
			orderby = "time" + " desc";
		}
		try {
			db = dbHelper.getReadableDatabase();
			db.beginTransaction();
			Cursor cursor = db.query("navi_message",
					null,
					"user_name" + "=?",
					new String[] { app.session.userName }, null, null, orderby);
			while (cursor.moveToNext()) {
				String navi_name = cursor.getString(cursor.getColumnIndex("navi_name"));
				String navi_adress = cursor.getString(cursor.getColumnIndex("navi_adress"));
				cursor.getString(cursor.getColumnIndex("user_name"));
				double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
				double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
				// Stored latitude and longitude are joined back into the point that
				// saveNaviMessage split apart.
				LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
				Tip tip = new Tip();
				tip.setAddress(navi_adress);
				tip.setName(navi_name);
				tip.setPostion(latLonPoint);
				mList.add(tip);
			}

			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
				if (isClosed && !keepOpen) {
					db.close();
				}
			}
		}
		LogUtils.info(TAG, "----queryAllMsgNavi  queryAllMsgNavi----" + mList.size());
		return mList;
	}

	/**
	 * Returns the car row for a model, or null when none exists; when several rows share the
	 * model, the last one read wins.
	 */
	public RecordInfo queryCarType(String car_xinghao, boolean isClosed) {
		LogUtils.info(TAG, "--querySingCarDetail--" + car_xinghao);
		RecordInfo result = null;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			db.beginTransaction();
			Cursor cursor = db.query("car_message",
					null,
					"car_xinghao" + "=?",
					new String[]{car_xinghao},
					null, null, null);

			// Each pass replaces result, so with two rows for model "X" the second row's logo and
			// URL are returned.
			while (cursor.moveToNext()) {
				cursor.getString(cursor.getColumnIndex("user_name"));
				cursor.getString(cursor.getColumnIndex("car_number"));
				String car_logo = cursor.getString(cursor.getColumnIndex("car_logo"));
				cursor.getString(cursor.getColumnIndex("car_color"));
				cursor.getString(cursor.getColumnIndex("bind_device_number"));
				String car_xinghao_ret = cursor.getString(cursor.getColumnIndex("car_xinghao"));
				String car_image_url = cursor.getString(cursor.getColumnIndex("car_image_url"));
				cursor.getLong(cursor.getColumnIndex("time"));

				result = new RecordInfo(car_xinghao_ret, car_logo, car_image_url);
				LogUtils.info(TAG, "--querySingCarDetail ret--" + car_xinghao + "," + car_image_url + "," + car_logo);
			}

			cursor.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
				if (isClosed && !keepOpen) {
					db.close();
				}
			}
		}
		return result;
	}

	/**
	 * 查看该用户过往是否登录过该设备
	 * 
	 */
	public int addSubUserOnce(String userName, String subUserName, String bindDevice) {
		// Gets the newest row for this sub-user name, already positioned on it, or null when the
		// name is unknown.
		Cursor cursor = queryLoginRecord("user_sub_message", "user_name_sub", subUserName);
		if (cursor == null) {
			// A sub-user name never seen before is linked straight away, and the new row id or -1
			// is returned.
			return addSubUser(userName, subUserName, bindDevice);
		} else {
			// The do-while checks the current row first; later rows come from the unfiltered
			// table, which is why user_name_sub is compared again for each one.
			do {
				String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
				String bind_device = cursor.getString(cursor.getColumnIndex("bind_device_number"));
				if (user_name.equals(userName) && bindDevice.equals(bind_device)
						&& subUserName.equals(cursor.getString(cursor.getColumnIndex("user_name_sub")))) {
					cursor.close();
					// 100 tells the caller that this exact user, sub-user and device link already
					// exists and nothing was added.
					return 100;
				}
			} while (cursor.moveToNext());
			if (cursor != null) {
				cursor.close();
			}
			// Otherwise the new row id from addSubUser is returned, or -1.
			return addSubUser(userName, subUserName, bindDevice);
		}
	}

	// 注册本地用户，已有账号时通过回调返回失败
	public void registerUser(String user_name, String password, DBInterfaceCallback.DBCustomBack back) {
		// queryUsers gives null, not an empty list, when user_message has no rows.
		ArrayList<HashMap> allUsers = queryUsers();
		if (allUsers == null) {
			insertUser(user_name, password, null, null, null, null, null, null,
					2);
		} else {
			for (int i = 0; i < allUsers.size(); i++) {
				HashMap value = allUsers.get(i);
				String my_name = (String) value.get("user_name");
				// Names are compared exactly, so "Tom" and "tom" count as different accounts.
				if (!TextUtils.isEmpty(my_name) && my_name.equals(user_name)) {
					if (back != null) {
						back.fail("该账号已被注册");
					}
					return;
				}
			}

			// Passing 2 leaves bind_user_type unset, and all device fields start empty.
			insertUser(user_name, password, null, null, null, null, null, null,
					2);
		}

		// success is reported once the insert was tried; insertUser's result is not checked.
		if (back != null) {
			back.success();
		}
	}

	public void insertDevice(String user_name, String login_id, String bind_device_number,
			String bt_imei, String bt_mac, String device_number, boolean isCover, int bindUserType,
			int isLogin) {
		// Without any user row nothing is saved; registerUser must have created one first.
		ArrayList<HashMap> allUsers = queryUsers();
		if (allUsers == null) {
			LogUtils.i(TAG, "--rigsteraddUserDB-erorr list is null--");
			return;
		}

		String my_token = null;
		for (int i = 0; i < allUsers.size(); i++) {
			HashMap value = allUsers.get(i);
			String my_name = (String) value.get("user_name");
			String my_login = (String) value.get("login_id");
			String my_bindevice = (String) value.get("bind_device_number");
			String my_selector = (String) value.get("device_selector");
			String _id = (String) value.get("_id");
			// _id is read back as text by queryUsers and turned into the row id used to target one
			// row.
			int key_id = Integer.valueOf(_id);
			// When logging in, a row with the same name, login id and device (ignoring case) is
			// refreshed with the session's imei, iccid, type and version, and device_selector "1".
			if (isLogin == 1) {
				if (!TextUtils.isEmpty(my_name) && my_name.equalsIgnoreCase(user_name)
						&& !TextUtils.isEmpty(my_login) && my_login.equalsIgnoreCase(login_id)
						&& !TextUtils.isEmpty(my_bindevice) && my_bindevice.equalsIgnoreCase(bind_device_number)
						) {
					updateUser(my_name, login_id, bind_device_number, bt_imei,
							bt_mac, device_number, false, 0,
							bind_device_number, 10000,
							app.session.imei, app.session.iccid, null, String.valueOf(app.session.deviceType), app.session.deviceVersion,"1");
					return;
				} else if (!TextUtils.isEmpty(my_name) && my_name.equalsIgnoreCase(user_name)
						&& !TextUtils.isEmpty(my_login) && my_login.equalsIgnoreCase(login_id)
						&& (TextUtils.isEmpty(my_bindevice) || (!TextUtils.isEmpty(my_bindevice) && my_bindevice
								.length() < 5))) {
					updateUser(my_name, login_id, bind_device_number, bt_imei,
							bt_mac, device_number, false, 0, null, key_id,
							app.session.imei, app.session.iccid, null, String.valueOf(app.session.deviceType), app.session.deviceVersion, "1");
					return;
				}
			}
			LogUtils.info(TAG, "--rigsteraddUserDB-e list is my_name--" + my_name
					+ ",my_bindevice = " + my_bindevice
					+ ",my_login = " + my_login + ",_id = " + key_id
					+ ",my_selector:" + my_selector);
			// Same matching without device details: an exact device match updates by device, a
			// free slot updates by _id, and in both cases the name written is
			// app.session.userName.
			if (!TextUtils.isEmpty(my_name)
					&& my_name.equalsIgnoreCase(user_name)
					&& !TextUtils.isEmpty(my_login)
					&& my_login.equalsIgnoreCase(login_id)
					&& !TextUtils.isEmpty(my_bindevice)
					&& my_bindevice
							.equalsIgnoreCase(bind_device_number)
					) {
				updateUser(app.session.userName, login_id, bind_device_number,
						bt_imei, bt_mac, device_number, false, 0,
						bind_device_number, 10000, null, null, null, null, null,
						null);
				return;
			} else if (!TextUtils.isEmpty(my_name) &&
					my_name.equalsIgnoreCase(user_name) &&
					!TextUtils.isEmpty(my_login) && my_login.equalsIgnoreCase(login_id)
					&& (TextUtils.isEmpty(my_bindevice) || (
							!TextUtils.isEmpty(my_bindevice) && my_bindevice
									.length() < 5))) {
				updateUser(app.session.userName, login_id, bind_device_number,
						bt_imei, bt_mac, device_number, false, 0, null, key_id,
						null, null, null, null, null, null);
				return;
			}

			// Keeps the token of rows with the same name and login id; rows come newest first, so
			// the last, oldest such row supplies it.
			if (!TextUtils.isEmpty(my_name) && my_name.equalsIgnoreCase(user_name)
					&& !TextUtils.isEmpty(my_login) && my_login.equalsIgnoreCase(login_id)) {
				my_token = (String) value.get("token");
			}
		}
		String user = my_token == null ? "null" : my_token;
		LogUtils.info(TAG, "--rigsteraddUserDB-e list--my_token = " + user);
		// No row could take this device, so a new one is inserted with the session password and
		// any token found above.
		insertUser(user_name, app.session.password, login_id, bind_device_number,
				bt_imei, bt_mac, device_number, my_token, 2);
	}

	/**
	 * Returns every user_message row, newest time first, as string maps, or null when the table is
	 * empty.
	 */
	public ArrayList<HashMap> queryUsers() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<HashMap> result = null;
		try {
			Cursor cursor = db.query("user_message", null, null, null,
					null, null, "time desc");
			if (null != cursor && cursor.getCount() > 0) {
				result = new ArrayList<HashMap>();
				while (cursor.moveToNext()) {
					HashMap<String, String> user = new HashMap<String, String>();
					String user_name = cursor.getString(cursor
							.getColumnIndex("user_name"));
					user.put("user_name", user_name);
					String PASSWORD = cursor.getString(cursor
							.getColumnIndex("user_password"));
					user.put("user_password", PASSWORD);
					String bind_device_number = cursor.getString(cursor
							.getColumnIndex("bind_device_number"));
					user.put("bind_device_number", bind_device_number);
					String _id = cursor.getString(cursor
							.getColumnIndex("_id"));
					user.put("_id", _id);
					String token = cursor.getString(cursor
							.getColumnIndex("token"));
					user.put("token", token);
					String login_id = cursor.getString(cursor
							.getColumnIndex("login_id"));
					// A null login_id is stored as an empty string, so callers testing with
					// TextUtils.isEmpty treat both alike.
					if (TextUtils.isEmpty(login_id)) {
						user.put("login_id", "");
					} else {
						user.put("login_id", login_id);
					}
					String bind_user_type = cursor.getString(cursor
							.getColumnIndex("bind_user_type"));
					user.put("bind_user_type", bind_user_type);
					result.add(user);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			LogUtils.i(TAG, "--QueryUsers-erorr--" + e.getMessage());
		} finally {
			if (db != null && !keepOpen) {
				db.close();
			}
		}

		return result;
	}

/**
 * 增加用户数据
 */
	private boolean insertUser(String user_name, String password,
			String login_id, String bind_device, String bt_imei, String bt_mac,
			String device_number, String token, int bindUserType) {
		// Inserts a user row in a transaction; device_selector is always 0, time is now, and
		// optional fields are written only when non-empty, with bindUserType 2 meaning no
		// bind_user_type.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		long result = -1;
		try {
			ContentValues values = new ContentValues();
			values.put("user_name", user_name);
			values.put("user_password", password);
			values.put("time", System.currentTimeMillis());
			values.put("device_number", device_number);
			if (!TextUtils.isEmpty(login_id)) {
				values.put("login_id", login_id);
			}
			if (!TextUtils.isEmpty(bind_device)) {
				values.put("bind_device_number", bind_device);
			}
			if (!TextUtils.isEmpty(bt_imei)) {
				values.put("bt_imei", bt_imei);
			}
			if (!TextUtils.isEmpty(bt_mac)) {
				values.put("bt_mac", bt_mac);
			}
			if (!TextUtils.isEmpty(token)) {
				values.put("token", token);
			}
			if (bindUserType != 2) {
				values.put("bind_user_type", bindUserType);
			}
			values.put("device_selector", 0);
			result = db.insert("user_message", null, values);
			LogUtils.info(TAG, "--InsertUser--result = " + result);
			values.clear();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.i(TAG, "--InsertUser-erorr--" + e.getMessage());
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
		// The result is true only when the new row id is 0, and false after an exception.
		return result == 0 ? true : false;
	}

	public boolean saveLoginInfo(String user_name, String login_id, String token) {
		// Both login_id and token must be non-empty, or nothing is written and false is returned.
		if (TextUtils.isEmpty(login_id)) {
			return false;
		}
		if (TextUtils.isEmpty(token)) {
			return false;
		}
		long result = -1;
		// Finds the newest row for this user name; the open cursor serves only as a found or not
		// found signal and is closed in the update branch.
		Cursor cursor = queryLoginRecord("user_message",
				"user_name", user_name);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("time", System.currentTimeMillis());
			values.put("login_id", login_id);
			values.put("token", token);
			// The session password is written as it is, so a null session password clears
			// user_password on every matching row.
			values.put("user_password", app.session.password);
			// An unknown user is inserted only when a session password exists, and false is
			// returned even after an insert.
			if (cursor == null) {
				if (app.session.password != null) {
					insertUser(user_name, app.session.password, login_id, null, null, null,
							null, token, 2);
				}
				values.clear();
				return false;
			} else {
				String selection = "user_name" + "=?";
				String[] selectionArgs = { user_name };
				cursor.close();
				LogUtils.info(TAG, "UpdateLogID: " + user_name + "----loginId="
						+ login_id);
				LogUtils.info(TAG, "UpdateLogID: " + selection);
				// Updates every row with this user name, not only the one the cursor found.
				result = db.update("user_message", values, selection,
						selectionArgs);
				LogUtils.info(TAG, "--UpdateLogID--result = " + result);
				values.clear();
			}
		} catch (Exception e) {
			LogUtils.i(TAG, "--UpdateLogIdAndToken-error--" + e.getMessage());
			return false;
		} finally {
			if (db != null) {
				// The finally block marks the transaction successful on every path, so any
				// completed write is committed before closing.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
		// True when at least one row was updated; after an insert, result stays -1 but the earlier
		// return already gave false.
		return result != 0 ? true : false;

	}

	/**
	 * Sets one column to one value on every row matching the filter and reports whether any row
	 * changed.
	 */
	private boolean updateColumn(String table_name, String selection,
			String[] selectionArgs, String resultKey, String resultvalue) {
		if (TextUtils.isEmpty(table_name)) {
			return false;
		}
		long result = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put(resultKey, resultvalue);
			LogUtils.info(TAG, "UpdateTableKey: " + "sele = "
					+ selection + ",selectionArgs = " + selectionArgs[0]);
			LogUtils.info(TAG, "table:" + table_name + ",resultKey: "
					+ resultKey + ",resultvalue=" + resultvalue);
			result = db.update(table_name, values, selection, selectionArgs);
			LogUtils.info(TAG, "--UpdateTableKey--result = " + result);
			values.clear();
		} catch (Exception e) {
			LogUtils.i(TAG, "--UpdateTableKey-error--" + e.getMessage());
			return false;
		} finally {
			if (db != null) {
				// Commits on every path, including after a caught exception, and closes without
				// checking keepOpen.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
			}
		}
		return result != 0 ? true : false;
	}

	// 更新用户的登录ID和密码
	public boolean updateLoginIdAndPassword(String user_name, String my_login_id,
			String login_id, String password) {
		// Both the user name and the current login id are needed to find the row.
		if (TextUtils.isEmpty(user_name)) {
			return false;
		}
		if (TextUtils.isEmpty(my_login_id)) {
			return false;
		}
		long result = -1;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			ContentValues values = new ContentValues();
			values.put("time", System.currentTimeMillis());
			// The new login id is written even when empty or null; the password is replaced only
			// when a non-empty one is given.
			values.put("login_id", login_id);
			if (!TextUtils.isEmpty(password)) {
				values.put("user_password", password);
			}
			String[] selectionArgs = { user_name, my_login_id };
			String selection = "user_name" + "=?" + " and "
					+ "login_id" + "=?";
			result = db.update("user_message", values, selection,
					selectionArgs);
			values.clear();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			LogUtils.i(TAG, "--updateKey-error--" + e.getMessage());
			return false;
		} finally {
			if (db != null && !keepOpen) {
				db.endTransaction();
				db.close();
			}
		}
		// True only when exactly one row changed: if two rows share the name and old login id,
		// both are updated and committed, but false is returned.
		return result == 1 ? true : false;
	}

}
