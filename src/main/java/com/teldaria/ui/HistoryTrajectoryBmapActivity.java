/*
 * Plays back a device's recorded track on a Baidu map, one page of records at a time. The user
 * first picks either the last 24 hours or a custom start and end, plus an LBS filter flag, in a
 * query overlay, and confirming sends page 0 through DataRequest. Each non-empty response reaches
 * messageHandler, which appends the records and their points to two parallel lists and, unless
 * playback is paused, restarts playbackTask; an empty one is told as no data, like a failure. That
 * task redraws the polyline and moves a marker every playIntervalMs, advancing three points per
 * frame, and rests once the last loaded point is drawn. When five or fewer loaded points remain
 * undrawn, it asks for the next page, keyed on the last record's deviceUtcDate.
 */
package com.teldaria.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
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

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.teldaria.R;
import com.teldaria.model.User;
import com.teldaria.network.DataRequest;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.DateUtils;
import com.teldaria.util.DensityUtils;
import com.teldaria.util.PrefsHelper;
import com.teldaria.config.account.SessionStore;
import com.lidroid.xutils.util.LogUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click listener: onClick dispatches the date pickers, the query confirm and
 * cancel buttons, the LBS check box and the three speed choices by view id.
 */
public class HistoryTrajectoryBmapActivity extends BaiduMapBaseActivity implements View.OnClickListener {

    /**
     * Values of Message.what that the request callback sends to messageHandler: success carries
     * the record list in obj, and failure only shows a no-data toast.
     */
    public static final int GET_MONITOR_LIST_SUCC = 0;
    public static final int GET_LIST_FAIL = 1;

    private RelativeLayout queryOverlay;
    private RadioGroup dateRangeGroup;
    private RadioButton before24HourRadio;
    private RadioButton customTimeRadio;
    private TextView startTimeText;
    private TextView endTimeText;
    private CheckedTextView lbsFilterCheck;
    private TextView dateRangeCancel;
    private TextView dateRangeSure;
    private RelativeLayout rootMapLayout;
    private TextView titleText;
    private ImageView speedButton;
    private ImageView playPauseButton;
    private ImageView backButton;
    private RelativeLayout dateSelectPanel;
    private TimePicker timePicker;
    private DatePicker datePicker;
    private TextView dateDialogCancel;
    private TextView dateDialogSure;
    private View titleBar;

    private UiSettings mapUiSettings;
    private PopupWindow speedPopup;
    private View speedPopupView;

    private ProgressDialog loadingDialog;

    private DataRequest pathRequest;

    /**
     * Set when playbackTask requests the next page and cleared in appendPoints once records
     * arrive, so at most one follow-up page is asked for at a time.
     */
    private boolean nextPageRequested = false;
    private BitmapDescriptor markerIcon;
    /**
     * pointList and recordList stay parallel: appendPoints adds each record and its point in the
     * same order, so index i in one matches index i in the other.
     */
    private List<LatLng> pointList = new ArrayList<LatLng>();
    private List<PathMap> recordList = new ArrayList<PathMap>();
    private PolylineOptions polylineOptions;
    private Polyline trackPolyline;
    private Marker currentMarker = null;
    /**
     * 1 while playing, 2 while paused; only the play/pause button changes it.
     */
    private int playState = 1;
    /**
     * Index of the newest point drawn in a frame; it starts at 3, so the first frame draws four
     * points, and it grows by 3 after every frame that draws.
     */
    private int playIndex = 3;
    /**
     * Delay between frames; the speed popup sets 2000, 1000 or 100, and a change applies from the
     * next repost.
     */
    private int playIntervalMs = 1000;

    /**
     * Minimum stopDuration that earns a stop icon; loadStopThreshold replaces it from preferences,
     * with 180 as the default.
     */
    private int stopDurationThreshold = 180;
    private String fullScreenMode;

    private String startTime;
    private String endTime;

    /**
     * 1 when the LBS filter box is checked, else 0; sent as the Lbs request parameter.
     */
    int lbsFlag = 0;

    /**
     * Set by the picker listeners; initDatePickers clears them each time the panel opens, so a
     * confirmation takes only what was picked for that field.
     */
    String selectedDate;
    String selectedTime;
    private Calendar calendar;
    private String deviceName;
    private int deviceId;
    private String address;

