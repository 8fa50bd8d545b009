/*
 * Replays a device's recorded track on a Google map. A date panel collects either the last 24
 * hours or a custom range, plus an Lbs filter flag. Confirming the panel calls loadHistoryPage,
 * whose callback posts the result list to playbackHandler (an empty list is told as no data, like
 * a failure); the handler hides the panel, arms the play/pause button and passes the points to
 * appendPathPoints. From then on playbackTask reposts itself every playIntervalMs, grows a green
 * polyline by three points per tick, moves one marker, and fetches the next page once few unplayed
 * points remain; it rests once the last loaded point is drawn, until a page arrives or play is
 * tapped. pathMaps and latLngs grow together and are read by index, so both must hold the same
 * records in the same order.
 */
package com.teldaria.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.teldaria.R;
import com.teldaria.model.User;
import com.teldaria.network.DataRequest;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.DateUtils;
import com.teldaria.util.DensityUtils;
import com.teldaria.util.PrefsHelper;
import com.teldaria.config.account.SessionStore;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lidroid.xutils.util.LogUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the click listener for the date panel, the picker buttons, the Lbs box and the
 * speed popup entries; onClick dispatches on view id.
 */
public class HistoryTrajectoryGmapActivity extends GoogleMapBaseActivity
		implements OnClickListener {

	private RelativeLayout mapRoot;
	private RelativeLayout dateSelectRoot;
	private RadioGroup dateRadioGroup;
	private RadioButton before24Radio;
	private RadioButton customRadio;
	private TextView startTimeView;
	private TextView endTimeView;
	private CheckedTextView lbsCheckBox;
	private TextView dateCancelView;
	private TextView dateSureView;
	private ImageView leftButton;
	private ImageView speedButton;
	private ImageView playButton;
	private TextView titleText;
	private RelativeLayout datePanel;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private TextView cancelButton;
	private TextView sureButton;
	private View titleView;

	String pickedDate;
	String pickedTime;
	private Calendar calendar;

	private ProgressDialog progressDialog;

	private String deviceName;
	private int deviceId;
	private String address;

	private String fullScreenMode;

	/**
	 * Message codes for playbackHandler: 0 carries a non-empty List<PathMap> in obj, and 1 reports
	 * a failed request.
	 */
	public static final int GET_MONITOR_LIST_SUCC = 0;
	public static final int GET_LIST_FAIL = 1;

	private PopupWindow speedPopup;

	private View speedPopupView;

	private BitmapDescriptor markerIcon;

	private Marker currentMarker;

	private Polyline polyline;

	private PolylineOptions polylineOptions;

	String startTime;
	String endTime;

	private DataRequest historyRequest;
	/**
	 * Sent as the Lbs request value: 1 when the filter box ends up checked, 0 otherwise.
	 */
	int lbsFilter = 0;

	@SuppressLint("HandlerLeak")
	private Handler playbackHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_MONITOR_LIST_SUCC:
				List<PathMap> pathMaps = (List<PathMap>) msg.obj;
				thisOperation = 2;
				setupPlaybackButton();
				onHistoryLoaded(pathMaps);
				break;
			case GET_LIST_FAIL:
				Toast.makeText(HistoryTrajectoryGmapActivity.this,
						R.string.text_no_data, Toast.LENGTH_SHORT).show();

				break;
			}
			dateSelectRoot.setVisibility(View.GONE);
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_history_trajectory);
		mapRoot = (RelativeLayout) findViewById(R.id.root_map);
		dateSelectRoot = (RelativeLayout) findViewById(R.id.history_date_select);
		dateRadioGroup = (RadioGroup) findViewById(R.id.date_select);
		before24Radio = (RadioButton) findViewById(R.id.before_24_time);
		customRadio = (RadioButton) findViewById(R.id.custom);
		startTimeView = (TextView) findViewById(R.id.edit_start_datetime);
		endTimeView = (TextView) findViewById(R.id.edit_end_datetime);
		lbsCheckBox = (CheckedTextView) findViewById(R.id.filter_lbs);
		dateCancelView = (TextView) findViewById(R.id.text_date_cancel);
		dateSureView = (TextView) findViewById(R.id.text_date_sure);

		leftButton = (ImageView) findViewById(R.id.imag_title_left);
		speedButton = (ImageView) findViewById(R.id.imag_title_right1);
		playButton = (ImageView) findViewById(R.id.imag_title_right2);
		titleText = (TextView) findViewById(R.id.text_title_center);

		datePanel = (RelativeLayout) findViewById(R.id.date_linear);
		datePicker = (DatePicker) findViewById(R.id.dpPicker);
		timePicker = (TimePicker) findViewById(R.id.tpPicker);
		cancelButton = (TextView) findViewById(R.id.text_cancel);
		sureButton = (TextView) findViewById(R.id.text_sure);
		titleView = findViewById(R.id.title);

		dateCancelView.setOnClickListener(this);
		dateSureView.setOnClickListener(this);
		startTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		lbsCheckBox.setOnClickListener(this);

		// Order matters: loadIntentExtras adds the map view, creates progressDialog and reads
		// deviceName, which initTitleBar then puts in the title.
		loadIntentExtras();
		initTitleBar();
		loadStopThreshold();
		initInfoPopu();

		// Reused by playbackTask each time it moves the existing marker.
		markerIcon = BitmapDescriptorFactory
				.fromResource(R.drawable.icons_gz3);

	}

	/**
	 * Called for every loaded page: it sets the icon from playState and replaces the listener.
	 * Pausing removes the pending playbackTask, and resuming posts it at once rather than after the
	 * interval.
	 */
	private void setupPlaybackButton() {
		playButton.setImageResource(playState == 1 ? R.drawable.icon_pause : R.drawable.icon_play);
		playButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (playState == 1) {
					playButton.setImageResource(R.drawable.icon_play);
					playState = 2;
					playbackHandler.removeCallbacks(playbackTask);

				} else if (playState == 2) {
					playButton.setImageResource(R.drawable.icon_pause);
					playbackHandler.post(playbackTask);
					playState = 1;
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing playbackTask ends the self-reposting loop, which would otherwise keep touching
		// the map after the activity is gone.
		pageIndex = 0;
		if (playbackHandler != null) {
			playbackHandler.removeCallbacks(playbackTask);
		}
	}

	/**
	 * Builds and sends one page request. Page 0 is the first load and the only one that shows the
	 * progress dialog. For later pages, noHistoryTime (the deviceUtcDate of the last loaded
	 * record) replaces Start, so the next page begins at the last record already held; End keeps
	 * the chosen range.
	 */
	private void loadHistoryPage(int nPageIndex, String noHistoryTime) {
		historyRequest = new DataRequest();
		PathMap params = new PathMap();
		if (nPageIndex == 0) {
			progressDialog.show();
		}
		User user = SessionStore.loadUser();

		params.put("ID", deviceId);
		params.put(
				"Start",
				DateUtils.formatMillis(DateUtils.parseToMillis(startTime,
						"yyyy-MM-dd HH:mm:ss")));
		params.put(
				"End",
				DateUtils.formatMillis(DateUtils.parseToMillis(endTime,
						"yyyy-MM-dd HH:mm:ss")));
		params.put("Lbs", lbsFilter);
		// Numer is fixed at 100, and pagenumber carries nPageIndex.
		params.put("Numer", 100);
		params.put("pagenumber", nPageIndex);

		if (!TextUtils.isEmpty(noHistoryTime)) {
			params.put("Start", noHistoryTime);
		}

		params.put("Token", user.token);

		historyRequest.getHistory(params, new ResponseCallback() {

			@Override
			public void onSuccess(PathMap response) {
				LogUtils.e("请求成功");
				List<PathMap> pathMaps = response.getList("Item", PathMap.class);
				if (pathMaps != null && pathMaps.size() != 0) {
					Message msg = new Message();
					msg.what = GET_MONITOR_LIST_SUCC;
					msg.obj = pathMaps;
					playbackHandler.sendMessage(msg);
				} else {
					// No records is told as no data, so the panel and the dialog still close.
					playbackHandler.sendEmptyMessage(GET_LIST_FAIL);
				}

			}

			@Override
			public void onError(PathMap response) {
				playbackHandler.sendEmptyMessage(GET_LIST_FAIL);
			}
		}, "HistoryTrajectoryBmapActivity", this);
	}

	/**
	 * Runs for every page, not just the first. The popup name and, in full-screen mode "1", the
	 * long-click listener are set again each time.
	 */
	private void onHistoryLoaded(List<PathMap> pathMaps) {
		appendPathPoints(pathMaps);
		setPopupInfoDevName(deviceName);
		if (fullScreenMode.equals("1")) {
			setUpLongClickListener();
		}
	}

	/**
	 * In full-screen mode the title starts hidden. A long press flips it, and toggleTitleTask
	 * flips it back 5 seconds later, so a press while the title is hidden shows it for 5 s.
	 */
	private void setUpLongClickListener() {
		mGoogleMap.setOnMapLongClickListener(new OnMapLongClickListener() {

			@Override
			public void onMapLongClick(LatLng point) {
				if (titleView.getVisibility() == View.GONE) {
					titleView.setVisibility(View.VISIBLE);
				} else if (titleView.getVisibility() == View.VISIBLE) {
					titleView.setVisibility(View.GONE);
				}
				playbackHandler.postDelayed(toggleTitleTask, 5 * 1000);
			}
		});
	}

	Runnable toggleTitleTask = new Runnable() {

		@Override
		public void run() {
			if (titleView.getVisibility() == View.GONE) {
				titleView.setVisibility(View.VISIBLE);
			} else if (titleView.getVisibility() == View.VISIBLE) {
				titleView.setVisibility(View.GONE);
			}
			// Clearing its own pending posts means that after several long presses within 5 s,
			// only the first queued run flips the title.
			playbackHandler.removeCallbacks(toggleTitleTask);
		}
	};

	// 1 = playing, 2 = paused
	private int playState = 1;
	/**
	 * Minimum stopDuration that earns a stop marker. The default is 3 * 60 = 180, in the same unit
	 * as stopDuration, and loadStopThreshold replaces it from preferences.
	 */
	private int stopThreshold = 3 * 60;

	/**
	 * Every record received so far across all pages, kept index-aligned with latLngs.
	 */
	private List<PathMap> pathMaps = new ArrayList<PathMap>();
	private List<LatLng> latLngs = new ArrayList<LatLng>();

	private void loadStopThreshold() {
		stopThreshold = PrefsHelper.getInt(this,
				"_KEY_STOP_FLAG_FLAG_TIMESPACE", 3 * 60);
	}

	/**
	 * Set when a next-page request goes out, so playbackTask does not send it again on every tick;
	 * only appendPathPoints clears it.
	 */
	private boolean loadingMore = false;

	/**
	 * Appends one page's records and their coordinates; oLat and oLng are parsed as doubles, and a
	 * non-numeric value throws. Removing and then reposting playbackTask keeps a single pending
	 * run and resumes ticking 1 s later; while paused nothing is reposted.
	 */
	private void appendPathPoints(List<PathMap> page) {

		pathMaps.addAll(page);
		for (PathMap pathMap : page) {
			LatLng latLng = new LatLng(Double.valueOf(pathMap.getString("oLat")),
					Double.valueOf(pathMap.getString("oLng")));
			latLngs.add(latLng);

		}

		playbackHandler.removeCallbacks(playbackTask);
		if (playState == 1) {
			playbackHandler.postDelayed(playbackTask, 1000);
		}
		loadingMore = false;

	}

	/**
	 * Rebuilt on each tick as the prefix latLngs[0..playStep].
	 */
	List<LatLng> playedPoints = new ArrayList<LatLng>();

	/**
	 * Index of the newest point to draw. It starts at 3 and grows by 3 per drawing tick, so
	 * successive ticks show 4, 7, 10, ... points.
	 */
	private int playStep = 3;

	private Runnable playbackTask = new Runnable() {

		@Override
		public void run() {
			// The step that passes the last loaded point draws up to it; once the previous tick
			// drew it, the task stops without advancing playStep until appendPathPoints or the
			// play button posts it again.
			if (playedPoints.size() == latLngs.size()) {
				playbackHandler.removeCallbacks(playbackTask);
				return;
			} else {
				int drawnBefore = playedPoints.size();
				playedPoints.clear();
				for (int i = 0; i <= playStep && i < latLngs.size(); i++) {
					playedPoints.add(latLngs.get(i));
				}
				if (playedPoints.size() > 0) {
					if (polyline != null) {
						polyline.setPoints(playedPoints);
					} else {
						polylineOptions = new PolylineOptions()
								.width(4)
								.color(Color.GREEN)
								.addAll(playedPoints);
						polyline = mGoogleMap.addPolyline(polylineOptions);
					}
					// Called for every played point in order, so the last call uses the newest
					// point.
					for (int i = 0; i < playedPoints.size(); i++) {
						showLocation(playedPoints.get(i).latitude,
								playedPoints.get(i).longitude, 15);
					}

					// Near the end of the loaded points: fetch the next page
					if (latLngs.size() - playedPoints.size() <= 5
							&& !loadingMore) {
						pageIndex++;
						loadHistoryPage(pageIndex,
								pathMaps.get(pathMaps.size() - 1).getString(
										"deviceUtcDate"));
						loadingMore = true;
					}
				}
				// Runs before the record is read below, so the marker snippet carries the updated
				// singleMileage.
				computeMileage();

				// playedPoints.size() - 1 is the newest drawn point, so this is its record,
				// relying on pathMaps and latLngs staying aligned.
				PathMap pathMap = pathMaps.get(playedPoints.size() - 1);
				// One marker is created on the first tick; afterwards it is only moved, given its
				// icon again and given the record's JSON as snippet.
				if (currentMarker != null) {
					currentMarker.setPosition(playedPoints
							.get(playedPoints.size() - 1));
					currentMarker.setSnippet(pathMap.json());
					currentMarker.setIcon(markerIcon);
				} else {
					currentMarker = bAddOverlay(
							playedPoints.get(playedPoints.size() - 1).latitude,
							playedPoints.get(playedPoints.size() - 1).longitude,
							R.drawable.icons_gz3, pathMaps
									.get(playedPoints.size() - 1), 0f);
				}
				// An extra marker is added for every record drawn by this tick, not only the newest,
				// when isStop is 1 and stopDuration is positive and at least stopThreshold. With the
				// default 180, a duration of 200 qualifies and 120 does not.
				for (int i = drawnBefore; i < playedPoints.size(); i++) {
					PathMap stop = pathMaps.get(i);
					if (stop.getInt("isStop") == 1
							&& stop.getInt("stopDuration") > 0
							&& stop.getInt("stopDuration") >= stopThreshold) {
						bAddOverlay(playedPoints.get(i).latitude,
								playedPoints.get(i).longitude,
								R.drawable.alarm_marker, stop, 0f);
					}
				}
				showInfoPopup(currentMarker);
			}
			// The delay is read on every tick, so a new speed choice applies from the next tick
			// on.
			playbackHandler.postDelayed(playbackTask, playIntervalMs);
			playStep = playStep + 3;
		}
	};

	/**
	 * Page number for the next request; incremented before each extra page and reset to 0 in
	 * onDestroy.
	 */
	int pageIndex = 0;

	/**
	 * Fills singleMileage for every played record as a running sum of distance differences, which
	 * equals distance[k] - distance[0]. For example, distances 10, 12, 15 give 0, 2, 5. Values are
	 * stored as strings and recomputed from record 0 on every tick.
	 */
	private void computeMileage() {
		pathMaps.get(0).put("singleMileage", "0");
		for (int i = 0; i < playedPoints.size() - 1; i++) {
			double lastSingleDistance = pathMaps.get(i).getDouble("distance");
			double nextSingleDistance = pathMaps.get(i + 1).getDouble(
					"distance");
			double single = pathMaps.get(i).getDouble("singleMileage");
			pathMaps.get(i + 1).put(
					"singleMileage",
					(nextSingleDistance - lastSingleDistance + single) + "");
		}
	}

	private void initTitleBar() {
		// Mode "1" hides the title bar at start and later enables the long-press toggle; any other
		// value, including the default "2", shows it.
		fullScreenMode = PrefsHelper.getString(
				HistoryTrajectoryGmapActivity.this,
				"_KEY_FULL_SCREEN_MODEL",
				"2");
		if (fullScreenMode.equals("1")) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
		}

		leftButton.setImageResource(R.drawable.icon_hands);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		speedButton.setImageResource(R.drawable.speed_icon);
		speedButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSpeedPopup();
			}
		});
		titleText.setText(deviceName);
	}

	/**
	 * Inflates a new view and PopupWindow on each press. measure(0, 0) asks for the view's
	 * unconstrained size, so the window fits its content. Setting a background drawable lets
	 * outside touches close the window. The popup drops 29 px below speedButton, and a touch on
	 * the popup view closes it.
	 */
	private void showSpeedPopup() {
		inflateSpeedPopup();
		speedPopupView.measure(0, 0);
		speedPopup = new PopupWindow(speedPopupView,
				speedPopupView.getMeasuredWidth(),
				speedPopupView.getMeasuredHeight(), true);
		speedPopup.setFocusable(true);
		speedPopup.setOutsideTouchable(true);
		speedPopup.setBackgroundDrawable(getResources().getDrawable(
				R.color.color_00000000));
		int offset = -DensityUtils.dpToPx(this, 100)
				+ (int) (((float) DensityUtils.dpToPx(this, 100) / 167) * 32);
		speedPopup.showAsDropDown(speedButton, 0, 29);
		speedPopupView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (speedPopup != null && speedPopup.isShowing()) {
					speedPopup.dismiss();
					speedPopup = null;
				}
				return false;
			}
		});

	}

	/**
	 * Each speed entry routes to this activity's onClick, which sets playIntervalMs and closes the
	 * popup.
	 */
	private void inflateSpeedPopup() {
		speedPopupView = LayoutInflater.from(this).inflate(
				R.layout.history_info_popup, null);
		TextView slow = (TextView) speedPopupView
				.findViewById(R.id.history_slow);
		TextView general = (TextView) speedPopupView
				.findViewById(R.id.history_general);

		TextView fast = (TextView) speedPopupView
				.findViewById(R.id.history_fast);
		slow.setOnClickListener(this);
		general.setOnClickListener(this);
		fast.setOnClickListener(this);

	}

	DecimalFormat decimalFormat = new DecimalFormat("#.00");

	/**
	 * Delay between playback ticks in ms: 2000 for slow, 1000 for normal (the default) and 100 for
	 * fast.
	 */
	private int playIntervalMs = 1 * 1000;

	/**
	 * Besides reading the extras, this adds the map view to mapRoot, wires the range radio group
	 * and creates progressDialog, which loadHistoryPage needs. markInfo must be present. The name
	 * is read from deviceName, else Name; the id from id, else Id, and it must be an Integer.
	 */
	private void loadIntentExtras() {
		addGoogleMapView(mapRoot);

		HashMap<String, Object> markInfo = (HashMap<String, Object>) getIntent()
				.getSerializableExtra("markInfo");
		if (markInfo.containsKey("deviceName")) {
			deviceName = (String) markInfo.get("deviceName");
		} else if (markInfo.containsKey("Name")) {
			deviceName = (String) markInfo.get("Name");
		}

		if (markInfo.containsKey("id")) {
			deviceId = (Integer) markInfo.get("id");
		} else if (markInfo.containsKey("Id")) {
			deviceId = (Integer) markInfo.get("Id");
		}

		if (markInfo.containsKey("addr")) {
			address = (String) markInfo.get("addr");
		}

		dateRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@SuppressLint("ResourceAsColor")
					public void onCheckedChanged(RadioGroup group, int checkId) {
						// The start and end fields are tappable only in custom mode.
						switch (checkId) {
						case R.id.before_24_time:
							startTimeView.setEnabled(false);
							endTimeView.setEnabled(false);
							break;
						case R.id.custom:
							startTimeView.setEnabled(true);
							endTimeView.setEnabled(true);
							break;
						}
					}
				});

		progressDialog = new ProgressDialog(this);
	}

	private void dismissSpeedPopup() {
		if (speedPopup != null && speedPopup.isShowing()) {
			speedPopup.dismiss();
			speedPopup = null;
		}

	}

	/**
	 * Resets calendar and the time picker to now each time a date field is tapped, and clears
	 * pickedDate and pickedTime, so a confirmation takes only what was picked for that field.
	 */
	private void initDateTimePickers() {
		calendar = Calendar.getInstance();
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		pickedDate = null;
		pickedTime = null;
		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH),
				new DatePicker.OnDateChangedListener() {
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth);
						SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						// Dates chosen on the picker are zero-padded as yyyy-MM-dd.
						pickedDate = simpleDateFormat
								.format(calendar.getTime());
					}
				});

		timePicker.setIs24HourView(true);

		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
				// Hours and minutes are not zero-padded, giving for example 9:5:30. Seconds come
				// from calendar as it was when the pickers were set up.
				pickedTime = hourOfDay + ":"
						+ minute + ":" + calendar.get(Calendar.SECOND);
			}
		});
	}

	/**
	 * Which field the picker panel writes to: 1 for start, 2 for end.
	 */
	int pickTarget = 1;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text_cancel:
			datePanel.setVisibility(View.GONE);
			break;
		case R.id.text_sure:
			// With nothing picked, the current time is filled in through DateUtils.formatDate.
			// Otherwise a missing date or time part is taken from calendar, which holds the time
			// the panel opened and any date chosen since.
			if (pickedDate == null && pickedTime == null) {
				String sysDate = DateUtils.formatDate(new Date());
				if (pickTarget == 1) {
					startTimeView.setText(sysDate);
				} else if (pickTarget == 2) {
					endTimeView.setText(sysDate);
				}
			} else {

				if (pickedDate == null) {
					// Calendar.MONTH is zero-based
					pickedDate = calendar.get(Calendar.YEAR) + "-"
							+ (calendar.get(Calendar.MONTH) + 1) + "-"
							+ calendar.get(Calendar.DAY_OF_MONTH);
				}

				if (pickedTime == null) {
					pickedTime = calendar.get(Calendar.HOUR_OF_DAY) + ":"
							+ calendar.get(Calendar.MINUTE) + ":"
							+ calendar.get(Calendar.SECOND);
				}

				if (pickTarget == 1) {
					startTimeView.setText(pickedDate + " " + pickedTime);
				} else if (pickTarget == 2) {
					endTimeView.setText(pickedDate + " " + pickedTime);
				}
			}

			datePanel.setVisibility(View.GONE);
			break;

		case R.id.history_slow:
			playIntervalMs = 1 * 1000 * 2;
			dismissSpeedPopup();
			break;
		case R.id.history_general:
			playIntervalMs = 1 * 1000;
			dismissSpeedPopup();
			break;
		case R.id.history_fast:
			playIntervalMs = 100;
			dismissSpeedPopup();
			break;
		case R.id.edit_start_datetime:
			initDateTimePickers();
			datePanel.setVisibility(View.VISIBLE);
			pickTarget = 1;
			break;
		case R.id.edit_end_datetime:
			initDateTimePickers();
			datePanel.setVisibility(View.VISIBLE);
			pickTarget = 2;
			break;

		case R.id.filter_lbs:
			// isChecked is read before toggle(), so each branch sets the icon and lbsFilter for
			// the new state: a checked box becomes unchecked with lbsFilter 0.
			if (lbsCheckBox.isChecked()) {
				lbsCheckBox
						.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
				lbsFilter = 0;
			} else {
				lbsCheckBox
						.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
				lbsFilter = 1;

			}
			lbsCheckBox.toggle();
			break;

		case R.id.text_date_cancel:
			finish();
			break;
		case R.id.text_date_sure:
			// Last 24 hours: endTime is now, and startTime comes from
			// DateUtils.getYesterday(endTime).
			if (dateRadioGroup.getCheckedRadioButtonId() == R.id.before_24_time) {
				endTime = DateUtils.formatDate(new Date());
				startTime = DateUtils.getYesterday(endTime);
			} else if (dateRadioGroup.getCheckedRadioButtonId() == R.id.custom) {
				startTime = startTimeView.getText().toString().trim();

				endTime = endTimeView.getText().toString().trim();
				if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
					Toast.makeText(this,
							R.string.text_please_select_time,
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Equal start and end times pass; only a start strictly later than the end is
				// refused.
				if (DateUtils.parseToMillisShort(startTime) > DateUtils
						.parseToMillisShort(endTime)) {
					Toast.makeText(this, R.string.starttime_no_big_endtime,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			datePanel.setVisibility(View.GONE);
			// Sends the request with pageIndex, which stays 0 until playback has fetched further
			// pages.
			loadHistoryPage(pageIndex, null);
			break;

		default:
			break;
		}
	}
}
