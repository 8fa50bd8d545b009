/*
 * Lists the alarm message types the server offers and lets the user tick the ones to receive. On
 * create it asks the alarm API for the types in the current language; on success the handler
 * builds one `AlarmBean` per type. Each bean has a 1-based position, ticked from the shared
 * `OptionLists` state. When the screen is destroyed, the ticked positions of the types shown are
 * written back into `OptionLists.selectedIndexes`, which is how the choice reaches other screens.
 */
package com.teldaria.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ListView;

import com.teldaria.OptionLists;
import com.teldaria.R;
import com.teldaria.model.AlarmBean;
import com.teldaria.model.User;
import com.teldaria.network.AlarmApi;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.ui.adapter.MsgTypeAdapter;
import com.teldaria.util.CommonUtils;
import com.teldaria.config.account.SessionStore;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 接收消息类型
 */
public class SetMsgTypeActivity extends MainBaseActivitty {

    private static String TAG = "SetMsgTypeActivity";

    private List<AlarmBean> types = new ArrayList<AlarmBean>();

    /**
     * Raw server items; set by the network callback and read by `bindTypes` after message 0
     * arrives on the main thread.
     */
    private List<PathMap> typeItems;

    @ViewInject(R.id.msg_type)
    ListView typeList;

    private MsgTypeAdapter adapter;

    @Override
    protected void setConnectChangeReceiver() {

    }

    @Override
    protected int getContentView() {
        return R.layout.msg_type_activity;
    }

    @Override
    protected String getDiyTitle() {
        return getResources().getString(R.string.text_title_warning_type);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestAlarmTypes();
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 绑定
                    bindTypes();
                    break;
                case 1:
                    break;
            }
        }
    };

    private void requestAlarmTypes() {

        AlarmApi api = new AlarmApi();
        User user = SessionStore.loadUser();
        PathMap params = new PathMap();
        params.put("Token", user.token);
        // The user's `status` value is sent as the `UserID` field.
        params.put("UserID", user.status);

        params.put("Lan", CommonUtils.getLanguage(this));

        Log.e(">>>>", params.json());

        api.getAlarmTypes(params, new ResponseCallback() {

            @Override
            public void onSuccess(PathMap model) {
                // The list is stored first and binding is then posted to the main thread; a
                // failure (message 1) leaves the list empty.
                typeItems = model.getList("Item", PathMap.class);
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onError(PathMap model) {
                handler.sendEmptyMessage(1);
            }
        }, TAG);
    }

    /**
     * Positions are 1-based. When `trackingIndex` is 1 every type is ticked; otherwise a type is
     * ticked only if its position is in `selectedIndexes`. For example, three types and
     * `selectedIndexes` [2] tick only the second one.
     */
    private void bindTypes() {
        for (int i = 0; i < typeItems.size(); i++) {
            AlarmBean bean = new AlarmBean();
            bean.setAlarmName(typeItems.get(i).getString("TypeName"));
            bean.setAlarmPosition(i + 1);
            if (OptionLists.trackingIndex == 1) {
                bean.setCheckAlarm(true);
            } else {
                if (OptionLists.selectedIndexes.size() == 0) {
                    bean.setCheckAlarm(false);
                } else {
                    for (int j = 0; j < OptionLists.selectedIndexes.size(); j++) {
                        if (i + 1 == OptionLists.selectedIndexes.get(j)) {
                            bean.setCheckAlarm(true);
                        }
                    }

                }
            }
            types.add(bean);
        }

        // The adapter is built once around `types`, so later binds only need to notify it.
        if (adapter == null) {
            adapter = new MsgTypeAdapter(this, types);
        } else {
            adapter.notifyDataSetChanged();
        }

        typeList.setAdapter(adapter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The shared selection is replaced with the positions still ticked in the adapter's beans;
        // ticked positions 1 and 3 become [1, 3]. With no types shown (the request failed or has
        // not answered yet) the selection is kept.
        if (types.isEmpty()) {
            return;
        }
        OptionLists.selectedIndexes.clear();

        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).isCheckAlarm()) {
                int alarm = types.get(i).getAlarmPosition();
                OptionLists.selectedIndexes.add(alarm);
            }
        }
    }
}