    DecimalFormat speedFormat = new DecimalFormat("#.00");

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case GET_MONITOR_LIST_SUCC:
                    List<PathMap> records = (List<PathMap>) message.obj;
                    thisOperation = 2;
                    setupPlaybackButton();
                    onHistoryLoaded(records);
                    break;
                case GET_LIST_FAIL:
                    Toast.makeText(HistoryTrajectoryBmapActivity.this,
                            R.string.text_no_data, Toast.LENGTH_SHORT).show();
                    break;
            }
            queryOverlay.setVisibility(View.GONE);
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }

    };

    /**
     * Toggles the title bar once. Posted five seconds after a long press in full-screen mode, it
     * reverses that press: a hidden bar is shown by the press and hidden again five seconds later.
     */
    private Runnable hideTitleTask = new Runnable() {

        @Override
        public void run() {
            if (titleBar.getVisibility() == View.GONE) {
                titleBar.setVisibility(View.VISIBLE);
            } else if (titleBar.getVisibility() == View.VISIBLE) {
                titleBar.setVisibility(View.GONE);
            }
            messageHandler.removeCallbacks(hideTitleTask);
        }
    };

    /**
     * Draws one playback frame and reposts itself every playIntervalMs. A frame copies points 0
     * through playIndex into latLngList, so with playIndex 9 it draws ten points, then moves the
     * marker to the newest point and shows that record's info.
     */
    private Runnable playbackTask = new Runnable() {
        @Override
        public void run() {
            // The step that passes the last loaded point draws up to it; once the previous frame
            // drew it, the task stops without advancing playIndex until appendPoints or the play
            // button posts it again.
            if (latLngList.size() == pointList.size()) {
                messageHandler.removeCallbacks(playbackTask);
                return;
            } else {
                // latLngList is rebuilt from the start every frame rather than appended to.
                int drawnBefore = latLngList.size();
                latLngList.clear();
                for (int i = 0; i <= playIndex && i < pointList.size(); i++) {
                    latLngList.add(pointList.get(i));
                }
                if (latLngList.size() > 0) {
                    // The polyline overlay is created once, green and 4 wide; later frames only
                    // replace its points.
                    if (trackPolyline != null) {
                        trackPolyline.setPoints(latLngList);
                    } else {
                        polylineOptions = new PolylineOptions().width(4)
                                .color(Color.GREEN).points(latLngList);
                        trackPolyline = (Polyline) bMap.addOverlay(polylineOptions);
                    }
                    // Calls locationLLLocation for every drawn point in order at zoom 15, so the
                    // last call is always made with the newest point.
                    for (int i = 0; i < latLngList.size(); i++) {
                        locationLLLocation(latLngList.get(i).latitude,
                                latLngList.get(i).longitude, 15f);
                    }
                    // Prefetch rule: with a first page of 100 points, drawn sizes run 4, 7, ...
                    // 94, 97, so the request fires at size 97 (playIndex 96), when 3 points
                    // remain. The flag blocks repeats until the page arrives.
                    if (pointList.size() - latLngList.size() <= 5
                            && nextPageRequested == false) {
                        pageNumber++;
                        requestHistoryPage(pageNumber,
                                recordList.get(recordList.size() - 1).getString("deviceUtcDate"));
                        nextPageRequested = true;
                    }
                }
                // Mileage is recomputed over the drawn prefix before the newest record is read, so
                // that record's singleMileage is current when it is shown.
                computeMileage();
                Bundle bundle = new Bundle();
                // Because the lists are parallel, the record at latLngList.size() - 1 belongs to
                // the newest drawn point.
                PathMap data = recordList.get(latLngList.size() - 1);
                bundle.putSerializable("data", data);
                // The moving marker is added on the first frame; afterwards it is only
                // repositioned, with its extra info and icon replaced.
                if (currentMarker != null) {
                    currentMarker.setPosition(latLngList.get(latLngList.size() - 1));
                    currentMarker.setExtraInfo(bundle);
                    currentMarker.setIcon(markerIcon);
                } else {
                    currentMarker = bAddOverlay(
                            latLngList.get(latLngList.size() - 1).latitude,
                            latLngList.get(latLngList.size() - 1).longitude,
                            R.drawable.icons_gz3, 0, bundle);
                }
                // add stop icon
                for (int i = drawnBefore; i < latLngList.size(); i++) {
                    // Every record drawn by this frame, not only the newest, earns a stop icon
                    // when it has isStop 1 and a positive stopDuration at or above the threshold;
                    // with the default 180, a duration of 200 gets an icon and 120 does not.
                    PathMap stop = recordList.get(i);
                    if (stop.getInt("isStop") == 1) {
                        if (stop.getInt("stopDuration") > 0) {
                            if (stop.getInt("stopDuration") >= stopDurationThreshold) {
                                Bundle stopBundle = new Bundle();
                                stopBundle.putSerializable("data", stop);
                                bAddOverlay(latLngList.get(i).latitude,
                                        latLngList.get(i).longitude,
                                        R.drawable.alarm_marker, 0, stopBundle);
                            }
                        }
                    }
                }
                // show info popup
                PathMap record = recordList.get(latLngList.size() - 1);
                showInfoPopup(record, 2);
            }
            // The repost is queued before playIndex grows; the next run still sees the new value,
            // since both happen on the main thread before it fires.
            messageHandler.postDelayed(playbackTask, playIntervalMs);
            playIndex += 3;
        }
    };

    /**
     * Page sent in the next request: 0 shows the loading dialog, and playbackTask raises it for
     * each later page.
     */
    private int pageNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, since Android refuses window features once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_history_trajectory);
        rootMapLayout = (RelativeLayout) findViewById(R.id.root_map);
        queryOverlay = (RelativeLayout) findViewById(R.id.history_date_select);
        dateRangeGroup = (RadioGroup) findViewById(R.id.date_select);
        before24HourRadio = (RadioButton) findViewById(R.id.before_24_time);
        customTimeRadio = (RadioButton) findViewById(R.id.custom);
        startTimeText = (TextView) findViewById(R.id.edit_start_datetime);
        endTimeText = (TextView) findViewById(R.id.edit_end_datetime);
        lbsFilterCheck = (CheckedTextView) findViewById(R.id.filter_lbs);
        dateRangeCancel = (TextView) findViewById(R.id.text_date_cancel);
        dateRangeSure = (TextView) findViewById(R.id.text_date_sure);
        backButton = (ImageView) findViewById(R.id.imag_title_left);
        titleText = (TextView) findViewById(R.id.text_title_center);
        speedButton = (ImageView) findViewById(R.id.imag_title_right1);
        playPauseButton = (ImageView) findViewById(R.id.imag_title_right2);
        dateSelectPanel = (RelativeLayout) findViewById(R.id.date_linear);
        datePicker = (DatePicker) findViewById(R.id.dpPicker);
        timePicker = (TimePicker) findViewById(R.id.tpPicker);
        dateDialogCancel = (TextView) findViewById(R.id.text_cancel);
        dateDialogSure = (TextView) findViewById(R.id.text_sure);
        titleBar = findViewById(R.id.title);
        dateRangeCancel.setOnClickListener(this);
        dateRangeSure.setOnClickListener(this);
        startTimeText.setOnClickListener(this);
        endTimeText.setOnClickListener(this);
        dateDialogCancel.setOnClickListener(this);
        dateDialogSure.setOnClickListener(this);
        lbsFilterCheck.setOnClickListener(this);
        // initMapFromIntent runs before initTitleBar because the title shows deviceName, and it
        // also creates loadingDialog, which requestHistoryPage dereferences.
        initMapFromIntent();
        initTitleBar();
        loadStopThreshold();
        markerIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.icons_gz3);
    }

    private void initTitleBar() {
        // A stored "1" means full-screen mode: the title bar starts hidden and long presses toggle
        // it. Any other value, "2" by default, keeps the bar visible.
        fullScreenMode = PrefsHelper.getString(this,
                "_KEY_FULL_SCREEN_MODEL", "2");
        if (fullScreenMode.equals("1")) {

            titleBar.setVisibility(View.GONE);
        } else {
            titleBar.setVisibility(View.VISIBLE);
        }
        backButton.setImageResource(R.drawable.icon_hands);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText.setText(deviceName);
        speedButton.setImageResource(R.drawable.speed_icon);
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedPopup();
            }
        });
    }

    private void showSpeedPopup() {
        // A fresh view and window are built on every tap; measure(0, 0) sizes the popup to its
        // content.
        createSpeedPopupView();
        speedPopupView.measure(0, 0);
        speedPopup = new PopupWindow(speedPopupView,
                speedPopupView.getMeasuredWidth(),
                speedPopupView.getMeasuredHeight(), true);
        speedPopup.setFocusable(true);
        speedPopup.setOutsideTouchable(true);
        // A transparent background together with outside-touchable lets a tap outside close the
        // popup.
        speedPopup.setBackgroundDrawable(getResources().getDrawable(R.color.color_00000000));
        int w = -DensityUtils.dpToPx(this, 100F)
                + (int) (DensityUtils.dpToPx(this, 100F) / 167F * 32F);
        speedPopup.showAsDropDown(speedButton, 0, 29);
		// Touches on the popup view dismiss it; returning false leaves the event unconsumed.
		speedPopupView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((speedPopup != null) && speedPopup.isShowing()) {
					speedPopup.dismiss();
					speedPopup = null;
				}

				return false;
			}
		});
    }

    private void createSpeedPopupView() {
        // The three choices route to this activity's onClick, which sets playIntervalMs and closes
        // the popup.
        speedPopupView = LayoutInflater.from(this).inflate(
                R.layout.history_info_popup, null);
        TextView slowButton = (TextView) speedPopupView
                .findViewById(R.id.history_slow);
        TextView generalButton = (TextView) speedPopupView
                .findViewById(R.id.history_general);
        TextView fastButton = (TextView) speedPopupView
                .findViewById(R.id.history_fast);
        slowButton.setOnClickListener(this);
        generalButton.setOnClickListener(this);
        fastButton.setOnClickListener(this);
    }

    /**
     * Called for every loaded page, so the icon is set from playState and the listener replaced
     * each time.
     */
    private void setupPlaybackButton() {
        playPauseButton.setImageResource(playState == 1 ? R.drawable.icon_pause : R.drawable.icon_play);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing removes the pending frame; resuming posts one at once instead of waiting
                // for the interval.
                if (playState == 1) {
                    playPauseButton.setImageResource(R.drawable.icon_play);
                    playState = 2;
                    messageHandler.removeCallbacks(playbackTask);
                } else if (playState == 2) {
                    playPauseButton.setImageResource(R.drawable.icon_pause);
                    messageHandler.post(playbackTask);
                    playState = 1;
                }
            }
        });
    }


    /**
     * 1 while the date panel edits the start field, 2 for the end field.
     */
    int dateFieldIndex = 1;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_cancel:
                dateSelectPanel.setVisibility(View.GONE);
                break;
            case R.id.text_sure:
                // If nothing was picked, the current time from DateUtils.formatDate fills the
                // field. If only one part was picked, the other is built from calendar without
                // zero padding, e.g. a time of 9:5:0, while the date listener pads to yyyy-MM-dd.
                if (selectedDate != null || selectedTime != null) {
                    if (selectedDate == null) {
                        selectedDate = calendar.get(Calendar.YEAR) + "-"
                                + (calendar.get(Calendar.MONTH) + 1) + "-"
                                + calendar.get(Calendar.DAY_OF_MONTH);
                    }
                    if (selectedTime == null) {
                        selectedTime = calendar.get(Calendar.HOUR_OF_DAY) + ":"
                                + calendar.get(Calendar.MINUTE) + ":"
                                + calendar.get(Calendar.SECOND);
                    }
                    if (dateFieldIndex == 1)
                        startTimeText.setText(selectedDate + " " + selectedTime);
                    else if (dateFieldIndex == 2)
                        endTimeText.setText(selectedDate + " " + selectedTime);
                } else {
                    String now = DateUtils.formatDate(new Date());
                    if (dateFieldIndex == 1)
                        startTimeText.setText(now);
                    else if (dateFieldIndex == 2)
                        endTimeText.setText(now);
                }
                dateSelectPanel.setVisibility(View.GONE);
                break;
            case R.id.history_slow:
                playIntervalMs = 2000;
                hideSpeedPopup();
                break;
            case R.id.history_general:
                playIntervalMs = 1000;
                hideSpeedPopup();
                break;
            case R.id.history_fast:
                playIntervalMs = 100;
                hideSpeedPopup();
                break;
            case R.id.edit_start_datetime:
                initDatePickers();
                dateSelectPanel.setVisibility(View.VISIBLE);
                dateFieldIndex = 1;
                break;
            case R.id.edit_end_datetime:
                initDatePickers();
                dateSelectPanel.setVisibility(View.VISIBLE);
                dateFieldIndex = 2;
                break;
            case R.id.filter_lbs:
                // isChecked is read before toggle, so the flag and check mark take the new state:
                // checked becomes unchecked with flag 0, and unchecked becomes checked with flag
                // 1.
                if (lbsFilterCheck.isChecked()) {
                    lbsFilterCheck.setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
                    lbsFlag = 0;
                } else {
                    lbsFilterCheck.setCheckMarkDrawable(android.R.drawable.checkbox_on_background);
                    lbsFlag = 1;
                }
                lbsFilterCheck.toggle();
                break;


            // Cancelling the query leaves the screen.
            case R.id.text_date_cancel:
                finish();
                break;
            case R.id.text_date_sure:

                // Both branches leave startTime and endTime as text that requestHistoryPage parses
                // with the pattern yyyy-MM-dd HH:mm:ss.
                if (dateRangeGroup.getCheckedRadioButtonId() == R.id.before_24_time) {
                    endTime = DateUtils.formatDate(new Date());
                    startTime = DateUtils.getYesterday(endTime);
                } else if (dateRangeGroup.getCheckedRadioButtonId() == R.id.custom) {
                    startTime = startTimeText.getText().toString().trim();
                    endTime = endTimeText.getText().toString().trim();
                    if (TextUtils.isEmpty(startTime) || TextUtils.isEmpty(endTime)) {
                        Toast.makeText(HistoryTrajectoryBmapActivity.this, R.string.text_please_select_time, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    long startStamp = DateUtils.parseToMillisShort(startTime);
                    long endStamp = DateUtils.parseToMillisShort(endTime);
                    // Equal times pass; only a start later than the end is rejected.
                    if (startStamp > endStamp) {
                        Toast.makeText(HistoryTrajectoryBmapActivity.this, R.string.starttime_no_big_endtime, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Hides only the picker panel; the query overlay stays up until messageHandler
                // handles the response.
                dateSelectPanel.setVisibility(View.GONE);
                // pageNumber is still 0 on the first query, so this request shows the loading
                // dialog.
                requestHistoryPage(pageNumber, null);
                break;
        }
    }

    private void hideSpeedPopup() {
        if (speedPopup != null && speedPopup.isShowing()) {
            speedPopup.dismiss();
            speedPopup = null;
        }
    }

    private void initDatePickers() {
        // calendar and the time picker are reset to now each time a field is opened, and the
        // earlier picks are cleared; both picker listeners write into or read from calendar.
        calendar = Calendar.getInstance();
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        selectedDate = null;
        selectedTime = null;

        datePicker.init(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        // The picked day is also stored in calendar, so the confirm step and the
                        // time listener read the same instance.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        selectedDate = df.format(calendar.getTime());
                    }
                });
        timePicker.setIs24HourView(true);

        timePicker
                .setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay,
                                              int minute) {
                        // Seconds come from calendar, which holds the second at which the panel
                        // was opened.
                        selectedTime = hourOfDay + ":" + minute + ":"
                                + calendar.get(Calendar.SECOND);
                    }
                });
    }

    private void requestHistoryPage(int pageNumber,String deviceUtcDate) {
        pathRequest = new DataRequest();
        PathMap thisParameter = new PathMap();
        if (pageNumber == 0)
            loadingDialog.show();
        User loginUser = SessionStore.loadUser();
        thisParameter.put("ID", deviceId);
        // Start and End are parsed from yyyy-MM-dd HH:mm:ss text into millis and reformatted with
        // DateUtils.formatMillis before sending; Numer is always 100.
        thisParameter.put("Start", DateUtils.formatMillis(DateUtils
                .parseToMillis(startTime, "yyyy-MM-dd HH:mm:ss")));
        thisParameter.put("End", DateUtils.formatMillis(DateUtils
                .parseToMillis(endTime, "yyyy-MM-dd HH:mm:ss")));
        thisParameter.put("Lbs", lbsFlag);
        thisParameter.put("Numer", 100);
        thisParameter.put("pagenumber", pageNumber);

        // The log runs before Start may be replaced and before Token is added, so it shows the
        // original range and never the token.
        Log.e(">>>>", thisParameter.json());
        // later pages continue from the last loaded record
        if (!TextUtils.isEmpty(deviceUtcDate))
            thisParameter.put("Start",deviceUtcDate);
        // The token is taken from the user SessionStore returns at the moment of the request.
        thisParameter.put("Token", loginUser.token);

        pathRequest.getHistory(thisParameter, new ResponseCallback() {

            @Override
            public void onSuccess(PathMap map) {
                LogUtils.e("请求成功");
                // An empty or missing Item list is told as no data, like a failed request, so the
                // handler still hides the overlay and the dialog.
                List<PathMap> records = map.getList("Item", PathMap.class);
                if (records == null || records.size() == 0) {
                    messageHandler.sendEmptyMessage(GET_LIST_FAIL);
                    return;
                }
                Message message = new Message();
                message.what = GET_MONITOR_LIST_SUCC;
                message.obj = records;
                messageHandler.sendMessage(message);
            }

            @Override
            public void onError(PathMap map) {
                messageHandler.sendEmptyMessage(GET_LIST_FAIL);
            }
        }, "HistoryTrajectoryBmapActivity", this);
    }

    /**
     * Long-press handling is installed only in full-screen mode; each press toggles the bar and
     * schedules hideTitleTask to toggle it back five seconds later.
     */
    private void onHistoryLoaded(List<PathMap> records) {
        appendPoints(records);
        setPopupInfoDevName(deviceName);
        if (fullScreenMode.equals("1")) {
            setMapLongClick(new MapLongClickCallback() {
                @Override
                public void onLongClick(LatLng point) {
                    if (titleBar.getVisibility() == View.GONE) {
                        titleBar.setVisibility(View.VISIBLE);
                    } else if (titleBar.getVisibility() == View.VISIBLE) {
                        titleBar.setVisibility(View.GONE);
                    }
                    messageHandler.postDelayed(hideTitleTask, 5 * 1000);
                }
            });
        }
    }

    /**
     * Expects a serializable HashMap under markInfo. The name may be keyed deviceName or Name and
     * the id id or Id, and the id must be an Integer for the cast to succeed.
     */
    private void initMapFromIntent() {
        rootMapAddView(rootMapLayout);
        @SuppressWarnings("unchecked")
        HashMap<String, Object> deviceInfo = (HashMap<String, Object>) getIntent()
                .getSerializableExtra("markInfo");
        if (deviceInfo.containsKey("deviceName"))
            deviceName = (String) deviceInfo.get("deviceName");
        else if (deviceInfo.containsKey("Name"))
            deviceName = (String) deviceInfo.get("Name");
        if (deviceInfo.containsKey("id"))
            deviceId = (Integer) deviceInfo.get("id");
        else if (deviceInfo.containsKey("Id"))
            deviceId = (Integer) deviceInfo.get("Id");

        if (deviceInfo.containsKey("addr"))
            address = (String) deviceInfo.get("addr");
        // The custom start and end fields are editable only while the custom choice is selected.
        dateRangeGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @SuppressLint("ResourceAsColor")
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.before_24_time:
                                startTimeText.setEnabled(false);
                                endTimeText.setEnabled(false);
                                break;
                            case R.id.custom:
                                startTimeText.setEnabled(true);
                                endTimeText.setEnabled(true);
                                break;
                        }

                    }
                });
        mapUiSettings = bMap.getUiSettings();

        //设置比例尺是否显示
        bMapView.showScaleControl(false);
        // 设置地图放大缩小组件是否显示
        bMapView.showZoomControls(false);

        // Created here so it exists before any request can run.
        loadingDialog = new ProgressDialog(this);
    }

    private void loadStopThreshold() {
        stopDurationThreshold = PrefsHelper.getInt(this,
                "_KEY_STOP_FLAG_FLAG_TIMESPACE", 180);
    }

    /**
     * Coordinates arrive as strings under baiduLat and baiduLng; Double.valueOf throws on text
     * that is not a number. Any pending frame is replaced by one a second later unless playback is
     * paused, playIndex is kept so playback resumes where it was, and the flag is cleared so
     * another page can be fetched.
     */
    private void appendPoints(List<PathMap> records) {
        recordList.addAll(records);
        LatLng latLng;
        for (PathMap record : records) {
            latLng = new LatLng(Double.valueOf(record.getString("baiduLat")),
                    Double.valueOf(record.getString("baiduLng")));

            pointList.add(latLng);
        }
        messageHandler.removeCallbacks(playbackTask);
        if (playState == 1)
            messageHandler.postDelayed(playbackTask, 1000);
        nextPageRequested = false;
    }

    /**
     * Builds each drawn record's singleMileage as a running sum of differences in distance,
     * starting at "0" for record 0. Example: distances 10, 12.5, 15 give 0, 2.5, 5.0, i.e. each
     * record's distance minus the first one's. Values are stored as strings, and the whole prefix
     * is recomputed every frame.
     */
    private void computeMileage() {
        recordList.get(0).put("singleMileage", "0");
        for (int i = 0; i < latLngList.size() - 1; i++) {
            double distance1 = recordList.get(i).getDouble("distance");
            double distance2 = recordList.get(i + 1).getDouble("distance");
            double singleMileage = recordList.get(i).getDouble("singleMileage");
            recordList.get(i + 1).put("singleMileage", (distance2 - distance1) + singleMileage + "");

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pageNumber = 0;
        if (messageHandler != null)
            messageHandler.removeCallbacks(playbackTask);
    }

}
