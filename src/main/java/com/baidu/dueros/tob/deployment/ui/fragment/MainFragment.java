/*
 * Entry screen that sends the user to LoginActivity whenever Account.getInstance().getUserBduss()
 * returns null. It does this once during initData and again when Start work is pressed. With a
 * non-null value, Start work opens HotelListFragment, and the right title image opens
 * AccountInfoFragment at any time.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.LoginActivity;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.highbuilding.commonui.widget.TitleBar;

public class MainFragment extends BaseFragment {
    public static final String TAG = "MainFragment";
    private TitleBar mainTb;
    private Button btStartwork;

    @Override
    protected void initView(View view) {
        mainTb = (TitleBar) view.findViewById(R.id.tb_main);
        mainTb.getRightImageIv().setOnClickListener(clickProxy);

        btStartwork = (Button) view.findViewById(R.id.bt_start_work);
        btStartwork.setOnClickListener(clickProxy);

    }

    /**
     * Starts the activity on top, without removing this fragment, so this screen is shown again
     * after returning.
     */
    private void gotoLoginActivity() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void initData(Bundle bundle) {
        // Checked once at init; a later login is picked up by the click handler's own check.
        if (Account.getInstance().getUserBduss() == null) {
            gotoLoginActivity();
        }
    }

    /**
     * Returns a fresh instance with no arguments.
     */
    public static MainFragment newInstance() {
        return new MainFragment();
    }

    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.bt_start_work:
                    // Rechecked at click time because the account may have logged in or out since
                    // initData.
                    if(null == Account.getInstance().getUserBduss()) {
                        gotoLoginActivity();
                    }  else {
                        addFragment(new HotelListFragment());
                    }
                    break;
                case R.id.iv_right_image:
                    addFragment(new AccountInfoFragment());
                    break;
                default:
                    break;
            }
        }
    });


    /**
     * Only delegates to the base class.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
