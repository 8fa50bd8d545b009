/*
 * A screen with a server field and a confirm button; the button is enabled and highlighted only
 * while the field contains text, and saves a valid address.
 */
package com.teldaria.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teldaria.TeldariaApplicaiton;
import com.teldaria.R;
import com.teldaria.util.CommonUtils;
import com.teldaria.util.PrefsHelper;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class SetServerActivity extends MainBaseActivitty {
    @Override
    protected void setConnectChangeReceiver() {

    }

    @ViewInject(R.id.edit_server)
    private EditText serverEdit;

    @ViewInject(R.id.sure_server_btn)
    private Button sureButton;

    private void initServerEdit() {

        // After each edit, any text enables the button with the highlight colour, and an empty
        // field restores the plain colour and disables it.
        serverEdit.addTextChangedListener(new TextWatcher() {

            @SuppressLint("ResourceAsColor")
            @Override
            public void afterTextChanged(Editable ed) {

                if (ed.length() > 0) {// edittext里面有数据了，设置按钮背景--高亮色
                    sureButton.setBackgroundResource(R.color.color_0ba6df);
                    sureButton.setEnabled(true);

                } else {// edittext里面没有数据，恢复按钮背景并禁用
                    sureButton.setBackgroundResource(R.color.color_5CACEE);
                    sureButton.setEnabled(false);

                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

        });

        // Starts disabled because the field starts empty and no text change has happened yet.
        sureButton.setEnabled(false);
    }

    // Saves the address as the login screen's server dialog does; it is used from the next request.
    @OnClick(R.id.sure_server_btn)
    public void onClick(View view) {
        String newUrl = serverEdit.getText().toString().trim();
        if (CommonUtils.isValidUrl(newUrl)) {
            PrefsHelper.putString(this, "SERVERURL", newUrl);
            TeldariaApplicaiton.getInstance().serverUrl = newUrl;
            finish();
        } else {
            Toast.makeText(this, R.string.text_server_url_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initServerEdit();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_setserver;
    }

    @Override
    protected String getDiyTitle() {
        return null;
    }
}
