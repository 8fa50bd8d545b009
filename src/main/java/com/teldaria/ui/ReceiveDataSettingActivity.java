/*
 * Loads the user's push-notification settings from the server into check boxes and a
 * do-not-disturb time window, lets the user edit them, and posts them back when the title-bar
 * right button is pressed. onCreate creates the client and loads the session user, then
 * requestPushSetting asks for the settings, and its callback passes the result to handler, which
 * fills the widgets on the main thread. While loading, the stored UTC times are converted to local time
 * and the message-type list is copied into OptionLists.selectedIndexes. Edits write into dndTimes,
 * voiceIndex and that shared list, and saveSettings reads them all back, converting the times to
 * UTC.
 */
package com.teldaria.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.teldaria.TeldariaApplicaiton;
import com.teldaria.OptionLists;
import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.ApiClient;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.DateUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;

/**
 * Description: 设置闹钟
 */
public class ReceiveDataSettingActivity extends  MainBaseActivitty{
       /**
        * Master push switch; unchecking it also unchecks and disables the voice switch and the
        * custom-voice entry, as handled in onCheckedChanged.
        */
       @ViewInject(R.id.cb_receiver_new_msg_confirm)
        CheckBox pushSwitchBox;
	   @ViewInject(R.id.cb_voice)
        CheckBox voiceSwitchBox;
	   /**
	    * When checked, the start/end time row is hidden, so the do-not-disturb window is not
	    * editable.
	    */
	   @ViewInject(R.id.cb_set_whole_day_alarm)
        CheckBox wholeDayAlarmBox;
	   @ViewInject(R.id.ll_set_time)
        LinearLayout setTimeLayout;
	   @ViewInject(R.id.tv_start_time)
        TextView startTimeView;
	   @ViewInject(R.id.tv_end_time)
        TextView endTimeView;
	   @ViewInject(R.id.text_use_custom_voice)
        TextView customVoiceText;
	   private ApiClient httpClient;
	   private static String TAG = "ReceiveDataSettingActivity";
	   private User userInfo;
	   private ProgressDialog progressDialog;
	   /**
	    * Do-not-disturb start (index 0) and end (index 1) as local "HH:mm" strings; the defaults
	    * match the picker's default hours of 8 and 22.
	    */
	   String[] dndTimes = {"08:00","22:00"};
	   /**
	    * Zero-based position in OptionLists.voiceNames; the server's "Voice" value is one higher.
	    */
	   private int voiceIndex = 0;//voice index
	
	   /**
	    * Created with the activity on the main thread, so widget updates happen there; what 0
	    * carries the loaded settings PathMap, and what 1 signals a failed load.
	    */
	   Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				PathMap pathMap = (PathMap) msg.obj;
				// The server sends integer flags, and any nonzero value means on.
				pushSwitchBox.setChecked(pathMap.getInt("PushSwitch") != 0);
				voiceSwitchBox.setChecked(pathMap.getInt("VoiceSwitch") != 0);
				// Converts the 1-based server value to a list index, e.g. Voice 3 becomes index 2.
				voiceIndex = pathMap.getInt("Voice") -1;
				wholeDayAlarmBox.setChecked(pathMap.getInt("DayRemind") != 0);
				
				String startTime = pathMap.getString("DNDStart");
				String endTime = pathMap.getString("DNDEnd");
				dndTimes[0] = toLocalTime(startTime);
				dndTimes[1] = toLocalTime(endTime);
				startTimeView.setText(dndTimes[0]);
				endTimeView.setText(dndTimes[1]);
				
