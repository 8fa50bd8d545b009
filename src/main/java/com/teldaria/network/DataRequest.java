/*
 * Posts location history, track and monitor queries. Each sends the caller's PathMap plus a Lan
 * entry, taken from CommonUtils.getLanguage for the given Context. Each method builds an error
 * listener and an anonymous JsonRequest whose parseNetworkResponse calls the callback directly,
 * then queues the request under tag. There is no token check: State 0 means onSuccess, and every
 * other State is echoed back as an error with msg "else exception". A failed request (no
 * connection, a timeout, an HTTP error status) is told to onError as well.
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

public class DataRequest {

	/**
	 * Requests location history from Location/History. context is used only to pick the language
	 * value.
	 */
	public void getHistory(final PathMap map, final ResponseCallback callback, final String tag, final Context context) {
		// Every failure is reported as State 999; an UnknownHostException message is also logged.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(tag, "onErrorResponse : " + error);
				if (error != null) {
					String msg = error.getMessage();
					PathMap errMap = new PathMap("{\"State\":999,\"msg\":\"network not connect\"}");
					callback.onError(errMap);
					if (!TextUtils.isEmpty(msg) && msg.contains("java.net.UnknownHostException")) {
						Log.e(tag, msg);
					}
					if (error.networkResponse != null) {
						Log.e(tag, "statusCode : " + String.valueOf(error.networkResponse.statusCode));
					}
				}
			}
		};
		// Lan is put into the map before map.json() is evaluated below, which is why it appears in
		// the serialized body. Adding it after the request is built would leave it out of that
		// body.
		map.put("Lan", CommonUtils.getLanguage(context));
		JsonRequest<PathMap> request = new JsonRequest<PathMap>(Request.Method.POST,
				TeldariaApplicaiton.getInstance().serverUrl + "/Location/History", map.json(), null,
				errorListener) {

			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse : " + response.toString() + " ; " + new String(response.data));
				PathMap data = new PathMap(new String(response.data));
				int state = data.getInt("State");
				switch (state) {
				case 0:
					callback.onSuccess(data);
					break;
				default:
					// The State is concatenated into the JSON text. For example, State 5 gives
					// {"State":5,"msg":"else exception"}.
					PathMap err = new PathMap("{\"State\":" + state + ",\"msg\":\"else exception\"}");
					callback.onError(err);
					break;
				}
				// A success for Volley, which the null listener ignores; null would make it fail
				// the request after the callback has run.
				return Response.success(data, null);
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}

	/**
	 * Follows the same flow as getHistory, against Location/Track.
	 */
	public void getTrack(final PathMap map, final ResponseCallback callback, final String tag, final Context context) {
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(tag, "onErrorResponse : " + error);
				if (error != null) {
					String msg = error.getMessage();
					PathMap errMap = new PathMap("{\"State\":999,\"msg\":\"network not connect\"}");
					callback.onError(errMap);
					if (!TextUtils.isEmpty(msg) && msg.contains("java.net.UnknownHostException")) {
						Log.e(tag, msg);
					}
					if (error.networkResponse != null) {
						Log.e(tag, "statusCode : " + String.valueOf(error.networkResponse.statusCode));
					}
				}
			}
		};
		map.put("Lan", CommonUtils.getLanguage(context));

		JsonRequest<PathMap> request = new JsonRequest<PathMap>(Request.Method.POST,
				TeldariaApplicaiton.getInstance().serverUrl + "/Location/Track", map.json(), null,
				errorListener) {

			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse : " + response.toString() + " ; " + new String(response.data));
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

	/**
	 * Queries Location/Monitor. Its error handling differs from the other two methods in this
	 * class.
	 */
	public void getMonitor(final PathMap map, final ResponseCallback callback, final String tag, final Context context) {
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(tag, "onErrorResponse : " + error);
				if (error != null) {
					String msg = error.getMessage();
					// A non-empty message, such as an unknown host or a refused connection, gives
					// State 999. An error with no message at all is reported as State 404 "not
					// found".
					if (!TextUtils.isEmpty(msg)) {
						Log.e(tag, msg);
						PathMap errMap = new PathMap("{\"State\":999,\"msg\":\"network not connect\"}");
						callback.onError(errMap);
					} else {
						PathMap err = new PathMap("{\"State\":404,\"msg\":\"not found\"}");
						callback.onError(err);
					}

					if (error.networkResponse != null) {
						Log.e(tag, "statusCode : " + String.valueOf(error.networkResponse.statusCode));
					}
				}
			}
		};
		map.put("Lan", CommonUtils.getLanguage(context));
		// Logs the full body, Lan included, just before the request is built.
		Log.i(tag, "getMonitor : " + map.json());
		JsonRequest<PathMap> request = new JsonRequest<PathMap>(Request.Method.POST,
				TeldariaApplicaiton.getInstance().serverUrl + "Location/Monitor", map.json(), null,
				errorListener) {

			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse : " + response.toString() + " ; " + new String(response.data));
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
