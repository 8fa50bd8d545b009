/*
 * Sends a report to the endpoint "Report/" plus reportType, posting the caller's PathMap as JSON.
 * It maps the reply's State to the callback the same way as the other request classes, with no
 * token check, and tells a failed request (no connection, a timeout, an HTTP error status) to
 * onError as State 999.
 */
package com.teldaria.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.teldaria.TeldariaApplicaiton;
import com.lidroid.xutils.util.LogUtils;

public class ReportRequest {

	/**
	 * reportType is appended verbatim to the URL, so whatever it contains becomes part of the
	 * path. tag is passed only to the queue, because logging goes through LogUtils without it.
	 */
	public void sendReport(final PathMap map, final ResponseCallback callback, final String tag, final String reportType) {
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.e("onErrorResponse : " + error);
				if (error != null) {
					String msg = error.getMessage();
					// Every error yields State 999; a host-lookup failure is also logged.
					PathMap errMap = new PathMap("{\"State\":999,\"msg\":\"network not connect\"}");
					callback.onError(errMap);
					if (!TextUtils.isEmpty(msg) && msg.contains("java.net.UnknownHostException")) {
						LogUtils.e(msg);
					}
					if (error.networkResponse != null) {
						LogUtils.e("statusCode : " + String.valueOf(error.networkResponse.statusCode));
					}
				}
			}
		};

		JsonRequest<PathMap> request = new JsonRequest<PathMap>(Request.Method.POST,
				TeldariaApplicaiton.getInstance().serverUrl + "Report/" + reportType, map.json(), null,
				errorListener) {

			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				LogUtils.e("parseNetworkResponse : " + response.toString() + " ; " + new String(response.data));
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
				// A success for Volley, which the null listener ignores; null would make it fail
				// the request after the callback has run.
				return Response.success(data, null);
			}
		};
		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
	}
}
