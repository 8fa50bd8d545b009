/*
 * Lets the user set a device's plate number and name. Tapping the title bar's right button reads
 * and trims both fields. If deviceId is positive and both fields are filled, it sends them with
 * the session token through DeviceApi.setDevice. The callback posts to the handler: on success it
 * returns result code 102 with the id and finishes, and on failure it toasts and stays open.
 */
package com.teldaria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.teldaria.R;
import com.teldaria.model.User;
import com.teldaria.network.DeviceApi;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.config.account.SessionStore;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class UpdateDeviceInfoActivity extends MainBaseActivitty {
    private int deviceId;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to 0 when "id" is missing. setTitleRightImg then skips everything, so the
        // confirm tap does nothing.
        deviceId = intent.getIntExtra("id", 0);
        originalDeviceName = intent.getStringExtra("deviceName");

        initActionBar();
    }

    private String originalDeviceName;
    private void initActionBar() {
        imagTitleRight.setBackgroundResource(R.drawable.btn_right_ok_normal);
        setTitleInfo(originalDeviceName);
    }

    @ViewInject(R.id.license_plate_num)
    EditText plateNumEdit;
    @ViewInject(R.id.device_name)
    EditText deviceNameEdit;
    String carNum, deviceName;
    public void setTitleRightImg() {
        super.setTitleRightImg();
        // The fields are filled through xUtils view injection, which must have run before this
        // reads them. Trimming makes whitespace-only input count as empty.
        carNum = plateNumEdit.getText().toString().trim();
        deviceName = deviceNameEdit.getText().toString().trim();

        if (deviceId > 0) {
            // The plate is checked before the name, so only the first missing field is reported.
            if (TextUtils.isEmpty(carNum)) {
                Toast.makeText(this, R.string.please_input_plate_number, Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(deviceName)) {
                Toast.makeText(this, R.string.please_input_device_name, Toast.LENGTH_SHORT).show();
            } else {
                submitDeviceInfo();
            }
        }
    }

    @Override
    protected void setConnectChangeReceiver() {

    }

    private void submitDeviceInfo() {
        // Each submission gets a new dialog, which the handler dismisses after either result.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        DeviceApi deviceApi = new DeviceApi();
        PathMap params = new PathMap();
        User user = SessionStore.loadUser();
        params.put("DeviceID", deviceId);
        params.put("CarNum", carNum);
        params.put("DeviceName", deviceName);
        // Mileage is always sent as 0.
        params.put("Mileage", 0);
        // logged before the token is added so it never reaches the log
        LogUtils.e(params.json());
        params.put("Token", user.token);
        deviceApi.setDevice(params, new ResponseCallback() {
            @Override
            public void onSuccess(PathMap result) {
                handler.sendEmptyMessage(msgSuccess);
            }

            @Override
            public void onError(PathMap result) {
                handler.sendEmptyMessage(msgFailure);
            }
        }, TAG);
    }

    /**
     * Constant final fields, which is what lets the handler use them as case labels.
     */
    private final int msgSuccess = 1;
    private final int msgFailure = 0;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgSuccess:
                    Toast.makeText(UpdateDeviceInfoActivity.this, R.string.set_success, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("id", deviceId);
                    // Result code 102 with the device id tells the calling screen which device
                    // changed.
                    UpdateDeviceInfoActivity.this.setResult(102, intent);
                    UpdateDeviceInfoActivity.this.finish();
                    break;
                case msgFailure:
                    Toast.makeText(UpdateDeviceInfoActivity.this, R.string.set_failure, Toast.LENGTH_SHORT).show();
                    break;
            }
            // Guarded because progressDialog exists only after submitDeviceInfo has run.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_update_device_info;
    }

    @Override
    protected String getDiyTitle() {
        return null;
    }
}
