/*
 * Activity on the shared base that shows the push-centre title string and supplies no layout
 * resource or connectivity receiver.
 */
package com.teldaria.ui;

import com.teldaria.R;

public class PushActivity extends MainBaseActivitty {

    @Override
    protected int getContentView() {
        return 0;
    }

    @Override
    protected void setConnectChangeReceiver() {

    }

    @Override
    protected String getDiyTitle() {
        return getResources().getString(R.string.text_title_push_center);
    }
}
