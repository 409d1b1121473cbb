/*
 * Collects a Wi-Fi SSID and password, hands them to the deployment object returned by
 * BlueDeviceScanFragment.getiNoscreenDeploy(), and then opens DeviceConfigFragment. When the save
 * box is checked at the moment activation is pressed, the password is stored in SharedPreferences
 * under the SSID as key, and the SSID watcher reads it back later. The eye button's
 * LevelListDrawable holds the show/hide state: level 0 masks the password and any higher level
 * shows it.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.utils.SharedPreferencesUtil;
import com.highbuilding.commonui.TitleBar;

public class WifiConfigFragment extends BaseFragment implements View.OnClickListener {
    private TitleBar titleBar;

    private EditText etSsid, etPassword;
    private boolean wifiEnable;
    private CheckBox cbSavePass;
    private ImageButton mDisplayPassword;
    private boolean savePassword;
    private Button btActivated;

    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.tv_left_text:
                    removeCurrentFragment();
                    break;
                case R.id.edit_text_display_password:
                    int currentLevel = getDisplayPasswordLevel();
                    // Toggles between levels 0 and 1, e.g. 1 becomes 0 (masked) and 0 becomes 1
                    // (visible); the level is then read back to choose the input type.
                    currentLevel = (currentLevel > 0) ? 0 : 1;
                    setDisplayPasswordLevel(currentLevel);
                    setDisplayPasswordInputType(getDisplayPasswordLevel() > 0);
                    break;
                case R.id.btn_device_activation:
                    // Both field values are read at press time and sent to the device before the
                    // optional save and the navigation.
                    BlueDeviceScanFragment.getiNoscreenDeploy().configWifiConfig(etSsid.getText().toString(),
                            etPassword.getText().toString());
                    if (savePassword) {
                        saveWifiPasswd(etSsid.getText().toString(), etPassword.getText().toString());
                    }
                    addFragment(new DeviceConfigFragment());
                    break;
            }

        }
    });

    private int getDisplayPasswordLevel() {
        // Assumes the button's drawable is a LevelListDrawable; that level is the only record of
        // whether the password is shown.
        return ((LevelListDrawable) mDisplayPassword.getDrawable()).getLevel();
    }

    private String getWifiPasswd(String ssid) {
        // The SSID is the preferences key, so each network name holds one password, and a later
        // save for the same SSID overwrites it.
        return SharedPreferencesUtil.getString(getContext(), ssid);


    }

    private void saveWifiPasswd(String ssid, String passwd) {
        SharedPreferencesUtil.putString(getContext(), ssid, passwd);


    }

    private void setDisplayPasswordInputType(boolean showPass) {
        mDisplayPassword.setVisibility(View.VISIBLE);
        // Both branches keep TYPE_CLASS_TEXT; only the variation switches between visible and
        // masked.
        etPassword.setInputType(showPass ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CharSequence text = etPassword.getText();
        // Puts the cursor back at the end of any existing text after the input type changes.
        if (!TextUtils.isEmpty(text)) {
            etPassword.setSelection(text.length());
        }
        // 设置长按不能复制文本
        etPassword.setLongClickable(false);
    }

    private void setDisplayPasswordLevel(int level) {
        ((LevelListDrawable) mDisplayPassword.getDrawable()).setLevel(level);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_wifi_config;
    }

    @Override
    protected void initView(View view) {
        etSsid = (EditText) view.findViewById(R.id.et_ssid);
        etSsid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A password saved for this network fills the password field.
                String saved = getWifiPasswd(s.toString());
                // An empty or missing stored value leaves the password field as it is, so
                // switching to an SSID with nothing saved keeps whatever was typed.
                if (!TextUtils.isEmpty(saved)) {
                    etPassword.setText(saved);
                }
            }
        });
        btActivated = (Button) view.findViewById(R.id.btn_device_activation);
        btActivated.setOnClickListener(clickProxy);
        titleBar = (TitleBar) view.findViewById(R.id.tb_wificonfig);
        titleBar.getLeftBackTextTv().setOnClickListener(clickProxy);
        mDisplayPassword = (ImageButton) view.findViewById(R.id.edit_text_display_password);
        mDisplayPassword.setOnClickListener(clickProxy);
        etPassword = (EditText) view.findViewById(R.id.edit_text);
        cbSavePass = (CheckBox) view.findViewById(R.id.cb_savepass);
        cbSavePass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The password is saved when provisioning starts with the box checked.
                savePassword = isChecked;
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        wifiEnable = false;
        // The field starts masked; the eye icon's level is not set here, so it keeps the level it
        // already has.
        setDisplayPasswordInputType(false);
    }

    @Override
    public void onClick(View v) {

    }
}
