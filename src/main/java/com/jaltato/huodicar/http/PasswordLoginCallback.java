/*
 * Handles a password-login response by parsing JSON with Success, Message and Result fields. On
 * success it stores the returned token in the session and as HttpLink's access token, saves the
 * user Id under a username-based preference key, updates the session timestamp, and calls
 * listener.success. Otherwise it calls listener.fail with the message, after calling loginCallback
 * with type 9 when the message contains "密码错误".
 */
package com.jaltato.huodicar.http;

import android.text.TextUtils;

import com.jaltato.huodicar.http.interfaces.HttpResultListener;
import com.jaltato.huodicar.log.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

class PasswordLoginCallback implements HttpLink.ReqCallBack<String> {
	final HttpManager manager;
	final String username;
	final HttpResultListener.HttpLoginListener listener;
	final String password;

	PasswordLoginCallback(HttpManager manager, String username,
			HttpResultListener.HttpLoginListener listener, String password) {
		this.manager = manager;
		this.username = username;
		this.listener = listener;
		this.password = password;
	}

	@Override
	public void onReqSuccess(String list) {
		try {

			LogUtils.info("HttpManage",
					"loginPassword_fxft  onReqSuccess---->" + list);
			JSONObject res1 = new JSONObject(list);
			JSONObject res = res1.optJSONObject("Result");
			String msg = res1.optString("Message");
			boolean success = res1.optBoolean("Success");
			// Success must be true and Result must be an object. A true Success with no Result
			// takes the failure branch.
			if (success && res != null) {
				String token = res.optString("Token");
				manager.app.session.loginToken = token;
				// The session always takes the token, but HttpLink is updated only when it is
				// non-empty, so an empty token keeps the previous access token.
				if (!TextUtils.isEmpty(manager.app.session.loginToken)) {
					HttpLink.getInstance(manager.context)
							.setToken(token, 1);
				}

				// optInt yields 0 when Id is absent.
				int userId = res.optInt("Id");

				manager.app.getSpHelper().putInt("fxft_login_" + username, userId);
				manager.app.session.timestamp = System.currentTimeMillis();

				if (listener != null) {
					listener.success();
				}
			} else {
				if (!TextUtils.isEmpty(msg) && msg.contains("密码错误")) {
					HttpManager.getInstance(manager.app).loginCallback(
							username, password, 9, null);
				}
				if (listener != null) {
					listener.fail(msg);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			LogUtils.i("HttpManage",
					"------loginPassword_fxft---erorr--" + e.getMessage());
			if (listener != null) {
				listener.fail(e.getMessage());
			}
		}

	}

	@Override
	public void onReqFailed(String errorMsg, int code) {

		if (listener != null) {
			listener.fail(errorMsg);
		}
	}
}