				// Shared static flag set to 2 after a successful load and to 1 after a failure.
				OptionLists.trackingIndex = 2;
				//保存的选项
				applyMessageTypes(pathMap.getString("MessageType"));
				break;
			case 1:
				OptionLists.trackingIndex = 1;
				break;
			}
		}
	};
	
	/**
	 * Requests the saved push settings for the session user, sending userInfo.status as UserID and
	 * the session token. Success only posts to handler when "Item" has entries, so an empty result
	 * leaves the defaults in place.
	 */
	private void requestPushSetting(){
		PathMap pathMap = new PathMap();
		pathMap.put("UserID",userInfo.status);
		pathMap.put("Token", userInfo.token);
		httpClient.getPushSetting(pathMap, new ResponseCallback() {
			
			@Override
			public void onError(PathMap item) {
				handler.sendEmptyMessage(1);
			}
			
			@Override
			public void onSuccess(PathMap object) {
				  PathMap pathMap = object.get("Item", PathMap.class);
				if(pathMap.size() > 0){
					Message msg = new Message();
					msg.obj = pathMap;
					msg.what = 0;
					handler.sendMessage(msg);
				}
			}
		}, TAG);
	}
	
	/**
	 * Parses a comma list such as "1, 3,5" into 1, 3 and 5 by stripping spaces from each part.
	 * Null or empty input leaves the existing selection untouched, and a non-numeric part throws
	 * NumberFormatException.
	 */
	private void applyMessageTypes(String messageTypes){
		if(!TextUtils.isEmpty(messageTypes)){
			OptionLists.selectedIndexes.clear();
			String[] pushTypes = messageTypes.split(",");
			if(pushTypes.length > 0){
				for(String pushType : pushTypes){
					OptionLists.selectedIndexes.add(Integer.parseInt(pushType.replaceAll(" ", "")));
				}
			}
		}
	}
	
	/**
	 * Shifts the hour of a local "HH:mm" string back by the device's whole-hour time-zone offset
	 * and keeps the minutes. With an offset of 8, "08:00" becomes "00:00" and "06:30" gives -2,
	 * which wraps to "22:30".
	 */
	private String toUtcTime(String time){
		String utcTime;
		int offsetHours = DateUtils.getTimeZoneOffsetHours();
		int localHour = Integer.valueOf(time.substring(0, time.indexOf(":")));
		if(offsetHours != 0){
			//时区偏移不为0时换算小时
			int utcHour = localHour - offsetHours;
			if(utcHour < 0){
				utcHour += 24;
			}else if(utcHour >= 24){
				utcHour -= 24;
			}
			String hourStr = utcHour < 10 ? "0" + utcHour :"" + utcHour;
			// Swaps the leading "HH:" for the new zero-padded hour.
			utcTime = time.replace(time.substring(0, time.indexOf(":")+1), hourStr + ":");
		}else{
			utcTime = time;
		}
		return utcTime;
	}
	
	/**
	 * Builds the save request from the current widget state and the shared fields, converting
	 * voiceIndex back to 1-based and the times to UTC.
	 */
	private void saveSettings(){
		PathMap pathMap = new PathMap();
		pathMap.put("PushID", 0);
		pathMap.put("UserID",userInfo.status);
		pathMap.put("PushSwitch", pushSwitchBox.isChecked() ? 1 : 0);
		pathMap.put("VoiceSwitch", voiceSwitchBox.isChecked() ? 1 : 0);
		pathMap.put("Voice", String.valueOf(voiceIndex + 1));
		pathMap.put("DayRemind", wholeDayAlarmBox.isChecked() ? 1 : 0);
		pathMap.put("DNDStart", toUtcTime(dndTimes[0]));
		pathMap.put("DNDEnd", toUtcTime(dndTimes[1]));
		
		// The list's toString gives "[1, 3]", which is stripped to "1, 3"; applyMessageTypes reads
		// that form back because it removes spaces.
		String messageTypes = OptionLists.selectedIndexes.toString();
		pathMap.put("MessageType", messageTypes.replace("[", "").replace("]", ""));
		pathMap.put("Token", userInfo.token);
		// Shown before the request; both callbacks dismiss it through runOnUiThread, because they
		// may not run on the main thread.
		progressDialog.show();
		httpClient.setPushSetting(pathMap, new ResponseCallback() {
			
			@Override
			public void onError(PathMap object) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(ReceiveDataSettingActivity.this, R.string.set_failure, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void onSuccess(PathMap object) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(ReceiveDataSettingActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}, TAG);
	}
	
	/**
	 * @param time UTC时间
	 * @return 本地时间
	 */
	private String toLocalTime(String time){
		// Takes the text after "T" when present; when there is none, indexOf returns -1, so the
		// whole string is used. The hour is then moved forward by the whole-hour offset, e.g. with
		// an offset of 8, UTC hour 14 becomes 22.
		String localTime;
		int offsetHours = DateUtils.getTimeZoneOffsetHours();
		String timePart = time.substring(time.indexOf("T") + 1,time.length());
		int utcHour = Integer.valueOf(timePart.substring(0, timePart.indexOf(":")));
		if(offsetHours != 0){
			//时区偏移不为0时换算小时
			int localHour = utcHour + offsetHours;
			if(localHour < 0){
				localHour += 24;
			}else if(localHour >= 24){
				localHour -= 24;
			}
			String hourStr = localHour < 10 ? "0" + localHour :"" + localHour;
			localTime = time.replace(time.substring(0, time.indexOf(":")+1), hourStr + ":");
		}else{
			localTime = time;
		}
		return localTime;
	}
	
	int pickerTarget = 0;
	TimePickerDialog timePicker = null;
	
	/**
	 * Builds a fresh 24-hour dialog each time, starting at 08:00 for the start slot and 22:00 for
	 * the end slot; the caller must call timePicker.show(). pickerTarget also decides which
	 * dndTimes slot the chosen time is written to.
	 */
	private void buildTimePicker(){
		int hour = 8;
		int minute = 0;
		switch (pickerTarget) {
		case R.id.ll_set_start_time:
			hour = 8;
			break;
		case R.id.ll_set_end_time:
			hour = 22;
			break;
		}
		timePicker = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker picker, int hour, int minute) {
				switch (pickerTarget) {
				case R.id.ll_set_start_time:
						// Zero-pads both parts, e.g. hour 7, minute 5 gives "07:05".
						dndTimes[0] = (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
						startTimeView.setText(dndTimes[0]);
					break;
				case R.id.ll_set_end_time:
					dndTimes[1] = (hour < 10 ? "0" + hour : hour) + ":" + (minute < 10 ? "0" + minute : minute);
					endTimeView.setText(dndTimes[1]);
					break;
				default:break;
				}
			}
		}, hour, minute, true);
	}
	
	int voiceResId  = R.raw.one_voice;
	/**
	 * -1 until a preview plays; afterwards it holds the last stream id so either dialog button can
	 * stop it.
	 */
	int soundStreamId = -1;
	
	/**
	 * Single-choice list of voice names starting at the current voiceIndex. Tapping a row selects
	 * it and plays a preview at once; OK and Cancel only stop the preview.
	 */
	private void showVoicePicker(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(OptionLists.voiceNames, voiceIndex, new  DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The preview plays only if the application's SoundPool exists; which + 1 is
				// passed as the sound id, matching the 1-based "Voice" value.
				if(TeldariaApplicaiton.getInstance().getSoundPool() != null){
					voiceIndex = which;
					soundStreamId = TeldariaApplicaiton.getSoundPool().play(which + 1, 1f, 1f, 1, 0, 1f);
				}
			}
		});
		builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(soundStreamId != -1){
					TeldariaApplicaiton.getSoundPool().stop(soundStreamId);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(soundStreamId != -1){
					TeldariaApplicaiton.getSoundPool().stop(soundStreamId);
				}
			}
		});
		builder.show();
	}
	
	
	@Override
	protected int getContentView() {
		return R.layout.activity_receive_data_setting;
	}
	@Override
	protected String getDiyTitle() {
		return getResources().getString(R.string.text_title_set_alarm);
	}

	/**
	 * Keeps the voice controls tied to the push switch and shows the time row only when the
	 * whole-day box is unchecked.
	 */
	@OnCompoundButtonCheckedChange ({R.id.cb_receiver_new_msg_confirm,R.id.cb_set_whole_day_alarm})
	public void onCheckedChanged(CompoundButton box,boolean isChecked){
		switch (box.getId()) {
		case R.id.cb_receiver_new_msg_confirm:
			voiceSwitchBox.setChecked(isChecked);
			voiceSwitchBox.setEnabled(isChecked);
			customVoiceText.setEnabled(isChecked);
			break;
		case R.id.cb_set_whole_day_alarm:
			if(isChecked){
				setTimeLayout.setVisibility(View.GONE);
			}else{
				setTimeLayout.setVisibility(View.VISIBLE);
			}
			break;
		}
	}
	
	/**
	 * Routes taps to the voice picker, the message-type screen or the time picker. pickerTarget
	 * must be set before buildTimePicker so that both the default hour and the target slot are
	 * correct.
	 */
	@OnClick({R.id.text_use_custom_voice,R.id.set_alarm_type,R.id.ll_set_start_time,R.id.ll_set_end_time})
	public void  onClick(View view){
		switch (view.getId()) {
		case R.id.text_use_custom_voice:
			showVoicePicker();
			break;
		case R.id.set_alarm_type:
			// The chosen message types are kept in OptionLists.selectedIndexes, which saveSettings
			// reads.
			startActivity(new Intent(this, SetMsgTypeActivity.class));
			break;
		case R.id.ll_set_start_time:
			pickerTarget = R.id.ll_set_start_time;
			buildTimePicker();
			timePicker.show();
			break;
		case R.id.ll_set_end_time:
			pickerTarget = R.id.ll_set_end_time;
			buildTimePicker();
			timePicker.show();
			break;
		}
	}

	/**
	 * The time row starts hidden to match the ticked whole-day box. httpClient and userInfo
	 * must be assigned before requestPushSetting, which uses both.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//set titlebar right button text
		textTitleRight.setText(R.string.preservation);
		//initialize the visibility
		setTimeLayout.setVisibility(View.GONE);
		OptionLists.loadVoiceNames(context);
		
		httpClient = new ApiClient();
		userInfo = SessionStore.loadUser();
		progressDialog = new ProgressDialog(this);
		requestPushSetting();
	}
	
	 @Override
	protected void setConnectChangeReceiver() {
	}
	 
	/**
	 * The title bar's right button, labelled in onCreate, runs the save after the base class
	 * behaviour.
	 */
	@Override public void setTitleRightText() {
		super.setTitleRightText();
		saveSettings();
	}
	
}
