/*
 * Shows one device's details. onCreate reads its id, name and address from the "markInfo" extra,
 * accepting two key spellings. Each onResume asks DeviceApi for the device with that id and the
 * session token. The success callback wraps the "Item" map in a Message for handler, which closes
 * the progress dialog and fills the name, phone, IMEI and model views; a failure closes the dialog
 * and shows a no-data toast. Taps open the message centre or the edit screen.
 */
package com.teldaria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.DeviceApi;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;

public class CarInfoActivity extends MainBaseActivitty {
	
    private HashMap<String, Object> markInfo;
    /**
     * 0 when markInfo has neither "id" nor "Id".
     */
    private int deviceId;
    private String deviceName;
    private String address;
    private ProgressDialog progressDialog;
    
    @ViewInject(R.id.device_name)
    TextView deviceNameView;
    
    @ViewInject(R.id.device_car_num)
    TextView carNumView;
    
    @ViewInject(R.id.imei_num)
    TextView imeiView;
    
    @ViewInject(R.id.device_type)
    TextView deviceTypeView;
    
    @ViewInject(R.id.device_add)
    TextView addressView;

    public static final int GET_DEVICE_INFO_SUCC  = 0;
    public static final int GET_DEVICE_INFO_FAIL  = 1;
    
    private PathMap deviceInfo = new PathMap();
	
    /**
     * Created when the activity is constructed, so it is bound to the main looper and the view
     * updates in handleMessage run on the UI thread.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message message)
        { 
            /**
             * 获取设备信息 
             */
            switch (message.what) {
                case GET_DEVICE_INFO_SUCC:
                    progressDialog.dismiss();
                    deviceInfo = (PathMap) message.obj;
                    // The "_DeviceName" from the server replaces the name read from the extra, so
                    // later edits start from the server's value.
                    deviceNameView.setText(deviceInfo.getString("_DeviceName"));
                    
                    setTitleInfo(deviceInfo.getString("_DeviceName"));
                    deviceName = deviceInfo.getString("_DeviceName");
                    
                    carNumView.setText(deviceInfo.getString("_PhoneNum"));
                    imeiView.setText(deviceInfo.getString("_SerialNumber"));
                    deviceTypeView.setText(deviceInfo.getString("_ModelName"));
                    break;
                case GET_DEVICE_INFO_FAIL:
                    progressDialog.dismiss();
                    Toast.makeText(CarInfoActivity.this, R.string.text_no_data, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    
    /**
     * 请求设备信息
     */
    private void requestDeviceInfo() {
        // 请求设备信息
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        DeviceApi api = new DeviceApi();
        User user = SessionStore.loadUser();
        PathMap params = new PathMap();
        params.put("DeviceID", deviceId);
        params.put("Token", user.token);
        api.getDevice(params, new ResponseCallback() {
            @Override
            public void onSuccess(PathMap r) {
                // 交给handler显示设备信息
                PathMap map = r.getPathMap("Item");
                
                Message message = new Message();
                message.what = GET_DEVICE_INFO_SUCC;
                message.obj = map;
                handler.sendMessage(message);
            }
            
            @Override
            public void onError(PathMap r) {
                handler.sendEmptyMessage(GET_DEVICE_INFO_FAIL);
            }
        }, TAG);
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        markInfo = (HashMap<String, Object>) getIntent().getSerializableExtra("markInfo");
        // Values must be Integer and String, because the casts fail otherwise; lowercase keys are
        // tried first.
        if (markInfo.containsKey("id")) {
            deviceId = (Integer) markInfo.get("id");
        } else if (markInfo.containsKey("Id")) {
            deviceId = (Integer) markInfo.get("Id");
        }
        if (markInfo.containsKey("deviceName")) {
            deviceName = (String) markInfo.get("deviceName");
        } else if (markInfo.containsKey("Name")) {
            deviceName = (String) markInfo.get("Name");
        }
        if (markInfo.containsKey("addr")) {
            address = (String) markInfo.get("addr");
            // addressView must already be bound when this runs; the address comes only from the
            // extra, never from the server reply.
            addressView.setText(address);
        }
        setTitleInfo(deviceName);
    }
    
    /**
     * Opens the message centre with ISREQUEST 2 and the original markInfo map.
     */
    @OnClick(R.id.layout_message)
    public void OnClick(View v){
        Intent intent = new Intent(CarInfoActivity.this, MessageCenterActivity.class);
        intent.putExtra("ISREQUEST", 2);
        intent.putExtra("markInfo", markInfo);
        startActivity(intent);
    }
 
    /**
     * Opens the edit screen with the current id and name; its result comes back under request code
     * 102.
     */
    @OnClick(R.id.edit_depart)
    public void onClick(View view) {
        Intent intent = new Intent(this, UpdateDeviceInfoActivity.class);
        intent.putExtra("id", deviceId);
        intent.putExtra("deviceName", deviceName);
        startActivityForResult(intent, 102);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        requestDeviceInfo();
    }
    
    @Override
    protected int getContentView() {
        return R.layout.activity_car_info;
    }
    
    @Override
    protected String getDiyTitle() {
        return null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 102) {
            if (data != null) {
                int id = data.getIntExtra("id", 0);
                if (id > 0) {
                     
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setConnectChangeReceiver() {
        
    }
}
