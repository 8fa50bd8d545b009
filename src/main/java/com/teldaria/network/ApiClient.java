/*
 * Handles push-notification settings: one method stores them through Push/SetPushSetting, and the
 * other reads them through Push/Setting. Both send the caller's PathMap as the JSON body. The
 * reply is parsed on Volley's network thread inside parseNetworkResponse. State 0 goes to
 * onSuccess with the full reply, and any other State becomes an onError PathMap carrying that
 * State and msg "else exception". A failed request (no connection, a timeout, an HTTP error status)
 * becomes onError with State 999. No Token is checked here.
 */
package com.teldaria.network;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.teldaria.TeldariaApplicaiton;

public class ApiClient {

	/**
	 * Saves push settings. tag names the log lines and goes with the request into the queue.
	 */
	public void setPushSetting(final PathMap map, final ResponseCallback callback, final String tag) {
		// Every error is turned into a State 999 callback; an UnknownHostException message is also
		// logged.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(tag, "onErrorResponse: " + error);
				if (error != null) {
					String msg = error.getMessage();
					PathMap errMap = new PathMap("{\"State\":999,\"msg\":\"network not connect\"}");
					callback.onError(errMap);
					if (!TextUtils.isEmpty(msg) && msg.contains("java.net.UnknownHostException")) {
						Log.e(tag, "onErrorResponse: " + msg);
					}
					if (error.networkResponse != null) {
						Log.e(tag, "statusCode : " + String.valueOf(error.networkResponse.statusCode));
					}
				}
			}
		};

		JsonRequest<PathMap> request = new JsonRequest<PathMap>(Request.Method.POST,
				TeldariaApplicaiton.getInstance().serverUrl + "/Push/SetPushSetting", map.json(), null,
				errorListener) {

			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse: " + response.toString() + " ; " + new String(response.data));
				PathMap data = new PathMap(new String(response.data));
				int state = data.getInt("State");
				switch (state) {
				case 0:
					callback.onSuccess(data);
					break;
				default:
					PathMap err = new PathMap("{\"State\":" + state + ",\"msg\":\"else exception\"}");
					callback.onError(err);
					break;
				}
				// The result travels only through the callback; the reply is returned as a success,
				// which the null listener ignores (null would make Volley fail the request).
				return Response.success(data, null);
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}

	/**
	 * Reads push settings. map is sent unchanged, with no language or other field added here.
	 */
	public void getPushSetting(final PathMap map, final ResponseCallback callback, final String tag) {
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(tag, "onErrorResponse: " + error);
				if (error != null) {
					String msg = error.getMessage();
					PathMap errMap = new PathMap("{\"State\":999,\"msg\":\"network not connect\"}");
					callback.onError(errMap);
					if (!TextUtils.isEmpty(msg) && msg.contains("java.net.UnknownHostException")) {
						Log.e(tag, "onErrorResponse: " + msg);
					}
					if (error.networkResponse != null) {
						Log.e(tag, "statusCode : " + String.valueOf(error.networkResponse.statusCode));
					}
				}
			}
		};

		JsonRequest<PathMap> request = new JsonRequest<PathMap>(Request.Method.POST,
				TeldariaApplicaiton.getInstance().serverUrl + "/Push/Setting", map.json(), null, errorListener) {

			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse: " + response.toString() + " ; " + new String(response.data));
				PathMap data = new PathMap(new String(response.data));
				int state = data.getInt("State");
				switch (state) {
				case 0:
					callback.onSuccess(data);
					break;
				default:
					PathMap err = new PathMap("{\"State\":" + state + ",\"msg\":\"else exception\"}");
					callback.onError(err);
					break;
				}
				return Response.success(data, null);
			}
		};

		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}
}
