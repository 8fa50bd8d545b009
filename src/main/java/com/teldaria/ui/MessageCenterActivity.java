/*
 * Lists alarm messages page by page, either for the logged-in user or for one device, as chosen by
 * the ISREQUEST extra. requestMessages builds a request from the session user and the page number;
 * its callback appends items to the shared messages list and posts GET_LIST_SUCC or GET_LIST_FAIL
 * to the handler. handleMessage closes the progress dialog and the list's loading state, then
 * shows the list or the empty view. Pull to refresh resets to page 1 and clears the list,
 * load-more moves to the next page, and the adapter holds the same list object.
 */
package com.teldaria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teldaria.R;
import com.teldaria.model.User;
import com.teldaria.network.AlarmApi;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.DateUtils;
import com.teldaria.config.account.SessionStore;
import com.teldaria.widget.RefreshAndReadMoreListView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Display alarm messages generated from devices.
 */
public class MessageCenterActivity extends MainBaseActivitty implements
		Handler.Callback {

	public static final int GET_LIST_SUCC = 0;
	public static final int GET_LIST_FAIL = 1;

	/**
	 * Tells finishLoading which list completion to call; the first load runs with 0, so it ends
	 * with onRefreshComplete.
	 */
	int refreshMode = 0; // 0 - pull to refresh, 1 - load more

	Handler handler = new Handler(this);
	AlarmApi api = null;
	/**
	 * Page numbers start at 1; refresh resets to 1 and each load-more adds one.
	 */
	int pageNo = 1;

	private int requestType; // 1 - by user, 2 - one specific device
	private int deviceId; // used for type 2

	@ViewInject(R.id.lv_list)
	RefreshAndReadMoreListView listView;

	@ViewInject(R.id.tv_no_alarm_data)
	TextView emptyView;

	ProgressDialog progressDialog = null;
	MessageAdapter adapter = null;
	List<PathMap> messages = new ArrayList<PathMap>();

	/**
	 * A missing ISREQUEST extra means type 1. For type 2 the device id comes from key "id", else
	 * "Id"; with neither, deviceId stays 0. The progress dialog is shown here and closed by
	 * handleMessage.
	 */
	private void initRequest() {
		Intent i = getIntent();
		requestType = i.getIntExtra("ISREQUEST", 1);
		progressDialog.show();
		if (requestType == 2) { // request messages originated from one specific
								// device
			@SuppressWarnings("unchecked")
			HashMap<String, Object> markInfo = (HashMap<String, Object>) i
					.getSerializableExtra("markInfo");
			if (markInfo != null && markInfo.size() > 0) {
				if (markInfo.containsKey("id")) {
					deviceId = (Integer) markInfo.get("id");
				} else if (markInfo.containsKey("Id")) {
					deviceId = (Integer) markInfo.get("Id");
				}
			}
		}

		requestMessages();
	}

	private void showListView() {
		if (emptyView.getVisibility() == View.VISIBLE) {
			emptyView.setVisibility(View.GONE);
		}

		if (listView.getVisibility() == View.GONE) {
			listView.setVisibility(View.VISIBLE);
		}
	}

	private void showEmptyView() {
		if (emptyView.getVisibility() == View.GONE) {
			emptyView.setVisibility(View.VISIBLE);
		}

		if (listView.getVisibility() == View.VISIBLE) {
			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes whichever loading state refreshMode names and turns load-more back on.
	 */
	private void finishLoading() {
		if (refreshMode == 1) {
			listView.onLoadComplete();
		} else if (refreshMode == 0) {
			listView.onRefreshComplete();
		}

		listView.setLoadMoreEnabled(true);
	}

	/**
	 * Type 1 sends UserID and type 2 sends DeviceID. The Token is added after the log line, so the
	 * logged JSON does not contain it.
	 */
	private void requestMessages() {
		PathMap params = new PathMap();
		User user = SessionStore.loadUser();
		if (requestType == 1) {
			params.put("UserID", user.userId);
		} else if (requestType == 2) {
			params.put("DeviceID", deviceId);
		}
		params.put("PageNo", pageNo);
		Log.e(">>>>>>", "" + params.json());
		params.put("Token", user.token);
		ResponseCallback callback = new ResponseCallback() {
			@Override
			public void onSuccess(PathMap data) {
				List<PathMap> items = data.getList("Item", PathMap.class);
				// An empty page posts GET_LIST_FAIL; the empty view appears only when the list
				// holds nothing, so an empty later page keeps earlier rows on screen.
				if (items == null || items.isEmpty()) {
					// nothing (more) to show: loading ends, and with no messages the empty view shows
					handler.sendEmptyMessage(GET_LIST_FAIL);
					return;
				}

				// Appends rather than replaces; refresh clears the list beforehand, so page 1
				// starts from empty.
				messages.addAll(items);
				handler.sendEmptyMessage(GET_LIST_SUCC);
			}

			@Override
			public void onError(PathMap data) {
				handler.sendEmptyMessage(GET_LIST_FAIL);
			}
		};

		if (requestType == 1) {
			api.getAlarmListByUser(params, callback, TAG);
		} else if (requestType == 2) {
			api.getAlarmListByDevice(params, callback, TAG);
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_msg_center;
	}

	@Override
	protected void setConnectChangeReceiver() {

	}

	@Override
	protected String getDiyTitle() {
		return getResources().getString(R.string.text_title_alarm);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case GET_LIST_SUCC:
			progressDialog.dismiss();
			finishLoading();
			showListView();
			// The adapter is created on the first success and wraps the shared messages list, so
			// later pages need only notifyDataSetChanged.
			if (adapter == null) {
				adapter = new MessageAdapter(messages);
				listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
			break;
		case GET_LIST_FAIL:
			progressDialog.dismiss();
			finishLoading();
			if (messages.isEmpty()) {
				showEmptyView();
			}

			break;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = new AlarmApi();
		progressDialog = new ProgressDialog(context);
		// Runs after the progress dialog is created because initRequest shows it.
		initRequest();

		listView.setLoadMoreEnabled(true);
		listView.setOnRefreshListener(new RefreshAndReadMoreListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull to refresh: reset to page 1 and clear earlier results before asking again.
				refreshMode = 0;
				pageNo = 1;
				messages.clear();
				requestMessages();
			}
		});
		listView.setOnLoadListener(new RefreshAndReadMoreListView.OnLoadListener() {

			@Override
			public void onLoad() {
				// Load more: ask for the next page and append its items to the list.
				refreshMode = 1;
				pageNo++;
				requestMessages();
			}
		});
	}

	/**
	 * Reads the list it was given directly, so rows always reflect the activity's messages list.
	 */
	class MessageAdapter extends BaseAdapter {
		List<PathMap> items = null;

		public MessageAdapter(List<PathMap> messages) {
			items = messages;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates the row only when no view is recycled; a recycled view brings its
			// ViewHolder through its tag, which saves the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = getLayoutInflater().inflate(
						R.layout.item_list_alarm, null);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.tv_device_name);
				holder.alarmText = (TextView) convertView
						.findViewById(R.id.tv_alarm_text);
				holder.alarmDate = (TextView) convertView
						.findViewById(R.id.tv_alarm_date);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Fills the row from the message fields DeviceName, AlamText and AlamTime, with the
			// time passed through DateUtils.convertTimeZone.
			PathMap message = items.get(position);
			String alarmDate = DateUtils.convertTimeZone(
					message.getString("AlamTime"), "yyyy/MM/dd HH:mm:ss",
					"yyyy/MM/dd HH:mm:ss");
			holder.deviceName.setText(message.getString("DeviceName"));
			holder.alarmText.setText(message.getString("AlamText"));
			holder.alarmDate.setText(alarmDate);

			return convertView;
		}

		class ViewHolder {
			TextView deviceName;
			TextView alarmText;
			TextView alarmDate;
		}
	}
}
