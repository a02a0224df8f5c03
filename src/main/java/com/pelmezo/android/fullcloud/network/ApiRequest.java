/*
 * Builds and sends one JSON HTTP call and hands the outcome to a NetworkCallback on the main
 * thread. A subclass fixes method, URL, parser and timeout, fills mParams in addParams, and may
 * put headers before calling addToQueue. addToQueue adds the common headers, builds the request,
 * logs it with the password masked and enqueues it on the client for the timeout. A status under
 * 400 goes to the parser, and 400 or above becomes an ApiException carrying body and status.
 */
package com.pelmezo.android.fullcloud.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.crashlytics.android.Crashlytics;
import com.pelmezo.android.fullcloud.Mailtime;
import com.pelmezo.android.fullcloud.parser.ErrorParser;
import com.pelmezo.android.fullcloud.parser.Parser;
import com.pelmezo.android.fullcloud.util.ChannelReader;
import com.pelmezo.android.fullcloud.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest<D> {
	/**
	 * Filled by subclasses and addHeaders before the request is built; addHeaders overwrites keys
	 * of the same name but never clears, so an Authorization put first survives.
	 */
	protected final Map<String, String> mHeaders = new HashMap<>();

	/**
	 * 0 is GET, 1 POST, 2 PUT, 3 DELETE; any other value throws when addToQueue runs.
	 */
	private final int mMethod;
	private final int mTimeout;
	private final String mUrl;
	/**
	 * Sent as the JSON body for PUT and POST only; GET and DELETE ignore it.
	 */
	public final Map<String, Object> mParams = new HashMap<>();

	/**
	 * May be null, in which case a success delivers null to the callback.
	 */
	Parser<D> mParser;

	/**
	 * May be null; every delivery checks it, so a null callback drops the outcome.
	 */
	NetworkCallback<D> mNetworkCallback;

	public ApiRequest(int method, String url, Parser<D> parser, NetworkCallback<D> callback, int timeout) {
		mMethod = method;
		mUrl = url;
		mParser = parser;
		mNetworkCallback = callback;
		mTimeout = timeout;
	}

	public void addToQueue() {

		// Headers and params are added at send time, not in the constructor, so subclass fields
		// assigned after super() are already set.
		addHeaders();
		addParams();

		final Request.Builder requestBuilder = new Request.Builder().url(mUrl);

		for (String headerName : mHeaders.keySet()) {
			requestBuilder.header(headerName, mHeaders.get(headerName));
		}

		switch (mMethod) {
			case 0:
				requestBuilder.method("GET", (RequestBody) null);
				break;
			case 2:
				requestBuilder.method("PUT", constructJsonRequestBody());
				break;
			case 1:
				requestBuilder.method("POST", constructJsonRequestBody());
				break;
			case 3:
				requestBuilder.method("DELETE", RequestBody.create(null, new byte[0]));
				break;

			default:
				throw new IllegalStateException("Unknown request method");
		}

		final Request request = requestBuilder.build();

		// Log a copy of the parameters with a placeholder password
		Map<String, Object> map = new HashMap<>(mParams.size());

		map.putAll(mParams);

		// The copy keeps the real password out of the logs; the key is added even when no password
		// was sent.
		map.put("password", "GuessMeIfYouCan");

		Logger.logDebug("request: " + mUrl + map);

		Crashlytics.log("request: " + mUrl + map);

		OkHttpClients.getClient(mTimeout).newCall(request).enqueue(new Callback() {
			@Override
			public final void onFailure(Call call, final IOException e) {
				// OkHttp calls back on a worker thread, so the outcome is posted to the main
				// looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public final void run() {
						if (mNetworkCallback != null) {
							mNetworkCallback.onError(new Exception(e));
						}
					}
				});
			}

			@Override
			public final void onResponse(Call call, final Response response) throws IOException {
				// The body is read once here and reused for logging, parsing and the error.
				String body = response.body().string();
				final int code = response.code();

				if (code != 200) {
					Logger.logWarning("response " + code + " \n" + body);
				} else {
					Logger.logDebug("response OK");
					Logger.logDebug("response = \n" + body);
				}

				// Any code under 400 counts as success and goes to the parser, not only 200.
				if (code < 400) {
					try {
						final D parsed = mParser != null ? mParser.parse(body) : null;
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public final void run() {
								if (mNetworkCallback != null) {
									mNetworkCallback.onSuccess(parsed);
								}
							}
						});
					} catch (final JSONException e) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public final void run() {
								if (mNetworkCallback != null) {
									mNetworkCallback.onError(new Exception(e.getMessage(), e));
								}
							}
						});
					}
				} else {
					try {
						final ApiError apiError = new ErrorParser().parseError(body);

						if (TextUtils.isEmpty(apiError.errorType)) {
							Crashlytics.log("apiErrorTypeNotFound");
						}

						if (TextUtils.isEmpty(apiError.errorMessage)) {
							Crashlytics.log("apiErrorMessageNotFound");
						}

						// Thrown into the catch below so this ApiException and a failure of
						// ErrorParser itself both get logged and reach onError the same way.
						throw new ApiException(body, code, apiError.errorMessage);
					} catch (final Exception e) {
						Crashlytics.log("response " + code + " \n" + body);
						Crashlytics.logException(e);

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public final void run() {
								if (mNetworkCallback != null) {
									mNetworkCallback.onError(e);
								}
							}
						});
					}
				}
			}
		});
	}

	private static final MediaType JSON
			= MediaType.parse("application/json; charset=utf-8");

	/**
	 * Copies every param into a JSONObject; a second copy masks the password for the debug log,
	 * and a JSONException becomes an IllegalArgumentException thrown from addToQueue.
	 */
	private RequestBody constructJsonRequestBody() {
		Map<String, Object> params = mParams;
		JSONObject jsonObject = new JSONObject();
		try {
			final Iterator<String> it = params.keySet().iterator();
			while (it.hasNext()) {
				String paramName = it.next();
				jsonObject.put(paramName, params.get(paramName));
			}

			JSONObject loggedObject = new JSONObject(jsonObject.toString());
			if (loggedObject.has("password")) {
				loggedObject.put("password", "GuessMeIfYouCan");
			}
			Logger.logDebug("request JSON = \n" + loggedObject.toString(4));

		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}

		return RequestBody.create(JSON, jsonObject.toString());
	}

	protected abstract void addParams();

	/**
	 * The channel read from the app instance is sent in both the client and channel headers.
	 */
	public void addHeaders() {

		String channel = ChannelReader.getChannel(Mailtime.getInstance());

		mHeaders.put("os", "android");
		mHeaders.put("client", channel);
		mHeaders.put("client-type", "mj-android");
		mHeaders.put("channel", channel);
		mHeaders.put("client-version", "1.0.3");
	}

	/**
	 * Seconds; OkHttpClients.getClient reuses its default client for 30 and builds one per other
	 * value.
	 */
	public static final int NORMAL_TIMEOUT_LENGTH = 30;
	public static final int SEARCH_TIMEOUT_LENGTH = 60;
}
