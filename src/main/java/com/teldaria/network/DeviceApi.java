/*
 * Sends device requests to the server as Volley POSTs: fetch one device, fetch the device list,
 * and change a device. Each method posts the caller's PathMap as JSON to an endpoint under
 * serverUrl and answers only through the ResponseCallback. A reply is first checked by passing its
 * Token to SessionStore.isTokenValid, and a failing check becomes State 998. Otherwise State 0
 * goes to onSuccess with the whole reply, 404 becomes a not-found failure, and any other State
 * becomes a generic failure carrying that number. A request that fails (no connection, a timeout,
 * an HTTP error status) becomes a State 999 failure.
 */
package com.teldaria.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.util.CommonUtils;
import com.teldaria.config.account.SessionStore;

public class DeviceApi {
	public DeviceApi() {

	}

	/**
	 * 获取设备的详细信息
	 */
	public void getDevice(PathMap path, final ResponseCallback callback, final String tag) {
		// Every Volley error is passed on as State 999; an unknown-host message is also logged.
		Response.ErrorListener errorLister = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e(tag, "onErrorResponse:  " + volleyError);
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
		// No success listener is given; parseNetworkResponse reports the result itself and hands
		// the reply back as a success, which the null listener ignores (a null return would make
		// Volley fail the request after the callback has run).
		JsonRequest request = new JsonRequest<PathMap>(
				Request.Method.POST, TeldariaApplicaiton.getInstance().serverUrl + "Devices/Device",
				path.json(), null, errorLister) {
			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse : " + response.toString());
				PathMap result = new PathMap(new String(response.data));
				// The token check comes before State, so a reply that has an invalid token and
				// State 0 still ends in onError with State 998.
				if (SessionStore.isTokenValid(result.getString("Token"))) {
					int state = result.getInt("State");
					switch (state) {
						case 0:
							callback.onSuccess(result);
							break;
						case 404:
							callback.onError(new PathMap("{\"State\":404,\"msg\":\"not found\"}"));
							break;
						default:
							// Example: State 7 becomes {"State":7,"msg":"else exception"}.
							callback.onError(new PathMap(
									String.format("{\"State\":%s,\"msg\":\"else exception\"}",
											String.valueOf(state))));
					}
				} else {
					callback.onError(new PathMap("{\"State\":998,\"msg\":\"token error\"}"));
				}
				return Response.success(result, null);
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}


	/**
	 * 传入用于获取设备列表的信息给服务端，并获取设备
	 */
	public void getDevicesList(PathMap path, final ResponseCallback callback, final String tag, Context context) {
		// Same error reporting as getDevice.
		Response.ErrorListener errorLister = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e(tag, "onErrorResponse:" + volleyError);
				if (volleyError != null) {
					String errorMsg = volleyError.getMessage();
					callback.onError(new PathMap("{\"State\":999,\"msg\":\"network not connect\"}"));
					if (!TextUtils.isEmpty(errorMsg) && errorMsg.contains("java.net.UnknownHostException")) {
						Log.e(tag, "onErrorResponse: " + errorMsg);
					}
					if (volleyError.networkResponse != null) {
						Log.e(tag, "onErrorResponse:statusCode : " + String.valueOf(volleyError.networkResponse.statusCode));
					}
				}
			}
		};
		// Adds the device's language under "Lan" to the caller's own map before it is
		// serialized, so that map still holds the entry after the call returns.
		path.put("Lan", CommonUtils.getLanguage(context));
		JsonRequest request = new JsonRequest<PathMap>(
				Request.Method.POST, TeldariaApplicaiton.getInstance().serverUrl + "Devices/DevicesList",
				path.json(), null, errorLister) {
			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse:  " + response.toString());
				PathMap result = new PathMap(new String(response.data));
				// Replies are judged as in getDevice: the token first, then State 0, 404 or any
				// other value.
				if (SessionStore.isTokenValid(result.getString("Token"))) {
					int state = result.getInt("State");
					switch (state) {
						case 0:
							callback.onSuccess(result);
							break;
						case 404:
							callback.onError(new PathMap("{\"State\":404,\"msg\":\"not found\"}"));
							break;
						default:
							callback.onError(new PathMap(
									String.format("{\"State\":%s,\"msg\":\"else exception\"}",
											String.valueOf(state))));
					}
				} else {
					callback.onError(new PathMap("{\"State\":998,\"msg\":\"token error\"}"));
				}
				return Response.success(result, null);
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}


	/**
	 * Sends changed device settings to Devices/SetDevice; the outcome reaches only the callback.
	 */
	public void setDevice(PathMap path, final ResponseCallback callback, final String tag) {
		Response.ErrorListener errorLister = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				Log.e(tag, "onErrorResponse : " + volleyError);
				if (volleyError != null) {
					String errorMsg = volleyError.getMessage();
					// As in the other methods, every failure is reported back as State 999.
					callback.onError(new PathMap("{\"State\":999,\"msg\":\"network not connect\"}"));
					if (!TextUtils.isEmpty(errorMsg) && errorMsg.contains("java.net.UnknownHostException")) {
						Log.e(tag, errorMsg);
					}
					if (volleyError.networkResponse != null) {
						Log.e(tag, "statusCode : " + String.valueOf(volleyError.networkResponse.statusCode));
					}
				}
			}
		};
		JsonRequest request = new JsonRequest<PathMap>(
				Request.Method.POST, TeldariaApplicaiton.getInstance().serverUrl + "Devices/SetDevice",
				path.json(), null, errorLister) {
			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse : " + response.toString());
				PathMap result = new PathMap(new String(response.data));
				// Same token-then-State decision as getDevice, so a token rejection hides whatever
				// State the server sent.
				if (SessionStore.isTokenValid(result.getString("Token"))) {
					int state = result.getInt("State");
					switch (state) {
						case 0:
							callback.onSuccess(result);
							break;
						case 404:
							callback.onError(new PathMap("{\"State\":404,\"msg\":\"not found\"}"));
							break;
						default:
							callback.onError(new PathMap(
									String.format("{\"State\":%s,\"msg\":\"else exception\"}",
											String.valueOf(state))));
					}
				} else {
					callback.onError(new PathMap("{\"State\":998,\"msg\":\"token error\"}"));
				}
				return Response.success(result, null);
			}
		};
		// Queued under tag, so the request shares that label with its log lines.
		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}
}
