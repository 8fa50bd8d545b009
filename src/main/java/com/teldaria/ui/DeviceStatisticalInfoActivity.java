/*
 * Shows a statistics report list for one device, or for the logged-in user when the PAGEFLAG extra
 * is 5. onCreate resolves the id, and initActionBar picks the title and report type, then builds a
 * date-range popup that drops down under the action bar. The query button sends a report request,
 * and the result items reach the list through dataHandler on the main looper. Flags 2 and 3 make
 * rows clickable, opening a map for the picked item. Back or the left title button dismisses the
 * popup before finishing.
 */
package com.teldaria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaria.OptionLists;
import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.PathMap;
import com.teldaria.network.ReportRequest;
import com.teldaria.network.ResponseCallback;
import com.teldaria.ui.adapter.DeviceStatAdapter;
import com.teldaria.util.DateUtils;
import com.teldaria.widget.DatePickerDialog;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DeviceStatisticalInfoActivity extends MainBaseActivitty implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	
	private static String TAG = "DeviceStatisticalInfoActivity";

	/**
	 * Stays -1 when the PAGEFLAG extra is absent. Values 1 to 5 choose the report type in
	 * initActionBar. Any other value leaves the title unset and reportType at its default.
	 */
	private int pageFlag = -1;
	/**
	 * ListView展示设备统计信息
	 */
	@ViewInject(R.id.statistical_list)
	private ListView statisticalList;
	
	/**
	 * Filled by dataHandler on every successful query. onItemClick reads rows from it by list
	 * position.
	 */
	private List<PathMap> reportItems = new ArrayList<PathMap>();

	private DeviceStatAdapter reportAdapter;

	private ProgressDialog progressDialog;

	private User userInfo;

	/**
	 * Holds the device id taken from markInfo, or the user id when pageFlag is 5. queryReport
	 * sends it as DeviceID or as UserID accordingly.
	 */
	private int deviceId;
	
	private Drawable arrowDrawable;
	
	private View popupView;
	private PopupWindow popupWindow;
	private DatePickerDialog datePicker;

	@Override
	protected int getContentView() {
		return R.layout.device_statistical_activity;
	}
	
	private TextView startTimeView;
	private TextView endTimeView;

	private Button queryButton;

	private String startTime;
	private String endTime;

	/**
	 * Default report type for flags outside 1 to 5. It is passed to ReportRequest as the last
	 * argument of request.
	 */
	private String reportType = "StopReport";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		pageFlag = it.getIntExtra("PAGEFLAG", -1);
		userInfo = SessionStore.loadUser();
		// markInfo may carry the id under "id" or "Id". If it carries neither, or the extra is
		// absent, deviceId stays 0. The value is cast to Integer, so any other type throws
		// ClassCastException.
		if(pageFlag != 5){
			HashMap<String, Object> markInfo = (HashMap<String, Object>) it.getSerializableExtra("markInfo");
			if (markInfo != null) {
				if (markInfo.containsKey("id")) {
					deviceId = (Integer) markInfo.get("id");
				} else if (markInfo.containsKey("Id")) {
					deviceId = (Integer) markInfo.get("Id");
				}
			}
		}else{
			// Page 5 reports on the logged-in user, so the session user's id takes the place of a
			// device id.
			deviceId = userInfo.userId;
		}
		progressDialog = new ProgressDialog(this);
		initActionBar();
		// Only the speeding and stop reports get row clicks. onItemClick repeats this check.
		if(pageFlag == 2 || pageFlag == 3){
			statisticalList.setOnItemClickListener(this);
		}
	}

	@Override
	protected void setConnectChangeReceiver() {
	}

	@Override
	protected String getDiyTitle() {
		return null;
	}
	
	/**
	 * Flips on every title tap, so the taps alternate between two branches.
	 */
	private boolean arrowDown = true;
	@Override
    public void setTitleLeftImg() {
	    super.setTitleLeftImg();
	    if(popupWindow != null && popupWindow.isShowing()){
	    	popupWindow.dismiss();
	    }
	    finish();
    }
	

	@Override
	public void setTitleCenterText() {
		super.setTitleCenterText();
		// The first tap only swaps the arrow icon to the down image. The next tap rebuilds and
		// reshows the date popup and restores the up arrow. After that the cycle repeats.
		if(arrowDown){
			arrowDrawable = getResources().getDrawable(R.drawable.login_errow);
			arrowDown = !arrowDown;
		}else{
			setupPopup();
			arrowDrawable = getResources().getDrawable(R.drawable.top);
			arrowDown = !arrowDown;
		}
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// the image's minimum size first.
		arrowDrawable.setBounds(0, 0, arrowDrawable.getMinimumWidth(), arrowDrawable.getMinimumHeight());
       textCenter.setCompoundDrawables(null, null, arrowDrawable, null);
       textCenter.setCompoundDrawablePadding(10);
	};
	
	private void initActionBar() {
		arrowDrawable = getResources().getDrawable(R.drawable.top);
		arrowDrawable.setBounds(0, 0, arrowDrawable.getMinimumWidth(), arrowDrawable.getMinimumHeight());
        textCenter.setCompoundDrawables(null, null, arrowDrawable, null);
        textCenter.setCompoundDrawablePadding(10);

		// For example, flag 2 gives the speeding title and "OverspeedReport", and flag 5 gives the
		// general report title and "Report".
		switch (pageFlag) {
		case 1:
			setTitleInfo(getString(R.string.mileage_statistics));
			reportType = "MileageReport";
			break;
		case 2:
			setTitleInfo(getString(R.string.speeding_statistics));
			reportType = "OverspeedReport";
			break;
		case 3:
			setTitleInfo(getString(R.string.stop_statistics));
			reportType = "StopReport";
			break;
		case 4:
			setTitleInfo(getString(R.string.ignition_statistics));
			reportType = "AccReport";
			break;
		case 5:
			setTitleInfo(getString(R.string.text_statistics_report));
			reportType = "Report";
			break;
		}
		// Opens the date popup right away, so the screen starts by asking for a range.
		setupPopup();
	}
	
	/**
	 * Each call inflates new views and replaces startTimeView, endTimeView, queryButton,
	 * popupWindow and datePicker. Listeners and later reads therefore always use the most recent
	 * popup.
	 */
	private void setupPopup(){
		popupView = LayoutInflater.from(this).inflate(R.layout.set_date_popup, null);
		startTimeView = (TextView) popupView.findViewById(R.id.text_start_time);
		endTimeView = (TextView) popupView.findViewById(R.id.text_end_time);
		queryButton = (Button) popupView.findViewById(R.id.query_statistical);
		startTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
		queryButton.setOnClickListener(this);
		// Passing 0 as both measure specs means UNSPECIFIED, so the view takes its natural size.
		popupView.measure(0, 0);
		popupWindow = new PopupWindow(popupView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(false);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.color.color_00000000));
		// By default the range runs from yesterday to today, both as produced by
		// DateUtils.formatDate.
		endTimeView.setText(DateUtils.formatDate(new Date()));
		startTimeView.setText(DateUtils.getYesterday(DateUtils.formatDate(new Date())));
		// Showing is deferred by 100 ms through popupHandler. A popup shown during onCreate,
		// before the activity window is attached, fails.
		popupHandler.sendEmptyMessageDelayed(0, 100);
		datePicker = new DatePickerDialog();
		datePicker.setOnDatePickerClickListener(new DatePickerDialog.OnDatePickerClickListener() {
			
			@Override
			public void onSure(String time) {
				// dateTarget was set when the field was tapped: 1 writes the start field and 2
				// writes the end field.
				if(dateTarget == 1){
					startTimeView.setText(time);
				}else if(dateTarget == 2){
					endTimeView.setText(time);
				}
				datePicker.dismiss();
			}
			
			@Override
			public void onCancel() {
				datePicker.dismiss();
			}
		});
	}
	
	private Handler popupHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 0){
				popupWindow.showAsDropDown(actionbarLayout, 0, 0);
			}
		};
	};
	
	/**
	 * Called only after the query button has stored startTime and endTime. Each time is parsed
	 * with the "yyyy-MM-dd HH:mm:ss" pattern and then reformatted by formatMillis for the request.
	 */
	private void queryReport(){
		progressDialog.setMessage(getString(R.string.is_loading));
		progressDialog.show();
		PathMap params = new PathMap();
		// The user report uses the UserID, StartDates and EndDates keys. Device reports use
		// DeviceID, StartDate and EndDate.
		if(pageFlag == 5){
			params.put("UserID", deviceId);
			params.put("StartDates", DateUtils.formatMillis(DateUtils.parseToMillis(startTime, "yyyy-MM-dd HH:mm:ss")));
			params.put("EndDates", DateUtils.formatMillis(DateUtils.parseToMillis(endTime, "yyyy-MM-dd HH:mm:ss")));
		}else{
			params.put("DeviceID", deviceId);
			params.put("StartDate", DateUtils.formatMillis(DateUtils.parseToMillis(startTime, "yyyy-MM-dd HH:mm:ss")));
			params.put("EndDate", DateUtils.formatMillis(DateUtils.parseToMillis(endTime, "yyyy-MM-dd HH:mm:ss")));
		}
		// logged before the token is added so it never reaches the log
		Log.e(TAG, "getDeviceReport: "+params.json());
		params.put("Token", userInfo.token);
		new ReportRequest().sendReport(params, new ResponseCallback() {
			
			@Override
			public void onSuccess(PathMap data) {
				// Items are read from the response's "Item" array and posted to dataHandler as
				// what 0, so the list changes on the main looper.
				List<PathMap> list = data.getList("Item", PathMap.class);
				Message msg = new Message();
				msg.what = 0;
				msg.obj = list;
				dataHandler.sendMessage(msg);
			}
			
			@Override
			public void onError(PathMap errorData) {
				// Failure posts what 1. This reaches only the default case, which closes the
				// progress dialog without a message.
				dataHandler.sendEmptyMessage(1);
			}
		}, TAG, reportType);
	}
	
	@SuppressWarnings("unchecked")
	Handler dataHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// The previous result is cleared before the new items are copied in.
				reportItems.clear();
				List<PathMap> list = (List<PathMap>) msg.obj;
				reportItems.addAll(list);
				// An empty result closes the dialog and shows a no-data toast, then empties the list
				// like any other result; the isShowing guard below makes the second dismiss a no-op.
				if(list == null || list.size() == 0){
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					Toast.makeText(DeviceStatisticalInfoActivity.this, R.string.text_no_data, Toast.LENGTH_SHORT).show();
				}
				// The adapter is created on reportItems by the first result and refreshed through
				// notifyDataSetChanged afterwards, so each query shows its own rows.
				if(reportAdapter == null){
					reportAdapter = new DeviceStatAdapter(DeviceStatisticalInfoActivity.this, reportItems, pageFlag);
					statisticalList.setAdapter(reportAdapter);
				}else{
					reportAdapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		};
	};

	/**
	 * 1 targets the start-time field and 2 targets the end-time field. The value is read in the
	 * picker's onSure.
	 */
	private int dateTarget = 1;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_start_time:
			// Tapping a time field while the picker is visible closes it. Otherwise the picker
			// opens and the target is recorded.
			if(datePicker.isVisible()){
				datePicker.dismiss();
			}else{
				datePicker.show(getSupportFragmentManager(), "date");
				dateTarget = 1;
			}
			break;
		case R.id.text_end_time:
			if(datePicker.isVisible()){
				datePicker.dismiss();
			}else{
				datePicker.show(getSupportFragmentManager(), "date");
				dateTarget = 2;
			}
			break;
		case R.id.query_statistical:
			startTime = startTimeView.getText().toString().trim();
			endTime = endTimeView.getText().toString().trim();
			if(TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)){
				Toast.makeText(this, R.string.text_please_select_time, Toast.LENGTH_SHORT).show();
			}else{
				// The range is rejected only when the start is later than the end, and the popup
				// then stays open. Equal times pass.
				if(DateUtils.parseToMillisShort(startTime) > DateUtils.parseToMillisShort(endTime)){
					Toast.makeText(this, R.string.starttime_no_big_endtime, Toast.LENGTH_SHORT).show();
					break;
				}
				queryReport();
				// The popup closes only after the request has been sent.
				popupWindow.dismiss();
			}
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(pageFlag != 2 && pageFlag != 3){
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("markInfo", reportItems.get(position));
		// When mapTypeIndex is 0 the row opens StatisticsLocationBMapActivity, otherwise
		// StatisticsLocationGMapActivity. The PathMap row is passed as "markInfo".
		if(OptionLists.mapTypeIndex == 0){
			intent.setClass(this, StatisticsLocationBMapActivity.class);
		}else{
			intent.setClass(this, StatisticsLocationGMapActivity.class);
		}
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes any open popup and finishes the activity, and the event is still handed to
		// super.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(popupWindow != null && popupWindow.isShowing()){
				popupWindow.dismiss();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
