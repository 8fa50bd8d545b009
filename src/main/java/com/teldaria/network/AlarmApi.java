/*
 * Sends alarm queries to the server as Volley POST requests. Each method serializes the caller's
 * PathMap as the JSON body and posts it to an endpoint under the application's serverUrl. It
 * reports back only through the ResponseCallback: a reply with State 0 goes to onSuccess with the
 * whole reply, any other State goes to onError with a small PathMap that holds that State, and a
 * request that fails (no connection, a timeout, an HTTP error status) goes to onError as State 999.
 * The three methods differ only in endpoint and log text.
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

public class AlarmApi {
	public AlarmApi() {

	}

	public void getAlarmListByUser(PathMap path, final ResponseCallback callback, final String tag) {
		// Every error reaches the callback as State 999: an unknown host, a timeout, a refused
		// connection or an HTTP error status alike.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e(tag, "onErrorResponse: " + volleyError);
				if (volleyError != null) {
					String errorMsg = volleyError.getMessage();
					callback.onError(new PathMap("{\"State\":999,\"msg\":\"network not connect\"}"));
					if (!TextUtils.isEmpty(errorMsg) && errorMsg.contains("java.net.UnknownHostException")) {
						Log.e(tag, "onErrorResponse: " + errorMsg);
					}
					if (volleyError.networkResponse != null) {
						Log.e(tag, "statusCode : " + String.valueOf(volleyError.networkResponse.statusCode));
					}
				}
			}
		};

		// The success listener is null because results are delivered from parseNetworkResponse
		// instead; it hands the reply back as a success, which the null listener ignores (a null
		// return would make Volley fail the request after the callback has run).
		JsonRequest jsonRequest = new JsonRequest<PathMap>(Request.Method.POST, TeldariaApplicaiton.getInstance().serverUrl + "/Alarm/AlamListByUser",
				path.json(), null, errorListener) {
			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse: " + response.toString() + " ; " + new String(response.data));
				PathMap result = new PathMap(new String(response.data));
				// Example: a reply with State 3 produces onError with {"State":3,"msg":"else
				// exception"}.
				int state = result.getInt("State");
				switch (state) {
					case 0:
						callback.onSuccess(result);
						return Response.success(result, null);
					default:
						callback.onError(new PathMap("{\"State\":" + state + ",\"msg\":\"else exception\"}"));
						return Response.success(result, null);
				}
			}
		};
		// Queues the request under tag, the same string used for the log lines.
		TeldariaApplicaiton.getInstance().addToRequestQueue(jsonRequest, tag);
	}


	/**
	 * 按设备从服务端获取报警列表
	 */
	public void getAlarmListByDevice(PathMap path, final ResponseCallback callback, final String tag) {
		// Error handling matches getAlarmListByUser: every failure reaches the callback as 999.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e(tag, "onErrorResponse : " + volleyError);
				if (volleyError != null) {
					String errorMsg = volleyError.getMessage();
					callback.onError(new PathMap("{\"State\":999,\"msg\":\"network not connect\"}"));
					if (!TextUtils.isEmpty(errorMsg) && errorMsg.contains("java.net.UnknownHostException")) {
						Log.e(tag, "onErrorResponse: " + errorMsg);
					}
					if (volleyError.networkResponse != null) {
						Log.e(tag, "onErrorResponse: statusCode : " + String.valueOf(volleyError.networkResponse.statusCode));
					}
				}
			}
		};

		// Posts to /Alarm/AlamListByDevice; replies are split on State exactly as in
		// getAlarmListByUser.
		JsonRequest jsonRequest = new JsonRequest<PathMap>(Request.Method.POST, TeldariaApplicaiton.getInstance().serverUrl + "/Alarm/AlamListByDevice",
				path.json(), null, errorListener) {
			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse: " + response.toString() + " ; " + new String(response.data));
				PathMap result = new PathMap(new String(response.data));
				int state = result.getInt("State");
				switch (state) {
					case 0:
						callback.onSuccess(result);
						return Response.success(result, null);
					default:
						callback.onError(new PathMap("{\"State\":" + state + ",\"msg\":\"else exception\"}"));
						return Response.success(result, null);
				}
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(jsonRequest, tag);
	}

	/**
	 * 从服务器获取报警的类型
	 */
	public void getAlarmTypes(PathMap path, final ResponseCallback callback, final String tag) {
		// Same error reporting as the other two methods.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e(tag, "onErrorResponse: " + volleyError);
				if (volleyError != null) {
					String errorMsg = volleyError.getMessage();
					callback.onError(new PathMap("{\"State\":999,\"msg\":\"network not connect\"}"));
					if (!TextUtils.isEmpty(errorMsg) && errorMsg.contains("java.net.UnknownHostException")) {
						Log.e(tag, "onErrorResponse: " + errorMsg);
					}
					if (volleyError.networkResponse != null) {
						Log.e(tag, "onErrorResponse: statusCode : " + String.valueOf(volleyError.networkResponse.statusCode));
					}
				}
			}
		};

		// Posts to /Alarm/AlarmType; the returned types reach the caller only inside the full
		// reply passed to onSuccess.
		JsonRequest jsonRequest = new JsonRequest<PathMap>(Request.Method.POST, TeldariaApplicaiton.getInstance().serverUrl + "/Alarm/AlarmType",
				path.json(), null, errorListener) {
			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse: " + response.toString() + " ; " + new String(response.data));
				PathMap result = new PathMap(new String(response.data));
				int state = result.getInt("State");
				switch (state) {
					case 0:
						callback.onSuccess(result);
						return Response.success(result, null);
					default:
						callback.onError(new PathMap("{\"State\":" + state + ",\"msg\":\"else exception\"}"));
						return Response.success(result, null);
				}
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(jsonRequest, tag);
	}
}
