/*
 * Shows the progress of configuring the chosen speaker over Bluetooth LE, then offers a retry or a
 * next activation. initData starts connectDeviceByBle on the instance shared by
 * BlueDeviceScanFragment. Each onStateChanged appends a row to the step list and moves the
 * progress bar. onFailed and onSuccess stop the animation, release the deploy instance, show the
 * button and set activateStatus. The button's click handler uses that status to choose how many
 * back-stack entries to pop.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.adapter.ConfigInfoDetailAdapter;
import com.baidu.dueros.tob.deployment.bean.StateInfoBean;
import com.baidu.dueros.tob.deployment.model.NoscreenModel;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.highbuilding.commonui.TitleBar;
import com.highbuilding.commonui.WifiLoadingAnim;

import java.util.ArrayList;
import java.util.List;

public class DeviceConfigFragment extends BaseFragment implements View.OnClickListener {
    private static String TAG = "BlueDeviceScanFragment";
    private WifiLoadingAnim wifiLoadingAnim;
    private RecyclerView rvConfigInfo;
    private ProgressBar progressBar;
    private List<StateInfoBean> mDatas;
    private Button btActivate;
    private TextView tvConfigSuccess;
    private ConfigInfoDetailAdapter adapter;
    private TitleBar titleBar;
    private TextView tvHint;
    /**
     * 0 after a failure, 2 after a failure with error code 101, 1 after success; the activation
     * button branches on it.
     */
    private int activateStatus;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_config;
    }


    @Override
    protected void initView(View mContentView) {
        // The adapter shares this list, so each add is followed by notifyItemInserted at index
        // size minus one.
        mDatas = new ArrayList<StateInfoBean>();
        wifiLoadingAnim = (WifiLoadingAnim) mContentView.findViewById(R.id.wifianim);
        wifiLoadingAnim.startAnim();
        rvConfigInfo = (RecyclerView) mContentView.findViewById(R.id.rv_detailinfo);
        adapter = new ConfigInfoDetailAdapter(getContext(), mDatas);
        rvConfigInfo.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvConfigInfo.setAdapter(adapter);
        progressBar = (ProgressBar) mContentView.findViewById(R.id.pb_configprocess);

        btActivate = (Button) mContentView.findViewById(R.id.btn_device_activation);
        btActivate.setOnClickListener(clickProxy);
        // Kept hidden until onFailed or onSuccess shows it with its label.
        btActivate.setVisibility(View.INVISIBLE);
        tvConfigSuccess = (TextView) mContentView.findViewById(R.id.tv_config_success_notice);
        tvConfigSuccess.setVisibility(View.INVISIBLE);
        titleBar = (TitleBar) mContentView.findViewById(R.id.tb_noscreen);
        tvHint = (TextView) mContentView.findViewById(R.id.tv_notice);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // getiNoscreenDeploy returns null unless BlueDeviceScanFragment.initData has already run.
        BlueDeviceScanFragment.getiNoscreenDeploy().connectDeviceByBle(new NoscreenModel.IConfigReuslt() {
            @Override
            public void onFailed(int errorcode, String errorMsg) {
                // Failure rows are tagged 1 and every other row 0 in StateInfoBean.
                mDatas.add(new StateInfoBean(errorMsg, 1));
                wifiLoadingAnim.stopAnim();
                adapter.notifyItemInserted(mDatas.size() - 1);
                // Progress drops back to 0 on failure.
                progressBar.setProgress(0);
                BlueDeviceScanFragment.getiNoscreenDeploy().release();
                btActivate.setVisibility(View.VISIBLE);//重新激活
                btActivate.setText("重新激活");
                titleBar.getTitleTv().setText("音箱配置失败");
                tvHint.setVisibility(View.INVISIBLE);
                // Error code 101 sets status 2, which pops one more back-stack entry than other
                // failures.
                if (errorcode == 101) {
                    activateStatus = 2;
                } else {
                    activateStatus = 0;
                }
            }

            @Override
            public void onStateChanged(int progress, String msg) {
                mDatas.add(new StateInfoBean(msg, 0));
                adapter.notifyItemInserted(mDatas.size() - 1);
                progressBar.setProgress(progress);
                tvHint.setText("音箱配置中");
            }

            @Override
            public void onSuccess() {
                // On success the stored bduss is removed from Account before the views are
                // updated.
                Account.getInstance().removeBduss();
                progressBar.setProgress(100);
                wifiLoadingAnim.stopAnim();
                BlueDeviceScanFragment.getiNoscreenDeploy().release();
                btActivate.setVisibility(View.VISIBLE);//继续激活
                mDatas.add(new StateInfoBean("设备激活成功", 0));
                adapter.notifyItemInserted(mDatas.size() - 1);
                btActivate.setText("继续激活");
                titleBar.getTitleTv().setText("音箱配置完成");
                tvConfigSuccess.setVisibility(View.VISIBLE);
                activateStatus = 1;
                tvHint.setVisibility(View.INVISIBLE);
            }
        });
    }

    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btn_device_activation) {
                if (activateStatus == 0) {//配置失败
                    FragmentManager fm = getFragmentManager();
                    // Two pops go back to the scan screen, where the speaker can be found again.
                    for (int i = 0; i < 2; i++) {
                        fm.popBackStack();
                    }
                } else if (activateStatus == 2) {//错误码101
                    FragmentManager fm = getFragmentManager();
                    // Three pops for the 101 case, one further back than the plain failure case.
                    for (int i = 0; i < 3; i++) {
                        fm.popBackStack();
                    }
                } else {//配置成功
                    FragmentManager fm = getFragmentManager();
                    // The count is read once, before popping. The loop then pops down to three
                    // entries: with 5 entries it pops 2, and with 3 or fewer it pops none.
                    int size = fm.getBackStackEntryCount();
                    for (int i = 0; i < size - 3; i++) {
                        fm.popBackStack();
                    }
                }
            }
        }
    });

    /**
     * Clicks on the activation button are handled by clickProxy, which is the listener initView
     * registers.
     */
    @Override
    public void onClick(View v) {

    }
}
