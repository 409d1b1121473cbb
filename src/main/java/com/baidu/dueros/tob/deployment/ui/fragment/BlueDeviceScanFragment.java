/*
 * Finds nearby speakers over Bluetooth LE and lets the user pick one to configure. initData stores
 * a new NoscreenDeployImpl in a static field and hands it the arguments. DeviceConfigFragment
 * later reads that instance through getiNoscreenDeploy, so this screen must set it up first. The
 * find button runs findDevice, which clears the list and starts a scan; each scan callback posts
 * its view changes through the host activity's runOnUiThread. Picking a device asks the user to
 * confirm its sn tail. On confirm, the device is stored in ConfigManager, the scan is stopped and
 * WifiConfigFragment is added.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.ConfigManager;
import com.baidu.dueros.tob.deployment.INoscreenDeploy;
import com.baidu.dueros.tob.deployment.NoscreenDeployImpl;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.adapter.BlueDeviceAdapter;
import com.baidu.dueros.tob.deployment.model.NoscreenModel;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.sapi2.views.CustomAlertDialog;
import com.baidu.sapi2.views.ViewUtility;
import com.highbuilding.commonui.TitleBar;
import com.highbuilding.commonui.gallery.GalleryRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过蓝牙扫描音箱
 */
public class BlueDeviceScanFragment extends BaseFragment implements View.OnClickListener {
    private static String TAG = "BlueDeviceScanFragment";
    private ImageView ivCircle1;
    private ImageView ivCircle2;
    private ImageView ivCircle3;
    private ImageView ivCircle4;
    private TitleBar titleBar;
    private TextView tvHint;
    private TextView tvTile;//已发现xx设备
    private Button btFindDevice;//发现设备
    private GalleryRecyclerView mRecyclerView;
    /**
     * The adapter is built on this same list instance, so every change here is followed by a
     * notify call on the adapter.
     */
    private List<BluetoothDevice> list;//已发现设备列表
    private LinearLayout linearLayout;//没有发现设备布局
    private BlueDeviceAdapter adapter;
    private Bundle mBundle;
    /**
     * Filled from the arguments in initData; they stay null, or 0 for the int, when no arguments
     * were given.
     */
    public String shopId;
    public String roomName;
    public String deviceSn;
    public String skillIds;
    public int deviceActivateType;

    /**
     * Static, so the instance outlives this fragment and can be read by later screens; each
     * initData replaces it.
     */
    private static INoscreenDeploy iNoscreenDeploy;

