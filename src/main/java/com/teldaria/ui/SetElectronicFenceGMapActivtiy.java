/*
 * Lets the user place or edit a circular geofence on a Google map and save it to the server. The
 * fence centre is the screen point under `centerShadow`, and its radius in metres is kept in the
 * `radius` field, the SeekBar and the shadow's parcel area. `onCreate` reads the intent extras,
 * then `loadFenceData` fetches either the device location (new fence) or the stored fence (edit).
 * Network callbacks post to `handler`, which draws the fence through `showFence` on the main
 * thread. Points are turned into WGS before saving and back into GCJ after loading when inside
 * China.
 */
package com.teldaria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaria.R;
import com.teldaria.model.User;
import com.teldaria.network.DataRequest;
import com.teldaria.network.FenceApi;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.util.CoordinateUtil;
import com.teldaria.util.PrefsHelper;
import com.teldaria.config.account.SessionStore;
import com.teldaria.widget.CoordinateConverter;
import com.teldaria.widget.CoordinateConverter.LatLngPoint;
import com.teldaria.widget.NiftyDialogBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * 设置电子围栏
 */
public class SetElectronicFenceGMapActivtiy extends ElectronicShadowGMapActivity implements
        OnClickListener, OnSeekBarChangeListener {

    /**
     * Tag passed with every fence and location request made from this screen.
     */
    private static String TAG2 = "TrackingActivity";

    private RelativeLayout rootLayout;
    private ImageView backButton;
    private TextView titleCenter;
    private ImageView reduceButton;
    private SeekBar seekBar;
    private ImageView increaseButton;
    private Button setFenceButton;

    /**
     * True when a new fence is being created (the `ISADD` extra defaults to true); false means the
     * fence `geofenceId` is being edited.
     */
    private boolean isAdd;
    private int deviceId;
    private int geofenceId;

    private User userInfo;
    private FenceApi fenceApi;

    private ProgressDialog progressDialog;

    // 当前围栏半径（米）
    private float radius = 0.0F;

    /**
     * Returns the point unchanged outside China; inside China it treats the map point as GCJ and
     * converts it to WGS, so the server always receives WGS coordinates.
     */
    private CoordinateConverter.LatLngPoint toWgsPoint(LatLng latlng) {
        LatLngPoint p = new LatLngPoint(latlng.latitude, latlng.longitude);
        if (CoordinateUtil.isInChina(latlng)) {
            return CoordinateConverter.gcjToWgs(p);
        } else {
            return p;
        }

    }

    /**
     * Reads the mode and ids from the launching intent, loads the session user whose token every
     * request needs, then starts the load, so it must run after the views are bound.
     */
    private void getBestProvider() {
        Intent intent = getIntent();
        isAdd = intent.getBooleanExtra("ISADD", true);
        deviceId = intent.getIntExtra("DEVICEID", 0);
        geofenceId = intent.getIntExtra("GEOFENCEID", 0);

        userInfo = SessionStore.loadUser();

        fenceApi = new FenceApi();
        progressDialog = new ProgressDialog(this);

        loadFenceData();
    }

    /**
     * Moves the camera to the fence centre at the current zoom and draws the circle; the camera
     * step is skipped when the map has no camera position yet.
     */
    private void showFence(double lat, double lng, final float radiusValue) {
        CameraPosition mCameraPosition = mGoogleMap.getCameraPosition();
        if (mCameraPosition != null) {
            LatLng mLatLng = null;
            showLocation(lat, lng, mCameraPosition.zoom);
            mLatLng = new LatLng(lat, lng);
            addCircleOptions(mLatLng, radiusValue);
        }
        // Syncs the shadow, parcel area and SeekBar to the loaded radius only once the map has
        // finished loading, because the metre-to-pixel conversion depends on the map's projection.
        mGoogleMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                centerShadow.setparcelArea((int) radiusValue);
                seekBar.setProgress((int) radiusValue);
                centerShadow.setShadowRadius(meterToPixels(mGoogleMap, radiusValue));
                mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            }
        });
        // The radius is stored before the camera listener is installed, so the first camera change
        // already sees the loaded value.
        this.radius = radiusValue;
        watchRadius(radiusValue);
    }

    /**
     * Pixels per metre change with zoom, so on every camera move the shadow is redrawn from the
     * radius in metres. If the user has not changed the radius since loading, the captured value
     * is used; otherwise the current `radius` field is used.
     */
    private void watchRadius(final float radiusValue) {
        mGoogleMap.setOnCameraChangeListener(new OnCameraChangeListener() {
            public void onCameraChange(CameraPosition cp) {

                if (radius == radiusValue) {
                    centerShadow.setShadowRadius(meterToPixels(mGoogleMap, radiusValue));
                    centerShadow.setparcelArea((int) radiusValue);
                    seekBar.setProgress((int) radiusValue);
                } else {

                    centerShadow.setShadowRadius(meterToPixels(mGoogleMap, radius));
                    centerShadow.setparcelArea((int) radius);
                    seekBar.setProgress((int) radius);
                }

                Log.e("getRadius>>>>>>", "" + mCircle.getRadius());
            }
        });
    }

    /**
     * Saves the fence: the centre is the map position under the shadow's screen centre, converted
     * to WGS, and the radius is the shadow's parcel area in metres. The progress dialog is closed
     * by `handler` whatever the result.
     */
    private void saveFence(String geoName) {

        progressDialog.show();

        LatLngPoint p = toWgsPoint(getfromScreenLocation((mGoogleMap), centerShadow.getcircleCenter()));

        PathMap pathMap = new PathMap();
        pathMap.put("DeviceID", deviceId);
        pathMap.put("Token", userInfo.token);
        // A GeofenceID of 0 asks the server to create a fence; any other id updates that fence.
        if (isAdd) {
            pathMap.put("GeofenceID", 0);
        } else {
            pathMap.put("GeofenceID", geofenceId);
        }

        // The entered name is sent as both the fence name and its description.
        pathMap.put("GeofenceName", geoName);
        pathMap.put("GeofenceDesc", geoName);
        pathMap.put("GeofenceRadius", centerShadow.getParcelArea());

        pathMap.put("GeofenceLat", p.latitude);
        pathMap.put("GeofenceLng", p.longitude);

        fenceApi.setGeofence(pathMap, new ResponseCallback() {
            @Override
            public void onSuccess(PathMap model) {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onError(PathMap model) {
                handler.sendEmptyMessage(1);
            }
        }, TAG2);

    }

    /**
     * Message 0 is a successful save (toast and close the screen), 1 is any failure and only hides
     * the progress dialog, and 2 carries the loaded item to draw.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PathMap data;

            switch (msg.what) {
                case 0:
                    progressDialog.dismiss();
                    Toast.makeText(SetElectronicFenceGMapActivtiy.this, R.string.set_success,
                            Toast.LENGTH_SHORT).show();
                    finish();
                    // falls through
                case 1:
                    progressDialog.dismiss();
                    break;
                case 2:
                    data = (PathMap) msg.obj;

                    float mRadius = 0;
                    double lat = 0d;
                    double lng = 0d;

                    LatLngPoint p;

                    // For a new fence the radius comes from the saved preference (default "200"
                    // metres) and the centre is the device's reported `oLat`/`oLng`, used without
                    // conversion.
                    if (isAdd) {
                        String r = PrefsHelper.getString(SetElectronicFenceGMapActivtiy.this,
                                "_KEY_FENCE_RADIUS", "200");
                        mRadius = Float.parseFloat(r);

                        lat = Double.valueOf(data.getString("oLat"));
                        lng = Double.valueOf(data.getString("oLng"));

                    } else {
                        // For an existing fence the stored radius and WGS centre come from the
                        // server item; the centre is turned back into GCJ so it lines up with the
                        // map.
                        String r = data.getString("_Radius");
                        mRadius = Float.parseFloat(r);

                        double wlat = Double.valueOf(data.getString("_Latitude"));
                        double wlng = Double.valueOf(data.getString("_Longitude"));

                        LatLng wLatLng = new LatLng(wlat, wlng);
                        p = toGcjPoint(wLatLng);
                        lat = p.latitude;
                        lng = p.longitude;
                    }

                    showFence(lat, lng, mRadius);
                    progressDialog.dismiss();
                    break;
            }

        }

    };

    /**
     * Mirrors `toWgsPoint`: converts WGS to GCJ only inside China, so a saved fence reloads at the
     * same map position.
     */
    private CoordinateConverter.LatLngPoint toGcjPoint(LatLng latlng) {
        LatLngPoint p = new LatLngPoint(latlng.latitude, latlng.longitude);
        if (CoordinateUtil.isInChina(latlng)) {
            return CoordinateConverter.wgsToGcj(p);
        } else {
            return p;
        }

    }

    /**
     * Shows progress and asks for the fence's starting data; a new fence is keyed by device id and
     * an existing one by geofence id, both with the user's token.
     */
    private void loadFenceData() {

        progressDialog.show();
        DataRequest request = new DataRequest();

        PathMap pathMap = new PathMap();
        pathMap.put("Token", userInfo.token);

        if (isAdd) {
            pathMap.put("DeviceID", deviceId);
        } else {
            pathMap.put("GeofenceID", geofenceId);
        }

        ResponseCallback cb = new ResponseCallback() {

            @Override
            public void onSuccess(PathMap model) {
                // The `Item` object is handed to `handler` as message 2 so map and view changes
                // run on the main thread.
                PathMap data = model.get("Item", PathMap.class);
                Message msg = new Message();
                msg.what = 2;
                msg.obj = data;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(PathMap model) {
                handler.sendEmptyMessage(1);
            }
        };

        if (isAdd) {
            request.getTrack(pathMap, cb, TAG2, this);
        } else {
            fenceApi.getGeofence(pathMap, cb, TAG2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉title bar
        setContentView(R.layout.setelectronic_fence_activity);

        rootLayout = (RelativeLayout) findViewById(R.id.root_map);
        backButton = (ImageView) findViewById(R.id.imag_title_left);
        titleCenter = (TextView) findViewById(R.id.text_title_center);
        reduceButton = (ImageView) findViewById(R.id.image_reduce);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        increaseButton = (ImageView) findViewById(R.id.image_increase);
        setFenceButton = (Button) findViewById(R.id.setelectronic_fence);

        addViewGroup(rootLayout);

        seekBar.setOnSeekBarChangeListener(this);
        reduceButton.setOnClickListener(this);
        increaseButton.setOnClickListener(this);
        setFenceButton.setOnClickListener(this);

        setupTitleBar();

    }

    /**
     * The load starts once the map is ready, after the views and listeners are set, since the
     * loaded data drives `mGoogleMap`, `seekBar` and `centerShadow`.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        getBestProvider();
    }

    private void setupTitleBar() {
        backButton.setImageResource(R.drawable.icon_hands);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleCenter.setText(R.string.set_electronic_fence);

    }

    private void showNameDialog() {
        final NiftyDialogBuilder agent = new NiftyDialogBuilder(SetElectronicFenceGMapActivtiy.this, R.style.dialog_untran);
        agent.withTitle(getString(R.string.geo_fence_name))
                .withTitleColor("#000000")
                .withDividerColor("#FFFFFF")
                .isCancelableOnTouchOutside(true)
                .withMessageColor("#FFFFFFFF")
                .withDialogColor("#FFFFFF")
                .isCancelable(true)
                .withDuration(700)
                .withButton1Text(getString(R.string.cancel))
                .withButton2Text(getString(R.string.sure))
                .setButton1Click(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        agent.dismiss();
                    }
                }).setButton2Click(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        String geoName = agent.getInputText();
                        if (!TextUtils.isEmpty(geoName)) {
                            saveFence(geoName);
                            agent.dismiss();
                        } else {
                            Toast.makeText(SetElectronicFenceGMapActivtiy.this,
                                    R.string.geo_fence_name, Toast.LENGTH_SHORT).show();
                        }

                    }
                }).show();

    }

    /**
     * The minus and plus buttons change the radius in 100 m steps through the SeekBar, which then
     * triggers `onProgressChanged`; the limits are 200 m and 5000 m. The save button asks for a
     * name first.
     */
    @Override
    public void onClick(View v) {
        int currentParea = centerShadow.getParcelArea();
        switch (v.getId()) {
            case R.id.image_reduce:// -
                // Only areas above 200 can shrink, so 300 becomes 200 but 200 shows a toast
                // instead.
                if (currentParea > 200) {
                    seekBar.setProgress(currentParea - 100);
                } else {
                    Toast.makeText(SetElectronicFenceGMapActivtiy.this, R.string.text_radius_of_200_5000_meters,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case R.id.image_increase:// +
                // Only areas below 5000 can grow, e.g. 4900 becomes 5000, and 5000 shows a toast.
                if (currentParea < 5000) {
                    seekBar.setProgress(currentParea + 100);
                } else {
                    Toast.makeText(SetElectronicFenceGMapActivtiy.this, R.string.text_radius_of_200_5000_meters,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                break;
            case R.id.setelectronic_fence:

                showNameDialog();
                break;
        }
    }

    /**
     * Turns SeekBar progress into a radius rounded to the nearest 100 m, with a floor of 200 m.
     * The shadow, parcel area and `radius` field are updated; the SeekBar itself keeps the raw
     * value.
     */
    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

        // Values under 200 are raised to 200, so the fence never drops below that size.
        if (progress < 200) {
            centerShadow.setShadowRadius(meterToPixels(mGoogleMap, 200));
            centerShadow.setparcelArea(200);
            this.radius = 200;
        } else {
            if (progress % 100 == 0) {
                centerShadow.setShadowRadius(meterToPixels(mGoogleMap, progress));
                centerShadow.setparcelArea(progress);
                this.radius = progress;
            } else {
                // Rounds by splitting off the last two digits. For 1249, "49" is dropped and "12"
                // + "00" gives 1200. For 1250, 50 ≥ 50 adds 100 and gives 1300. For 275 the result
                // is 300.
                String proStr = String.valueOf(progress);
                String last = proStr.substring(proStr.length() - 2, proStr.length());
                proStr = proStr.substring(0, proStr.length() - 2);
                proStr += "00";
                progress = Integer.parseInt(proStr);
                if (Integer.valueOf(last) >= 50) {
                    progress += 100;
                }
                centerShadow.setShadowRadius(meterToPixels(mGoogleMap, progress));
                centerShadow.setparcelArea(progress);
                this.radius = progress;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
