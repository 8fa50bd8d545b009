/*
 * Fetches a caller-supplied URL with a plain Volley StringRequest. When the JSON reply's status is
 * OK, it passes the first entry of its results list to the callback; any other status, and a
 * failed request, go to onError.
 */
package com.teldaria.network;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.teldaria.TeldariaApplicaiton;

import java.util.List;

public class HttpClient {

    /**
     * A status other than OK reaches onError as State 404, and a Volley error (no connection, a
     * timeout, an HTTP error status) as State 999; both arrive on the main thread.
     */
    public void requestGeocode(final String url,final ResponseCallback callback, final String tag){
        StringRequest request = new StringRequest(url,
        new Response.Listener<String>() {

             @Override
             public void onResponse(String body) {
            	 PathMap map = new PathMap(new String(body));
            	 if(map.getString("status").equals("OK")){
            		 List<PathMap> results = map.getList("results", PathMap.class);
            		 callback.onSuccess(results.get(0));
            	 } else {
            		 callback.onError(new PathMap("{\"State\":404,\"msg\":\"not found\"}"));
            	 }
             }
        },
        new Response.ErrorListener() {  
            @Override  
            public void onErrorResponse(VolleyError error) {  
                Log.e("onErrorResponse>>>>>>", error.getMessage() + "");  
                callback.onError(new PathMap("{\"State\":999,\"msg\":\"network not connect\"}"));
            }  
        });

		TeldariaApplicaiton.getInstance().addToRequestQueue(request, tag);
    }
}
