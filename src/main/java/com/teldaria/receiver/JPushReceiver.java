/*
 * Receives broadcasts from the JPush push SDK and handles each one by its intent action. Every
 * broadcast first has its extras logged, then may play a sound whose SoundPool id comes from the
 * Voice field of the JSON extra. Registration, notification, rich-push and connection events are
 * only logged, and custom messages have their extra parsed. An opened notification stops the sound
 * started for that same broadcast and opens MessageCenterActivity with the push extras.
 */
package com.teldaria.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.teldaria.TeldariaApplicaiton;
import com.teldaria.ui.MessageCenterActivity;
import com.teldaria.util.CommonUtils;
import com.lidroid.xutils.util.LogUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * ClassName: JPushReceiver 
 * @Description: 极光推送JPush的广播接收器
 */
public class JPushReceiver extends BroadcastReceiver {
	/**
	 * Turns every extra into a "\nkey:..., value:..." line for logging. The notification id is
	 * read as an int and the connection flag as a boolean to match their stored types, and the
	 * JSON extra is expanded into one line per JSON field.
	 */
	@SuppressLint("NewApi")
	private static String buildExtraString(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				
				// An empty extra string adds no lines for this key.
				if (bundle.getString(JPushInterface.EXTRA_EXTRA).isEmpty()) {
					Log.i("JPush", "This message has no Extra data");
					continue;
				}

				try {
					JSONObject json = new JSONObject(
							bundle.getString(JPushInterface.EXTRA_EXTRA));
					Iterator<String> it = json.keys();

					while (it.hasNext()) {
						String myKey = it.next().toString();
						sb.append("\nkey:" + key + ", value: [" + myKey
								+ " - " + json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					// Malformed JSON is only logged; lines already added for other keys are kept.
					Log.e("JPush", "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	// 处理自定义消息
	private void handleMessage(Context context, Bundle bundle) {
		String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String extras = bundle.getString("cn.jpush.android.EXTRA");
		// The method returns early when the extra is empty and also returns when the extra fails
		// to parse as JSON.
		if (CommonUtils.isEmpty(extras)) {
			return;
		}
		
		try {
			JSONObject extrasJson = new JSONObject(extras);
			if (extrasJson == null) {
				return;
			}
		} catch (JSONException e) {
			return;
		}
	}
	
	/**  
	 * playVoice:(播放声音)
	 * @param bundle
	 * @return int    返回类型：播放的流ID，未播放时为0
	 */
	private int playVoice(Bundle bundle) {
		// 0 stands for nothing played, and onReceive relies on it to decide whether there is a
		// stream to stop.
		int streamId = 0;
		
		final String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (!TextUtils.isEmpty(extra)) {
			try {
				JSONObject extrasJson = new JSONObject(extra);
				// Voice is used directly as a SoundPool sound id, so it only plays if that id was
				// already loaded into the application's pool.
				if (extrasJson.has("Voice")) {
					final int soundId =extrasJson.getInt("Voice");
					if (TeldariaApplicaiton.getSoundPool() != null) {
						// The sound plays at full left and right volume, priority 1, with no loop
						// (0) at normal rate 1.0. play returns 0 on failure, which reads the same
						// as nothing played.
						streamId = TeldariaApplicaiton.getSoundPool().play(soundId, (float)1.0, (float)1.0, 1, 0, (float)1.0);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return streamId;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		LogUtils.d("[JPushReceiver] onReceive - " + intent.getAction() + ", extras: " + buildExtraString(bundle));
		
		// 发声音
		int sid = playVoice(bundle);

		// The sound is started before the action is inspected and runs for every action, so sid is
		// already known when a notification is opened.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			LogUtils.d("[JPushReceiver] 接收Registration Id : " + regId);
			
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			LogUtils.d("[JPushReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			handleMessage(context, bundle);
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			LogUtils.d("[JPushReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			LogUtils.d("[JPushReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			LogUtils.d("[JPushReceiver] 用户点击打开了通知");

			// 如果有语音则停止播放
			if (sid != 0)
				TeldariaApplicaiton.getSoundPool().stop(sid);
			
			// 打开自定义的Activity
			Intent i = new Intent(context, MessageCenterActivity.class);
			// ISREQUEST is set first, then every push extra is copied, so MessageCenterActivity
			// receives the full push payload.
			i.putExtra("ISREQUEST", 1);
			i.putExtras(bundle);
			// NEW_TASK is required because a receiver's context is not an Activity. CLEAR_TOP
			// removes any activities above an existing MessageCenterActivity in the task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
			
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			LogUtils.d("[JPushReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
			
		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// The flag is read from the intent itself and defaults to false when it is missing.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w("JPush", "[JPushReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			LogUtils.d("[JPushReceiver] Unhandled intent - " + intent.getAction());
		}
	}
}
