/*
 * Shows an activated device's details and its skill list, and runs a QR-scan flow that binds a
 * scanned device to a room. initData reads the device identifiers from the saved-state bundle,
 * fills the header text views and calls getData. getData posts those identifiers with the user's
 * BDUSS cookie and fills the skill list that backs the RecyclerView adapter. The Wi-Fi button goes
 * through qrJoinLogin and the camera permission path to CaptureActivity. onActivityResult then
 * fetches a login QR content URL, asks the user to confirm the room and serial number, uploads the
 * binding and opens BlueDeviceScanFragment. The views and adapter built in initView must exist
 * before initData runs, because initData and getData write to them.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.bean.SkillInfoBean;
import com.baidu.dueros.tob.deployment.bean.WrapDeviceDetailInfoBean;
import com.baidu.dueros.tob.deployment.http.OkHttp3Manager;
import com.baidu.dueros.tob.deployment.http.WSCallBack;
import com.baidu.dueros.tob.deployment.model.ActivationBindModel;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.sapi2.views.CustomAlertDialog;
import com.baidu.sapi2.views.ViewUtility;
import com.highbuilding.commonui.CommonAdapter;
import com.highbuilding.commonui.base.ViewHolder;
import com.highbuilding.commonui.widget.TitleBar;
import com.zxing.ui.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class ActivationDetailFragment extends BaseFragment {

    private RecyclerView rvSkillList;
    private CommonAdapter<SkillInfoBean> mAdapter;
    /**
     * Backing list handed to mAdapter in initView; getData changes it in place and then calls
     * notifyDataSetChanged so the RecyclerView redraws.
     */
    private List<SkillInfoBean> skillInfoBeans = new ArrayList<>();
    /**
     * cuid, accountName and shopId come from the bundle in initData and are sent unchanged as the
     * three POST parameters of getData.
     */
    private String cuid;
    private String accountName;
    private String shopId;

    private TextView tvCuid;
    private TextView tvAccount;
    private TitleBar titleBar;
    private TextView tvdeviceSn;
    private TextView tvRoomName;
    private String roomName;

    /**
     * Only a value above zero makes the Wi-Fi configuration button visible; zero or a negative
     * value leaves the visibility set by the layout.
     */
    private int deviceType;
    private Button mbtConfigDeviceWifi;

    // qr login
    private static final int REQUEST_QR_LOGIN = 1001;
    /**
     * Request code for permission results, kept apart from REQUEST_QR_LOGIN, which is matched only
     * in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_CAMERA = 0;

    /**
     * Routes clicks from the title bar's left text to removeCurrentFragment; any other view id
     * falls through and does nothing.
     */
    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_left_text:
                    removeCurrentFragment();
                    break;
                default:
                    break;
            }
        }
    });

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activation_detail;
    }

    /**
     * Reached only when the camera permission is missing; on either branch the scan starts later,
     * from onRequestPermissionsResult, never from here.
     */
    private void getCameraPermission(Context context) {
        // On Android this returns true after the user has denied the permission once, so an
        // explanation dialog is shown before asking again.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            final CustomAlertDialog dialog = new CustomAlertDialog(context);
            dialog.setMessageText(
                    getString(R.string.sapi_permission_camera_get_camera_permission_msg));
            dialog.setPositiveBtn(getString(R.string.sapi_permission_ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtility.dismissDialog(getActivity(), dialog);
                            requestPermissions(new String[] { Manifest.permission.CAMERA },
                                    PERMISSIONS_REQUEST_CAMERA);
                        }
                    });
            // Cancel only closes the dialog, so no request is made and no scan starts.
            dialog.setNegativeBtn(getString(R.string.sapi_permission_cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtility.dismissDialog(getActivity(), dialog);
                        }
                    });
            dialog.show();
        } else {
            requestPermissions(new String[] { Manifest.permission.CAMERA },
                    PERMISSIONS_REQUEST_CAMERA);
        }
    }

    /**
     * Results arrive through the WSCallBack, and only a success with errno 0 changes the views and
     * the skill list.
     */
    private void getData() {
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("cuid",cuid)
                .addParam("shopId",shopId)
                .addParam("accountName",accountName)
                .post("https://api.example/business/emp/deploy/getActivatedDeviceInfo", new WSCallBack<WrapDeviceDetailInfoBean>() {

            @Override
            public void onFailure(Call call, Exception e) {
                // A failure is only printed, so the screen keeps whatever it showed before.
                if (e != null) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(WrapDeviceDetailInfoBean destBean) {
                // A non-zero errno shows the network toast and leaves the list unchanged.
                if(destBean.getErrno() == 0) {
                    // With a null serial the serial view keeps its layout visibility and text.
                    if (destBean.getData().getSn()!= null) {
                        tvdeviceSn.setText("设备sn号:" + destBean.getData().getSn());
                        tvdeviceSn.setVisibility(View.VISIBLE);
                    }
                    List<WrapDeviceDetailInfoBean.CheckSkillDto> list = destBean.getData().getSkillIds();
                    if(list.size() > 0){
                        for (WrapDeviceDetailInfoBean.CheckSkillDto skill : list) {
                            SkillInfoBean skillInfo =
                                    new SkillInfoBean(skill.getBotId(),skill.getBotName());
                            // A skill counts as active only when its status string is exactly "5";
                            // any other value sets the status to false.
                            skillInfo.setStatus(skill.getStatus().equals("5"));
                            skillInfoBeans.add(skillInfo);
                        }
                        mAdapter.notifyDataSetChanged();

                    }else {
                        // An empty skill list is replaced by a single placeholder entry, so the
                        // RecyclerView never shows a blank list.
                        skillInfoBeans.clear();
                        skillInfoBeans.add(new SkillInfoBean("没有客控技能","未安装客控技能"));
                        mAdapter.notifyDataSetChanged();
                    }

                }else {
                    showToast("网络异常");
                }
            }
        }, "OKHTTP");
    }

    /**
     * Runtime permissions exist from API 23 on; below that the camera permission is granted at
     * install time, so the scanner opens directly.
     */
    private void qrJoinLogin(){
        if (Build.VERSION.SDK_INT >= 23 &&
                context.checkSelfPermission(Manifest.permission.CAMERA) !=
                        PackageManager.PERMISSION_GRANTED) {
            getCameraPermission(context);
        } else {
            Intent intent = new Intent(context, CaptureActivity.class);
            startActivityForResult(intent, REQUEST_QR_LOGIN);
        }
    }

    @Override
    protected void initView(View view) {
        tvdeviceSn = (TextView) view.findViewById(R.id.device_sn);
        tvRoomName = (TextView) view.findViewById(R.id.room_name);
        rvSkillList = (RecyclerView) view.findViewById(R.id.rv_skillids);
        titleBar = (TitleBar) view.findViewById(R.id.tb_activation_detail);
        titleBar.getLeftBackTextTv().setOnClickListener(clickProxy);

        mbtConfigDeviceWifi = (Button) view.findViewById(R.id.btn_device_config_wifi);
        mbtConfigDeviceWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qrJoinLogin();
            }
        });

        // Binds each SkillInfoBean to an item2_skill row, writing the skill id into bot_name and
        // the skill name into bot_id.
        mAdapter = new CommonAdapter<SkillInfoBean>(getContext(),R.layout.item2_skill,skillInfoBeans) {
            @Override
            protected void convert(ViewHolder holder, SkillInfoBean skillInfo, int position) {
                holder.setText(R.id.bot_name,skillInfo.getSkillId());
                holder.setText(R.id.bot_id,skillInfo.getSkillName());
            }
        };
        rvSkillList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvSkillList.setAdapter(mAdapter);

        tvCuid = (TextView) view.findViewById(R.id.cuid);
        tvAccount = (TextView) view.findViewById(R.id.active_code);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // All setup depends on this bundle; with null, the header stays empty and no request is
        // sent.
        if(savedInstanceState != null) {
            cuid = savedInstanceState.getString("CUID");
            accountName = savedInstanceState.getString("ACCOUNT_UNAME");
            tvCuid.setText("设备序列号:" + cuid);
            tvAccount.setText("设备激活码:" + accountName);
            shopId = savedInstanceState.getString("SHOPID");
            roomName = savedInstanceState.getString("ROOMNAME");
            tvRoomName.setText("房间号:" + roomName);
            deviceType = savedInstanceState.getInt("DEVICETYPE");
            // Example: a DEVICETYPE of 1 shows the Wi-Fi button, while a missing key reads as 0
            // and leaves it as the layout set it.
            if (deviceType > 0) {
                mbtConfigDeviceWifi.setVisibility(View.VISIBLE);
            }
            getData();
        }
    }

    // qr login
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Reacts only to the scanner result with RESULT_OK; a cancelled scan or another request
        // code does nothing.
        if (requestCode == REQUEST_QR_LOGIN && resultCode == Activity.RESULT_OK) {
            String returnContent = intent.getStringExtra("result_text");
            String sn = returnContent;
            // Everything from the first "cuid" onward is dropped to get the serial. For example
            // "ABC123cuid=xyz" becomes "ABC123", and text without "cuid" is used whole.
            int index = returnContent.indexOf("cuid");
            if (index >= 0) {
                sn = returnContent.substring(0, index);
            }
            // Final copies taken now are what the dialog and upload callbacks see later, even if
            // the fields change in the meantime.
            final String confirmRoomName = roomName;
            final String confirmText = String.format(getString(R.string.confirm_room_sn_number),confirmRoomName,sn);
            final String returnSn = sn;
            // The stored BDUSS is removed and any running status check is stopped before a new QR
            // code is requested.
            Account.getInstance().removeBduss();
            Account.getInstance().stopQrLoginStatusCheck();
            Account.getInstance().getQRCodeContent(new Account.GetQRCodeListener() {
                @Override
                public void onFailed(int error, int errorCode) {
                    showToast("获取二维码失败");
                }

                @Override
                public void onSuccess(String loginUrl, String signString, String tpl, String contentUrl) {
                    // A user who left the screen while the code was fetched is asked nothing.
                    if (!isAdded()) {
                        return;
                    }
                    Log.d("QrLogin", "contentUrl:" + contentUrl);
                    Log.i("QrLogin", "channelId:" + signString);
                    // The content URL is stored on Account, and the upload callback reads it back
                    // through getCurrentLoginUrl when the user confirms.
                    Account.getInstance().setCurrentLoginUrl(contentUrl);
                    // Both status callbacks only log or do nothing, so the confirm dialog below
                    // appears without waiting for the login to finish.
                    Account.getInstance().qrLoginStatusCheck(signString,
                            new Account.GetQRCodeStatusListener() {
                                @Override
                                public void onFailed(int reason, String message) {
                                }
                                @Override
                                public void onSuccess() {
                                    Log.d("QrLogin", "bduss received");
                                    Log.d("QrLogin", "login success");
                                }
                            });
                    Log.i("handleProcessReuslt", "qrcodeupload success");

                    final CustomAlertDialog dialog = new CustomAlertDialog(context);
                    dialog.setMessageText(confirmText);
                    dialog.setPositiveBtn(getString(R.string.sapi_permission_ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ViewUtility.dismissDialog(getActivity(), dialog);
                                    ActivationBindModel activationBindModel = new ActivationBindModel();
                                    // The upload sends the serial, shop, room and stored login
                                    // URL. The same 2 passed first here is also passed on as
                                    // ACTIVATEDEVICETYPE to the next fragment.
                                    activationBindModel.qrcodeupload(2, returnSn, shopId, roomName,
                                            Account.getInstance().getCurrentLoginUrl(), "",
                                            new ActivationBindModel.UploadQrcodeListener() {
                                                @Override
                                                public void onFailed(int errorCode, String message) {
                                                    // On failure the server's message is shown and the
                                                    // user stays on this screen.
                                                    showToast(message);
                                                    Log.i("handleProcessReuslt", "qrcodeupload failed");
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    // Arguments for the Bluetooth scan step. The shop id
                                                    // goes through String.valueOf, so a null becomes the
                                                    // text "null", and the skill id is left empty.
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("DEVICESN", returnSn);
                                                    bundle.putString("SHOPID",String.valueOf(shopId));
                                                    bundle.putString("ROOMNAME",confirmRoomName);
                                                    bundle.putString("SKILLID", "");
                                                    bundle.putInt("ACTIVATEDEVICETYPE", 2);
                                                    BlueDeviceScanFragment blueDeviceScanFragment = new BlueDeviceScanFragment();
                                                    blueDeviceScanFragment.setArguments(bundle);
                                                    addFragment(blueDeviceScanFragment);
                                                }
                                            });
                                }
                            });
                    dialog.setNegativeBtn(getString(R.string.sapi_permission_cancel),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ViewUtility.dismissDialog(getActivity(), dialog);
                                }
                            });
                    dialog.show();
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // The first grant result decides, because only CAMERA was requested; an empty array,
            // as on an interrupted request, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Same scanner launch as in qrJoinLogin, so both paths end in onActivityResult
                // with REQUEST_QR_LOGIN.
                Intent intent = new Intent(context, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_QR_LOGIN);
            } else {
                Toast.makeText(context,
                        R.string.sapi_permission_camera_permission_refuse,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only calls through to the superclass; no data is reloaded on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

}
