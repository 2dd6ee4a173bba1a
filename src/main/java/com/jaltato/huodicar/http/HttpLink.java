/*
 * Wraps a single OkHttp client that sends GET, POST, download and upload requests and delivers
 * every outcome on the main thread. Each public entry point builds a request from buildHeaders,
 * enqueues it on the shared client, and routes the result through notifySuccess or notifyFailed.
 * Those two methods post to a main-looper Handler. The fields token, accessToken and static
 * contentType are shared by all requests, so setToken and setContentType take effect only for
 * requests built after they are called. Before sending, an interceptor rewrites every URL through
 * ServerSettings.url.
 */
package com.jaltato.huodicar.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.jaltato.huodicar.common.ServerSettings;
import com.jaltato.huodicar.log.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpLink {

	private static final String TAG = "HttpLink";
	/**
	 * Holds the application context that getInstance passes in, so the long-lived singleton keeps
	 * no reference to a caller's Activity.
	 */
	private Context context;

	/**
	 * Bound to the main looper, so callbacks posted from OkHttp's worker threads run on the UI
	 * thread.
	 */
	private Handler handler = null;

	/**
	 * Must be volatile for the double-checked locking in getInstance to publish a fully
	 * constructed instance.
	 */
	private static volatile HttpLink instance = null;

	private static final MediaType JSON_TYPE = MediaType
			.get("application/json;charset=utf-8");

	private static final MediaType MARKDOWN_TYPE = MediaType
			.get("text/x-markdown; charset=utf-8");

	private static final MediaType MULTIPART_TYPE = MediaType
			.get("multipart/form-data");

	/**
	 * Static, yet set through setContentType on the instance. Only requestPostAsync reads it,
	 * through getMediaType. Any value other than 0 or 1 falls back to JSON.
	 */
	private static int contentType = 0;// 0 - Json, 1 - multipart;

	private OkHttpClient client = null;

	/**
	 * Sent for header type 0. For type 1 it is sent only when accessToken is empty.
	 */
	private String token = "";
	private String accessToken = "";

	/**
	 * These three fixed values go out as Date, Signature and FileMD5 headers on every request
	 * built by buildHeaders. Nothing shown here changes them.
	 */
	private long date = 0;
	private String signature = "333";
	private String fileMd5 = "444";

	/**
	 * Returns a builder that has headers but no URL or method, so callers must add both. Type 1
	 * sends accessToken if it is non-empty, otherwise token. Any other type sends token. Example:
	 * token "a" and accessToken "" with type 1 sends token "a".
	 */
	private Request.Builder buildHeaders(int type) {

		Request.Builder a = new Request.Builder();
		a.addHeader("Connection", "keep-alive");

		// 登录或者其他需要使用accessToken的调用
		if (type == 1) {
			String curToken = token;

			if (!TextUtils.isEmpty(accessToken)) {
				curToken = accessToken;
			}

			a.addHeader("token", curToken);

		} else {

			a.addHeader("token", token);
		}

		a.addHeader("Date", String.valueOf(date));
		a.addHeader("Signature", signature);
		a.addHeader("FileMD5", fileMd5);

		return a;
	}

	private HttpLink(Context context) {
		this.context = context;
		
		handler = new Handler(Looper.getMainLooper());
		// Every timeout is 20 seconds. TLS uses the platform's default key and trust material, and
		// the host check uses the platform default verifier.
		client = new OkHttpClient()
				.newBuilder()
				.connectTimeout(20,
						TimeUnit.SECONDS)
				.readTimeout(20,
						TimeUnit.SECONDS)
				.writeTimeout(20,
						TimeUnit.SECONDS)
				.sslSocketFactory(createSslSocketFactory(), getDefaultTrustManager())
				.hostnameVerifier(getHostnameVerifier())
				// A host that the settings point elsewhere (e.g. a stand-in) is reached there.
				.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
						.url(ServerSettings.url(chain.request().url().toString())).build()))
				.build();

	}

	// 使用系统默认的主机名校验
	public static HostnameVerifier getHostnameVerifier() {
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}

	/**
	 * Only the first call's context is used; later calls ignore their argument. The second null
	 * check inside the lock stops two threads from both constructing an instance.
	 */
	public static HttpLink getInstance(Context context) {
		if (instance == null) {
			synchronized (HttpLink.class) {
				if (instance == null) {
					instance = new HttpLink(context.getApplicationContext());
				}

			}
		}
		return instance;
	}

	private MediaType getMediaType() {
		if (contentType == 0) {
			return JSON_TYPE;
		} else if (contentType == 1) {
			return MULTIPART_TYPE;
		}
			
		return JSON_TYPE;

	}

	// 生成安全套接字工厂，使用系统默认的证书校验
	public static SSLSocketFactory createSslSocketFactory() {
		try {
			// Passing null key and trust managers to init makes the context use the platform
			// defaults.
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(null, null, new SecureRandom());
			SSLSocketFactory ssfFactory = sslContext.getSocketFactory();
			return ssfFactory;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	// 返回默认可靠的证书
	private static X509TrustManager getDefaultTrustManager() {
		// On any exception, including the IllegalStateException below, the error is printed and
		// null is returned.
		X509TrustManager result = null;
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			TrustManager[] trustManagers = trustManagerFactory
					.getTrustManagers();
			// Exactly one default trust manager is accepted, and it must be an X509TrustManager.
			if (trustManagers.length != 1
					|| !(trustManagers[0] instanceof X509TrustManager)) {
				throw new IllegalStateException(
						"Unexpected default trust managers:"
								+ Arrays.toString(trustManagers));
			}
			result = (X509TrustManager) trustManagers[0];
		} catch (Exception e) {
			e.printStackTrace();

		}
		return result;
	}

	/**
	 * 异步请求
	 * 
	 * @param url
	 * @param paramsMap
	 * @return
	 */
	private <T> Call requestGetAsync(String url,
			HashMap<String, String> paramsMap, int type,
			final ReqCallBack<T> callback) {

		// Builds the query in HashMap iteration order, and pos keeps "&" off the first pair.
		// Values are URL-encoded and keys are not. Example: {q: "a b"} gives url?q=a+b. An empty
		// map gives a URL ending in "?".
		StringBuilder tempParams = new StringBuilder();

		// Any exception while building, such as a null map or value, is logged and null is
		// returned without notifying the callback.
		try {
			// 处理参数
			int pos = 0;
			for (String key : paramsMap.keySet()) {
				if (pos > 0) {
					tempParams.append("&");
				}

				// 对参数进行URLEncoder
				String s = URLEncoder.encode(paramsMap.get(key), "utf-8");
				tempParams.append(String.format("%s=%s", key, s));
				pos++;
			}

			String requestUrl = String.format("%s?%s", url,
					tempParams.toString());

			// 添加上headers, 参数等， 创建Request
			Request request = buildHeaders(type).url(requestUrl).build();

			// 创建一个Call
			final Call call = client.newCall(request);
			LogUtils.info(TAG, "--HTTP----requestGetByAsyn---URL--:" + requestUrl);
			// 执行Call
			call.enqueue(new Callback() {

				// Transport failures report code -1. Non-2xx responses report their HTTP status.
				@Override
				public void onFailure(Call call, IOException e) {
					notifyFailed("访问失败", callback, -1);
					LogUtils.i(TAG, e.toString());
				}

				@Override
				public void onResponse(Call call, Response response)
						throws IOException {
					if (response.isSuccessful()) {
						// The body is read on OkHttp's worker thread, and only the resulting
						// string is posted to the main thread.
						String resStr = response.body().string();
						LogUtils.info(TAG, "response ---Success-->" + resStr);

						notifySuccess(resStr, callback);

					} else {
						LogUtils.info(TAG, "code ----->" + response.code());
						notifyFailed("服务器错误", callback, response.code());
					}

				}

			});

			return call;
		} catch (Exception ex) {
			LogUtils.i(TAG, ex.toString());
			return null;
		}

	}

	private <T> Call requestPostAsync(String url, String jsonStr, int type,
			final ReqCallBack<T> callback) {

		try {

			// The media type comes from the shared contentType, so a preceding setContentType(1)
			// sends this body as multipart/form-data.
			RequestBody body = RequestBody.create(getMediaType(),
					jsonStr);

			// 添加上headers, 参数等， 创建Request
			Request request = buildHeaders(type).url(url).post(body)
					.build();
			LogUtils.info(TAG, "----send http:-----" + request.url().toString());
			LogUtils.info(TAG, "----send http:-----" + jsonStr);
			// 创建一个Call
			final Call call = client.newCall(request);
			LogUtils.info(TAG, "--HTTP----requestPostByAsyn---URL--:" + url);
			// 执行Call
			call.enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					notifyFailed("访问失败", callback, -1);
					LogUtils.i(TAG, e.toString());
				}

				@Override
				public void onResponse(Call call, Response response)
						throws IOException {
					if (response.isSuccessful()) {
						String resStr = response.body().string();
						LogUtils.info(TAG, "response ---Success-->" + resStr);

						notifySuccess(resStr, callback);

					} else {
						LogUtils.info(TAG, "code ----->" + response.code());
						notifyFailed("服务器错误", callback, response.code());
					}
				}

			});

			return call;
		} catch (Exception ex) {
			LogUtils.i(TAG,
					"----requestPostByAsyn--erorr--" + ex.toString());
			return null;
		}

	}

	/**
	 * Always uses type 0 headers, so accessToken is never sent by this path.
	 */
	private <T> Call requestUrlAsync(String url, final ReqCallBack<T> callback) {

		Request request = buildHeaders(0).url(url).build();

		// 创建一个Call
		final Call call = client.newCall(request);
		LogUtils.info(TAG, "--HTTP----requestUrlAsyn---URL--:" + url);
		// 执行Call
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
				notifyFailed("访问失败", callback, -1);
				LogUtils.i(TAG, e.toString());
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				if (response.isSuccessful()) {
					String resStr = response.body().string();
					LogUtils.info(TAG, "response ---Success-->" + resStr);

					notifySuccess(resStr, callback);

				} else {
					LogUtils.info(TAG, "code ----->" + response.code());
					notifyFailed("服务器错误", callback, response.code());
				}
			}

		});

		return call;

	}

	/**
	 * Both methods run on the main thread. The code is -1 for transport failures and the HTTP
	 * status otherwise.
	 */
	public interface ReqCallBack<T> {
		void onReqSuccess(T result);

		void onReqFailed(String errorMsg, int code);
	}

	/**
	 * The cast to T is unchecked. downloadFile passes a File and the other paths pass a String, so
	 * T must match what the path delivers. A null callback makes the post do nothing.
	 */
	private <T> void notifySuccess(final Object respose,
			final ReqCallBack<T> callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onReqSuccess((T) respose);
				}

			}
		});
	}

	private <T> void notifyFailed(final String errorMsg,
			final ReqCallBack<T> callback, final int code) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onReqFailed(errorMsg, code);
				}
			}
		});
	}

	/**
	 * An existing file at path counts as already downloaded and is returned without a network
	 * call. A partial file left by a failed download is removed, so a later call fetches again.
	 */
	public <T> void downloadFile(final String url, String path,
			final ReqCallBack<T> callback) {

		// Returning early for an existing file means a complete file is never refreshed from the
		// network.
		final File file = new File(path, "");
		if (file.exists()) {
			notifySuccess(file, callback);
			return;
		}

		// Built without buildHeaders, so no token or signature headers are sent. The interceptor
		// still rewrites the URL.
		Request request = new Request.Builder()
				.url(url).build();

		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				LogUtils.i(TAG, e.toString());
				notifyFailed("下载失败", callback, -1);
			}

			@Override
			public void onResponse(Call call, Response response)
					throws IOException {
				InputStream is = null;
				// Copies in 2048-byte chunks. current counts bytes written, and total is -1 when
				// the server sends no length.
				byte[] buf = new byte[2048];
				int len = 0;
				FileOutputStream fos = null;
				long current = 0;
				try {
					if (!response.isSuccessful()) {
						notifyFailed("下载失败", callback, response.code());
						response.close();
						return;
					}
					long total = response.body().contentLength();
					LogUtils.i(TAG, "total------>" + total);
					is = response.body().byteStream();
					// Creates the file, or truncates it if present. This is why a failed copy must
					// delete it afterwards.
					fos = new FileOutputStream(file);
					while ((len = is.read(buf)) != -1) {
						current += len;
						fos.write(buf, 0, len);
						LogUtils.i(TAG, "current------>" + current);
					}
					fos.flush();

					notifySuccess(file, callback);
				} catch (IOException e) {
					LogUtils.i(TAG, e.toString());
					file.delete();
					// Reports the HTTP code even though the failure came from I/O. A non-2xx body
					// is reported as a failure before anything is written.
					notifyFailed("下载失败", callback, response.code());
				} finally {
					try {
						if (is != null)
							is.close();
						if (fos != null)
							fos.close();
					} catch (IOException e) {
						LogUtils.i(TAG, e.toString());
					}
				}

			}
		});
	}

	/**
	 * reqListType 0 sends a GET with paramsMap, and 1 sends a POST with jsonStr. With 3 the
	 * request is sent but null is returned. Any other value sends nothing and returns null.
	 */
	public <T> Call request(String url, int reqListType,
			String jsonStr, HashMap<String, String> paramsMap,
			int type, final ReqCallBack<T> callback) {
		Call call = null;

		switch (reqListType) {
		case 0: {
			call = requestGetAsync(url, paramsMap, type, callback);
			break;
		}

		case 1: {
			call = requestPostAsync(url, jsonStr, type, callback);
			break;
		}


		case 3: {
			requestUrlAsync(url, callback);
			break;
		}

		}
		return call;
	}

	/**
	 * Blocks the calling thread until the response arrives. It always sends JSON regardless of
	 * contentType. It returns the body for a 2xx status and null for other statuses or any
	 * exception.
	 */
	public String requestPostSync(String url, String jsonStr, int type) {

		try {

			RequestBody body = RequestBody
					.create(JSON_TYPE, jsonStr);

			// 添加上headers, 参数等， 创建Request
			Request request = buildHeaders(type).url(url).post(body)
					.build();
			// 创建一个Call
			Call call = client.newCall(request);
			// 执行Call
			Response response = call.execute();
			LogUtils.info(TAG, "--HTTP----requestPostBySyn---URL--:" + url);
			LogUtils.info(TAG,
					"--HTTP----requestPostBySyn---Code--:" + response.code());
			if (response.isSuccessful()) {
				String resStr = response.body().string();
				LogUtils.info(TAG, "response --Success syn--->"
						+ resStr);
				return resStr;

			}

		} catch (Exception e) {
			LogUtils.i(TAG, "------requestPostBySyn-----" + e.toString());
		}
		return null;
	}

	/**
	 * Type 1 sets the access token and any other type sets the regular token. A null token leaves
	 * the previous value in place.
	 */
	public void setToken(String token, int type) {
		if(type ==1){
			if (token != null) {
				this.accessToken = token;
			}
		}else{
			if (token != null) {
				this.token = token;
			}
		}
		
	}

	/**
	 * 设置ContentType
	 * 
	 * @param type
	 */
	public void setContentType(int type) {
		this.contentType = type;
	}

	public <T> void uploadFile(String url, File theFile, int type,
			final ReqCallBack<T> callback) {
		LogUtils.info(TAG, "--upLoadFile-----url------" + url);

		// Sends the file's raw bytes as the whole body, labelled multipart/form-data.
		RequestBody bodyies = RequestBody.create(
				MULTIPART_TYPE, theFile);

		Request request = buildHeaders(type).url(url)
				.post(bodyies).build();

		// Derives a client with a 5000-second write timeout that shares the base client's
		// interceptor and settings. The base client is left unchanged.
		client.newBuilder().writeTimeout(500 * 10,
				TimeUnit.SECONDS).build().newCall(request)
				.enqueue(new Callback() {
					@Override
					public void onFailure(Call call, IOException e) {
						LogUtils.i(TAG, e.toString());
						notifyFailed("上传失败", callback, -1);
					}

					@Override
					public void onResponse(Call call, Response response)
							throws IOException {
						if (response.isSuccessful()) {
							String resStr = response.body().string();
							LogUtils.i(TAG, "response ----->" + resStr);
							notifySuccess(resStr, callback);
						} else {
							notifyFailed("上传失败", callback, response.code());
						}

					}
				});
	}

	/**
	 * 上传多表单格式
	 * 
	 * @param url
	 * @param params
	 * @param type
	 * @param callback
	 */
	public <T> void uploadFormData(String url, HashMap<String, Object> params,
			int type, final ReqCallBack<T> callback) {
		try {

			// Values that are not File objects are sent by their toString. A File becomes a part
			// with its name and no media type. A null value throws, and the exception is only
			// logged, so the callback never fires.
			MultipartBody.Builder multiBuilder = new MultipartBody.Builder();
			multiBuilder.setType(MultipartBody.FORM);

			for (String key : params.keySet()) {
				Object object = params.get(key);
				if (!(object instanceof File)) {
					multiBuilder.addFormDataPart(key, object.toString());
				} else {
					File file = (File) object;
					multiBuilder.addFormDataPart(key, file.getName(),
							RequestBody.create(null, file));
				}
			}

			// 上传
			MultipartBody requestBody = multiBuilder.build();

			Request request = buildHeaders(type).url(url).post(requestBody)
					.build();

			// Derived client with a 60-second write timeout, used only for this request.
			client.newBuilder().writeTimeout(60,
					TimeUnit.SECONDS).build().newCall(request)
					.enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							LogUtils.i(TAG, e.toString());
							notifyFailed("上传失败", callback, -1);
						}

						@Override
						public void onResponse(Call call, Response response)
								throws IOException {
							if (response.isSuccessful()) {
								String resStr = response.body().string();
								LogUtils.i(TAG, "response ----->" + resStr);
								notifySuccess(resStr, callback);
							} else {
								notifyFailed("上传失败", callback, response.code());
							}

						}
					});
		} catch (Exception e) {
			LogUtils.i(TAG, e.toString());
		}

	}

}
