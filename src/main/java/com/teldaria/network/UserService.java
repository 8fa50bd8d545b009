/*
 * Sends login, change-password and user-tree requests as JSON POSTs through the application's
 * Volley queue. Each request is built from a PathMap of parameters and reports back through a
 * ResponseCallback. Results are delivered from parseNetworkResponse, not from a success listener:
 * the reply body is parsed into a PathMap, and its State field chooses onSuccess or onError.
 * Transport failures become a synthetic State 999 error. Login saves the returned user to
 * SessionStore, while the other two calls first check the reply's Token with SessionStore and
 * report State 998 when that check fails.
 */
package com.teldaria.network;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonRequest;
import com.teldaria.TeldariaApplicaiton;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.lidroid.xutils.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ClassName: UserService 
 * @Description: 用户服务
 */
public class UserService {	
	/**  
	 * login:(登录)
	 * @return void    返回类型
	 */
	public void login(final PathMap params, final ResponseCallback callback, String tag) {
		// 错误处理
		ErrorListener errorl = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.e("onErrorResponse error : " + error);
				if (error != null) {
					// 超时、无法连接、HTTP错误状态等都告知为网络错误
					PathMap err = new PathMap("{\"State\":999,\"msg\":\"network not connect\"}");
					callback.onError(err);
					
					// The HTTP status is only logged; the caller sees the same State 999 error
					// whatever status the server sent.
					if (error.networkResponse != null) {
						final String status = String.valueOf(error.networkResponse.statusCode);
						LogUtils.e("statusCode : " + status);
					}
				}
			}
		};
		
		// 请求Url
		String url = TeldariaApplicaiton.getInstance().serverUrl + "Users/Login";	// 远程服务器
		
		// 请求数据
		String jsonString = params.json();
		
		// 请求内容
		JsonRequest<PathMap> req = new JsonRequest<PathMap>(Method.POST, url, jsonString, null, errorl) {
			// Volley runs parseNetworkResponse on a network dispatcher thread, so every callback
			// below fires on that thread, not the main thread.
			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				LogUtils.e("parseNetworkResponse : " + response.toString());
				
				// new String(byte[]) decodes the body with the platform default charset and
				// ignores any charset in the response headers.
				PathMap res = new PathMap(new String(response.data));
				
				// State 0 is success. 404 and every other value become an error PathMap that
				// carries the same State, so State 3 becomes {"State":3,"msg":"else exception"}.
				int state = res.getInt("State");
				switch (state) {
					case 0: {
						String token = res.getString("Token");
						// Item holds the user record, and its fields are copied into a new User
						// along with the top-level Token.
						PathMap pamap = res.getPathMap("Item");
						int userId = pamap.getInt("UserID");
						String userName = pamap.getString("UserName");
						String userPass = pamap.getString("UserPass");
						String loginName = pamap.getString("LoginName");
						int loginType = pamap.getInt("LoginType");
						User user = new User();
						user.token = token;
						user.userId = userId;
						user.username = userName;
						user.password = userPass;
						user.loginName = loginName;
						user.loginType = loginType;
						// loginDate is the device's local clock time when the reply is parsed, not
						// a time sent by the server.
						SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						user.loginDate = sp.format(new Date());
						user.status = userId;		// 用户状态默认以userId作为状态
						// The user is saved before onSuccess, so the session is already stored
						// when the callback runs.
						SessionStore.saveUser(user);
						// On success the caller receives the whole server reply, not a rebuilt
						// map.
						callback.onSuccess(res);
						break;
					}					
					
					case 404: {
						PathMap err = new PathMap("{\"State\":404,\"msg\":\"not found\"}");
						callback.onError(err);
						break;
					}
					
					default: {
						PathMap err = new PathMap(String.format("{\"State\":%s,\"msg\":\"else exception\"}", String.valueOf(state)));
						callback.onError(err);
					}
				}
				
				// 返回成功响应（监听器为null，不处理）；返回null会使Volley在回调后再报错
				return Response.success(res, null);
			}
		};
		
		// The request is only queued here. The method returns at once, and every outcome arrives
		// later through the callback.
		TeldariaApplicaiton.getInstance().addToRequestQueue(req, tag);
	}
	
	/**  
	 * changePassword:(修改密码)
	 * @param params
	 * @param callback
	 * @param tag
	 */
	public void changePassword(final PathMap params, final ResponseCallback callback, String tag) {
		// 错误处理
		ErrorListener errorl = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.e("onErrorResponse : " + error);
				if (error != null) {
					final String ms = error.getMessage();
					
					// 网络错误（无法连接、超时、HTTP错误状态等）
					PathMap res = new PathMap("{\"State\":999,\"msg\":\"network not connect\"}");
					callback.onError(res);
					
					LogUtils.e(ms);
					if (error.networkResponse != null) {
						final String status = String.valueOf(error.networkResponse.statusCode);
						LogUtils.e("statusCode : " + status);
					}
				}
			}
		};
		
		// 请求Url
		String url = TeldariaApplicaiton.getInstance().serverUrl + "Users/ChangePass";
		
		// 请求数据
		String jsonString = params.json();
		
		// 请求内容
		JsonRequest<PathMap> req = new JsonRequest<PathMap>(Method.POST, url, jsonString, null, errorl) {
			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				LogUtils.e("parseNetworkResponse : " + response.toString());
				
				PathMap res = new PathMap(new String(response.data));
				
				// The Token check comes before State. When the check fails, the result is State
				// 998 even if the server sent State 0.
				String token = res.getString("Token");
				
				if (SessionStore.isTokenValid(token)) {
					int state = res.getInt("State");
					switch (state) {
						case 0: {					
							// The caller gets a fixed success map rather than the server reply,
							// unlike login and getUserTree.
							PathMap success = new PathMap("{\"State\":0,\"msg\":\"success\"}");
							callback.onSuccess(success);
							break;
						}					
						
						case 404: {
							PathMap err = new PathMap("{\"State\":404,\"msg\":\"not found\"}");
							callback.onError(err);
							break;
						}
						
						default: {
							PathMap err = new PathMap(String.format("{\"State\":%s,\"msg\":\"else exception\"}", String.valueOf(state)));
							callback.onError(err);
						}
					}
				} else {
					PathMap err = new PathMap("{\"State\":998,\"msg\":\"token error\"}");
					callback.onError(err);
				}
				
				return Response.success(res, null);
			}
		};
		
		TeldariaApplicaiton.getInstance().addToRequestQueue(req, tag);
	}
	
	/**  
	 * getUserTree:(获取用户树及其他授权信息)
	 * @return void    返回类型
	 */
	public void getUserTree(final PathMap params, final ResponseCallback callback, String tag) {
		// 错误处理
		ErrorListener errorl = new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtils.e("onErrorResponse : " + error);
				if (error != null) {
					final String msg = error.getMessage();
					
					// 网络错误（无法连接、超时、HTTP错误状态等）
					PathMap err = new PathMap("{\"State\":999,\"msg\":\"network not connect\"}");
					callback.onError(err);
					// Only messages naming UnknownHostException, meaning the host name could not
					// be resolved, are logged; the error callback has already fired either way.
					if (!TextUtils.isEmpty(msg) && msg.contains("java.net.UnknownHostException")) {
						LogUtils.e(msg);
					}
					
					if (error.networkResponse != null) {
						final String status = String.valueOf(error.networkResponse.statusCode);
						LogUtils.e("statusCode : " + status);
					}
				}
			}
		};
		
		// 请求Url
		String url = TeldariaApplicaiton.getInstance().serverUrl + "Users/UserTree";
		
		// 请求数据
		String jsonString = params.json();
		
		// 请求内容
		JsonRequest<PathMap> req = new JsonRequest<PathMap>(Method.POST, url, jsonString, null, errorl) {
			@Override
			protected Response<PathMap> parseNetworkResponse(NetworkResponse response) {
				LogUtils.e("parseNetworkResponse : " + response.toString());
				
				PathMap res = new PathMap(new String(response.data));
				
				String token = res.getString("Token");
				
				if (SessionStore.isTokenValid(token)) {
					int state = res.getInt("State");
					switch (state) {
						case 0: {					
							// The full reply is passed through unchanged, so the caller reads the
							// tree and other data from it directly.
							callback.onSuccess(res);
							break;
						}					
						
						case 404: {
							PathMap err = new PathMap("{\"State\":404,\"msg\":\"not found\"}");
							callback.onError(err);
							break;
						}
						
						default: {
							PathMap err = new PathMap(String.format("{\"State\":%s,\"msg\":\"else exception\"}", String.valueOf(state)));
							callback.onError(err);
						}
					}
				} else {
					PathMap err = new PathMap("{\"State\":998,\"msg\":\"token error\"}");
					callback.onError(err);
				}
				
				return Response.success(res, null);
			}
		};
		
		TeldariaApplicaiton.getInstance().addToRequestQueue(req, tag);
	}
}
