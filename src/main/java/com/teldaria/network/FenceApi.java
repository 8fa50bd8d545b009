/*
 * Sends the four geofence calls (list, fetch one, delete, set). Each posts the caller's PathMap as
 * a JSON body to serverUrl plus a fixed Geofence path. Every method builds an error listener and
 * an anonymous JsonRequest, then hands the request to the application's shared queue under the
 * caller's tag. The server reply is handled inside parseNetworkResponse: the Token field is
 * checked with SessionStore first, and then State picks onSuccess or onError. Failures reach the
 * caller as small PathMaps holding a State code and a msg, so callers branch on State rather than
 * on exception types; a request that fails (no connection, a timeout, an HTTP error status) is one
 * with State 999.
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
import com.teldaria.config.account.SessionStore;

public class FenceApi {

	/**
	 * Lists geofences. map is sent unchanged as the request body, and callback gets the outcome.
	 * tag labels the log lines and is passed to the queue along with the request.
	 */
	public void getGeofenceList(final PathMap map, final ResponseCallback callback, final String tag) {
		// Every Volley error, an unknown host, a timeout or an HTTP error status alike, produces a
		// callback as State 999.
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(tag, "onErrorResponse: " + error);
				if (error != null) {
					String msg = error.getMessage();
					PathMap errMap = new PathMap("{\"State\":999,\"msg\":\"network not connect\"}");
					callback.onError(errMap);
					if (!TextUtils.isEmpty(msg) && msg.contains("java.net.UnknownHostException")) {
						Log.e(tag, msg);
					}
					// networkResponse is present only when the server actually answered, so the
					// status code can be logged only in that case.
					if (error.networkResponse != null) {
						Log.e(tag, "statusCode : " + String.valueOf(error.networkResponse.statusCode));
					}
				}
			}
		};

		// The success listener is null, so nothing comes back through Volley's normal delivery
		// path; the overridden parseNetworkResponse calls the callback itself.
		JsonRequest<PathMap> request = new JsonRequest<PathMap>(Request.Method.POST,
				TeldariaApplicaiton.getInstance().serverUrl + "Geofence/GeofenceList", map.json(), null,
				errorListener) {

			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				// Volley calls parseNetworkResponse on its network dispatcher thread, so the
				// callback below runs off the main thread. new String(bytes) decodes with the
				// platform default charset.
				Log.e(tag, "parseNetworkResponse : " + response.toString() + " ; " + new String(response.data));
				PathMap data = new PathMap(new String(response.data));
				String newToken = data.getString("Token");
				// The token is checked before State is read. A reply that fails this check becomes
				// State 998, whatever State the server sent.
				if (SessionStore.isTokenValid(newToken)) {
					int state = data.getInt("State");
					// State 0 is the only success code, and onSuccess receives the whole parsed
					// reply, Token included.
					switch (state) {
					case 0:
						callback.onSuccess(data);
						break;
					case 404:
						PathMap errMap = new PathMap("{\"State\":404,\"msg\":\"not found\"}");
						callback.onError(errMap);
						break;
					// Any other code is echoed back. For example, State 7 becomes
					// {"State":7,"msg":"else exception"}.
					default:
						PathMap otherMap = new PathMap(String.format("{\"State\":%s,\"msg\":\"else exception\"}",
								String.valueOf(state)));
						callback.onError(otherMap);
						break;
					}
				} else {
					PathMap err = new PathMap("{\"State\":998,\"msg\":\"token error\"}");
					callback.onError(err);
				}
				// The caller learns the result only from the callback calls above; the reply goes
				// back to Volley as a success, which the null listener ignores (a null return would
				// make Volley fail the request).
				return Response.success(data, null);
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}

	/**
	 * Fetches a single geofence from Geofence/Geofence. Error handling, the token check and the
	 * State mapping are the same as in getGeofenceList.
	 */
	public void getGeofence(final PathMap map, final ResponseCallback callback, final String tag) {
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

		JsonRequest<PathMap> request = new JsonRequest<PathMap>(Request.Method.POST,
				TeldariaApplicaiton.getInstance().serverUrl + "Geofence/Geofence", map.json(), null,
				errorListener) {

			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse : " + response.toString() + " ; " + new String(response.data));
				PathMap data = new PathMap(new String(response.data));
				String newToken = data.getString("Token");
				if (SessionStore.isTokenValid(newToken)) {
					int state = data.getInt("State");
					switch (state) {
					case 0:
						callback.onSuccess(data);
						break;
					case 404:
						PathMap errMap = new PathMap("{\"State\":404,\"msg\":\"not found\"}");
						callback.onError(errMap);
						break;
					default:
						PathMap otherMap = new PathMap(String.format("{\"State\":%s,\"msg\":\"else exception\"}",
								String.valueOf(state)));
						callback.onError(otherMap);
						break;
					}
				} else {
					PathMap err = new PathMap("{\"State\":998,\"msg\":\"token error\"}");
					callback.onError(err);
				}
				return Response.success(data, null);
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}

	/**
	 * Deletes the geofence described by map through Geofence/DelGeofence. The map must already
	 * hold everything the server needs, because nothing is added to it here.
	 */
	public void deleteGeofence(final PathMap map, final ResponseCallback callback, final String tag) {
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

		JsonRequest<PathMap> request = new JsonRequest<PathMap>(Request.Method.POST,
				TeldariaApplicaiton.getInstance().serverUrl + "Geofence/DelGeofence", map.json(), null,
				errorListener) {

			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse : " + response.toString() + " ; " + new String(response.data));
				PathMap data = new PathMap(new String(response.data));
				String newToken = data.getString("Token");
				if (SessionStore.isTokenValid(newToken)) {
					int state = data.getInt("State");
					switch (state) {
					case 0:
						callback.onSuccess(data);
						break;
					case 404:
						PathMap errMap = new PathMap("{\"State\":404,\"msg\":\"not found\"}");
						callback.onError(errMap);
						break;
					default:
						PathMap otherMap = new PathMap(String.format("{\"State\":%s,\"msg\":\"else exception\"}",
								String.valueOf(state)));
						callback.onError(otherMap);
						break;
					}
				} else {
					PathMap err = new PathMap("{\"State\":998,\"msg\":\"token error\"}");
					callback.onError(err);
				}
				return Response.success(data, null);
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}

	/**
	 * Creates or updates a geofence through Geofence/SetGeofence. On failure, callers see 999,
	 * 998, 404 or the server's own State.
	 */
	public void setGeofence(final PathMap map, final ResponseCallback callback, final String tag) {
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

		JsonRequest<PathMap> request = new JsonRequest<PathMap>(Request.Method.POST,
				TeldariaApplicaiton.getInstance().serverUrl + "Geofence/SetGeofence", map.json(), null,
				errorListener) {

			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				Log.e(tag, "parseNetworkResponse : " + response.toString() + " ; " + new String(response.data));
				PathMap data = new PathMap(new String(response.data));
				String newToken = data.getString("Token");
				if (SessionStore.isTokenValid(newToken)) {
					int state = data.getInt("State");
					switch (state) {
					case 0:
						callback.onSuccess(data);
						break;
					case 404:
						PathMap errMap = new PathMap("{\"State\":404,\"msg\":\"not found\"}");
						callback.onError(errMap);
						break;
					default:
						PathMap otherMap = new PathMap(String.format("{\"State\":%s,\"msg\":\"else exception\"}",
								String.valueOf(state)));
						callback.onError(otherMap);
						break;
					}
				} else {
					PathMap err = new PathMap("{\"State\":998,\"msg\":\"token error\"}");
					callback.onError(err);
				}
				return Response.success(data, null);
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}
}