    /**
     * Routes the find button to a new scan and the title bar's back text to removing this
     * fragment; initView registers it on both views.
     */
    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.bt_finddevice) {
                findDevice();
            } else if (id == R.id.tv_left_text) {
                removeCurrentFragment();
            }
        }
    });

    /**
     * 扫描设备列表
     * 1、开启扫描
     * 2、根据回调函数结果显示在界面
     */
    private void findDevice() {
        // Hides the list and makes the button invisible, so it cannot be tapped again until
        // onFinished shows it.
        startAnimation();
        // Each scan lists the devices it finds, so one found again is not listed twice.
        list.clear();
        adapter.notifyDataSetChanged();
        // onChanged appends devices, onFailed only refreshes the count, onFinished settles the
        // hint and restores the button, and onStop halts the circles.
        getiNoscreenDeploy().scanDeviceByBle(new NoscreenModel.IScannerReuslt() {
            @Override
            public void onChanged(final List<BluetoothDevice> devicesList) {
                Log.i(TAG, "onChanged");
                //刷新界面内容
                Activity activity = getBaseActivity();
                // Without a host activity there is nothing to post the update to, so the callback
                // returns early.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each batch is appended rather than replacing the list: with 2 devices
                        // shown and a batch of 1, the title reads 已发现3设备.
                        list.addAll(devicesList);
                        adapter.notifyDataSetChanged();
                        mRecyclerView.setVisibility(View.VISIBLE);
                        linearLayout.setVisibility(View.GONE);
                        tvTile.setText("已发现" + list.size() + "设备");
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                Activity activity = getBaseActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvTile.setText("已发现" + list.size() + "设备");
                    }
                });
            }

            @Override
            public void onFinished(int status, String msg) {
                Activity activity = getBaseActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "finish find decice");
                        // With nothing found, the empty layout replaces the list and the circles
                        // stop here. With devices found, the circles keep running until onStop.
                        if (list.size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                            linearLayout.setVisibility(View.VISIBLE);
                            tvHint.setText("没有发现设备，请重新发现设备");
                            stopAnimation();
                        } else {
                            tvHint.setText("已停止发现设备");
                        }
                        // Shown in both cases so the user can start another scan.
                        btFindDevice.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onStop(int status, String msg) {
                Activity activity = getBaseActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation();
                    }
                });
            }
        });
    }

    /**
     * Returns null until some instance of this fragment has run initData.
     */
    public static INoscreenDeploy getiNoscreenDeploy() {
        return iNoscreenDeploy;
    }

    /**
     * Four separate Animation objects are loaded because each ring needs its own start offset. The
     * 300, 600, 1200 and 1800 ms offsets make the rings pulse one after another.
     */
    private void startAnimation() {
        Animation animation1 = AnimationUtils.loadAnimation(getContext(), R.anim.scale_alpha_anim);
        Animation animation2 = AnimationUtils.loadAnimation(getContext(), R.anim.scale_alpha_anim);
        Animation animation3 = AnimationUtils.loadAnimation(getContext(), R.anim.scale_alpha_anim);
        Animation animation4 = AnimationUtils.loadAnimation(getContext(), R.anim.scale_alpha_anim);

        animation1.setStartOffset(300);
        animation2.setStartOffset(600);
        animation3.setStartOffset(1200);
        animation4.setStartOffset(1800);

        ivCircle1.startAnimation(animation1);
        ivCircle2.startAnimation(animation2);
        ivCircle3.startAnimation(animation3);
        ivCircle4.startAnimation(animation4);
        mRecyclerView.setVisibility(View.GONE);

        tvHint.setText(R.string.device_config_hint);
        btFindDevice.setVisibility(View.INVISIBLE);
    }

    /**
     * Also hides the device list, whatever it holds.
     */
    private void stopAnimation() {
        ivCircle1.clearAnimation();
        ivCircle2.clearAnimation();
        ivCircle3.clearAnimation();
        ivCircle4.clearAnimation();
        mRecyclerView.setVisibility(View.GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bluedevice_scanner;
    }

    @Override
    protected void initView(View mContentView) {
        ivCircle1 = (ImageView) mContentView.findViewById(R.id.circle1);
        ivCircle2 = (ImageView) mContentView.findViewById(R.id.circle2);
        ivCircle3 = (ImageView) mContentView.findViewById(R.id.circle3);
        ivCircle4 = (ImageView) mContentView.findViewById(R.id.circle4);
        titleBar = (TitleBar) mContentView.findViewById(R.id.tb_noscreen);
        // The title bar's back text is routed through clickProxy, where it removes this fragment.
        titleBar.getLeftBackTextTv().setOnClickListener(clickProxy);
        tvHint = (TextView) mContentView.findViewById(R.id.tv_hint);
        // The title's text view is reused to show the found-device count.
        tvTile = titleBar.getTitleTv();
        btFindDevice = (Button) mContentView.findViewById(R.id.bt_finddevice);
        btFindDevice.setOnClickListener(clickProxy);
        mRecyclerView = (GalleryRecyclerView) mContentView.findViewById(R.id.rv_list);
        linearLayout = (LinearLayout) mContentView.findViewById(R.id.ll_searchdevice);
        list = new ArrayList<>();

        //设置适配器
        adapter = new BlueDeviceAdapter(getContext(), list);
        // Tapping a device opens a confirm dialog; only the positive button moves on.
        adapter.setOnItemSelectedListener(new BlueDeviceAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final BluetoothDevice bluetoothDevice) {
                Log.d(TAG, "onItemSelected");
                Log.d(TAG, "bluetoothDevice name:" + bluetoothDevice.getName());
                Log.d(TAG, "devicesn:" + deviceSn);
                // Everything after the first 10 characters of the name is shown as the sn tail. For
                // example, a 14-character name shows its last 4; a shorter name is shown whole.
                String name = bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName();
                String snTail = name.length() > 10 ? name.substring(10) : name;
                Log.d(TAG, "bluetoothDevice part name:" + snTail);

                // Built with the context field set in onAttach and onCreateView.
                final CustomAlertDialog dialog = new CustomAlertDialog(context);

                dialog.setMessageText("请确认选择的设备sn号尾号为" + snTail);
                dialog.setPositiveBtn(getString(R.string.sapi_permission_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtility.dismissDialog(getActivity(), dialog);

                        // The chosen device goes into the ConfigManager singleton for the
                        // following screens. The scan is stopped before the next fragment is
                        // added.
                        ConfigManager.getInstance().mChoseDevice = bluetoothDevice;
                        iNoscreenDeploy.stopScanDevice();
                        addFragment(new WifiConfigFragment());

                    }
                });
                dialog.setNegativeBtn(getString(R.string.sapi_permission_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewUtility.dismissDialog(getActivity(), dialog);
                    }
                });

                dialog.show();
            }
        });
        // Lays the devices out in a horizontal gallery; auto-play is turned off and the list
        // starts at position 0.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayout.HORIZONTAL, false));
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.initFlingSpeed(9000)
                .initPageParams(0, 40)
                .setAnimFactor(0.1f)
                .setAnimType(0)
                .autoPlay(false)
                .intervalTime(2 * 1000)
                .initPosition(0)
                .setUp();
    }

    /**
     * Runs after initView, so the views set here are already bound.
     */
    @Override
    protected void initData(Bundle bundle) {
        tvHint.setText(R.string.device_config_hint);
        btFindDevice.setVisibility(View.VISIBLE);
        // A new deploy instance is created each time the view is built, replacing the static one.
        iNoscreenDeploy = new NoscreenDeployImpl();
        if (bundle != null) {
            mBundle = bundle;
            deviceSn = mBundle.getString("DEVICESN");
            shopId = mBundle.getString("SHOPID");
            roomName = mBundle.getString("ROOMNAME");
            // getInt returns 0 when the key is missing.
            deviceActivateType = mBundle.getInt("ACTIVATEDEVICETYPE");
            skillIds = mBundle.getString("SKILLID");
            // The deploy instance gets the arguments only when there are some.
            iNoscreenDeploy.setBundle(mBundle);
        }
        // Reports only that Account holds a bduss; there is no other branch.
        if (Account.getInstance().getBduss() != null) {
            showToast("已经获取账号");
            Log.i(TAG, "device uname:" + Account.getInstance().getDeviceUname());
        }
    }

    /**
     * Same routing as clickProxy: the find button rescans and the back text removes this fragment.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.bt_finddevice) {
            //再次扫描设备
            findDevice();
        } else if (id == R.id.tv_left_text) {
            removeCurrentFragment();
        }
    }


}
