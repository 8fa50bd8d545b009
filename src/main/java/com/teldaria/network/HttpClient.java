/*
 * Fetches a caller-supplied URL with a plain Volley StringRequest. When the JSON reply's status is
 * OK, it passes the first entry of its results list to the callback.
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
     * Only the success path reaches the callback. A status other than OK is silently dropped, and
     * a Volley error is only logged, so onError is never called.
     */
    public void requestGeocode(final String url,final ResponseCallback callback, final String tag){
        StringRequest requestCode = new StringRequest(url,
        new Response.Listener<String>() {

             @Override
             public void onResponse(String body) {
            	 PathMap map = new PathMap(new String(body));
            	 if(map.getString("status").equals("OK")){
            		 List<PathMap> results = map.getList("results", PathMap.class);
            		 callback.onSuccess(results.get(0));
            	 }
             }
        },
        new Response.ErrorListener() {  
            @Override  
            public void onErrorResponse(VolleyError error) {  
                Log.e("onErrorResponse>>>>>>", error.getMessage() + "");  
            }  
        });

		TeldariaApplicaiton.getInstance().addToRequestQueue(requestCode, tag);
    }
}
