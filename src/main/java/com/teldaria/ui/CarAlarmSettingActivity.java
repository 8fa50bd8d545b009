/*
 * Lists the car setting items from the car_setting_info array for one device and opens the
 * matching screen for the tapped row. The device's PathMap arrives as the "markInfo" extra, is
 * copied into markInfo and is forwarded with every launched Intent. onCreate reads the extra and
 * the items before it builds the adapter.
 */
package com.teldaria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.teldaria.R;
import com.teldaria.network.PathMap;
import com.teldaria.ui.adapter.AlarmSettingAdapter;

import java.util.HashMap;

/**
 * 车辆设置列表界面
 * 
 */
public class CarAlarmSettingActivity extends MainBaseActivitty implements
        OnItemClickListener {

    private AlarmSettingAdapter adapter;
    private ListView listView;
    private String[] settingItems;
    private PathMap markInfo = new PathMap();
    private String deviceName;

    /**
     * 初始化标题和列表
     */
    private void initActionBar() {
        // Requires a "markInfo" extra holding a HashMap; its "deviceName" becomes the title.
        @SuppressWarnings("unchecked")
        HashMap<String, Object> map = (HashMap<String, Object>) getIntent()
                .getSerializableExtra("markInfo");
        markInfo.putAll(map);
        deviceName = (String) map.get("deviceName");
        setTitleInfo(deviceName);
        settingItems = getResources()
                .getStringArray(R.array.car_setting_info);
        listView = (ListView) findViewById(R.id.car_info_list);
        listView.setOnItemClickListener(this);
    }

    /**
     * 刷新适配器
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new AlarmSettingAdapter(this, settingItems);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_caralarm;
    }

    @Override
    protected String getDiyTitle() {
        return getString(R.string.text_instruction_send);
    }

    /**
     * Left empty, so this screen registers no connection-change receiver.
     */
    @Override
    protected void setConnectChangeReceiver() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before refreshAdapter, which needs listView and settingItems.
        initActionBar();
        refreshAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent();
        // Rows 0 and 1 open the two fence screens; rows 2 to 5 open DeviceStatisticalInfoActivity
        // with PAGEFLAG equal to position minus 1, so row 4 sends 3.
        switch (position) {
            case 0:
                intent.setClass(this, ElectronicFenceActivity.class);
                intent.putExtra("markInfo", markInfo);
                break;
            case 1:
                intent.setClass(this, WebElectronicFence.class);
                intent.putExtra("markInfo", markInfo);
                break;
            case 2:
                intent.setClass(this, DeviceStatisticalInfoActivity.class);
                intent.putExtra("PAGEFLAG", 1);
                intent.putExtra("markInfo", markInfo);
                break;
            case 3:
                intent.setClass(this, DeviceStatisticalInfoActivity.class);
                intent.putExtra("PAGEFLAG", 2);
                intent.putExtra("markInfo", markInfo);
                break;
            case 4:
                intent.setClass(this, DeviceStatisticalInfoActivity.class);
                intent.putExtra("PAGEFLAG", 3);
                intent.putExtra("markInfo", markInfo);
                break;
            case 5:
                intent.setClass(this, DeviceStatisticalInfoActivity.class);
                intent.putExtra("PAGEFLAG", 4);
                intent.putExtra("markInfo", markInfo);
            default:
            	break;
        }
        startActivity(intent);
    }
}
