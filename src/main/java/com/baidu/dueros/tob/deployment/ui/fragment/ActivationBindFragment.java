/*
 * Lets a user type a room name, scan a device code with the camera and bind the scanned device to
 * that room of a shop, then opens a result screen or a further device scan fragment. initData
 * reads the shop, the device type and the stored skill ids once. The click proxy checks the room
 * name, asks for confirmation and calls qrJoinLogin, which gets camera permission if needed and
 * launches CaptureActivity. onActivityResult takes the scanned text and branches on deviceType:
 * type 0 uploads through the presenter, and any other type fetches login QR content from Account
 * and uploads through ActivationBindModel after a second confirmation. Every step shares the
 * loading dialog built in initView, which is shown or hidden through setProgressBarVisiblity.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.listener.BackHandleInterface;
import com.baidu.dueros.tob.deployment.model.ActivationBindModel;
import com.baidu.dueros.tob.deployment.presenter.ActivationBindPresenter;
import com.baidu.dueros.tob.deployment.presenter.SkillListPresenter;
import com.baidu.dueros.tob.deployment.proxy.ClickProxy;
import com.baidu.dueros.tob.deployment.utils.SharedPreferencesUtil;
import com.baidu.dueros.tob.deployment.view.ActivationBindView;
import com.baidu.sapi2.views.CustomAlertDialog;
import com.baidu.sapi2.views.ViewUtility;
import com.highbuilding.commonui.widget.LoadingDialog;
import com.highbuilding.commonui.widget.TitleBar;
import com.zxing.ui.CaptureActivity;

/**
 * Acts as its own ActivationBindView, so the presenter's results arrive through the overridden
 * view methods at the end of the class.
 */
public class ActivationBindFragment extends MvpBaseFragment<ActivationBindView, ActivationBindPresenter> implements ActivationBindView {
    private static final int PERMISSIONS_REQUEST_CAMERA = 0;  //状态码
    public static final String BIND_ROOM = "BIND_ROOM";
    /**
     * Request code for CaptureActivity; onActivityResult acts on a scan only when this code and
     * RESULT_OK both come back.
     */
    private static final int REQUEST_QR_LOGIN = 1001;
    public static final int RESULT_QR_LOGIN = 1002;
    public static final int CANCEL_QR_LOGIN = 1003;
    public static final String EXTRA_STRING_QR_LOGIN_URL = "EXTRA_STRING_QR_LOGIN_URL";
    private Boolean hasBindRoom = false;
    private TitleBar activationBindTb;

    private RelativeLayout startScanCodeRl;

    private EditText activationRoomEt;
    private BackHandleInterface backHandleInterface;
    /**
     * Read from the arguments in initData. A positive value changes the title and shows tvNotice.
     * In onActivityResult, 0 takes the presenter upload path and any other value takes the
     * serial-number path.
     */
    private int deviceType;
    private TextView tvNotice;
    /**
     * Comma-joined skill ids, built once in initData and passed unchanged to every upload and to
     * the next fragment.
     */
    private String skillIds;
    private LoadingDialog.Builder loadBuilder;
    /**
     * Created once in initView and reused for every step; cancelling it drops the presenter's
     * pending tasks through onCancelListener.
     */
    private LoadingDialog mLoadingDialog = null;
    /**
     * Parsed from the SHOPID string argument and turned back into a string for each upload and
     * bundle.
     */
    private int shopId;
    private String skillName;
    private String shopName;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_activation_bind;
    }

    @Override
    protected void initView(View view) {
        tvNotice = view.findViewById(R.id.tv_notice);
        startScanCodeRl = view.findViewById(R.id.rl_start_scan_code);
        activationBindTb = view.findViewById(R.id.tb_activation_bind);

        activationRoomEt = view.findViewById(R.id.et_activation_room);

        activationBindTb.getLeftBackTextTv().setOnClickListener(clickProxy);

        startScanCodeRl.setOnClickListener(clickProxy);
        // The null check keeps a rebuilt view from creating a second dialog, so the first one
        // keeps its cancel listener.
        if (mLoadingDialog == null) {
            // loading...
            loadBuilder = new LoadingDialog.Builder(context)
                    .setMessage(getString(R.string.binding_room))
                    .setCancelable(true).setCancelOutside(false);
            // The back key can cancel the dialog but an outside touch cannot, so the task cleanup
            // set on the next line runs only on a deliberate cancel.
            mLoadingDialog = loadBuilder.create();
            mLoadingDialog.setOnCancelListener(onCancelListener);
        }
    }

    @Override
    protected void initData(Bundle bundle) {
        // The host must implement BackHandleInterface; any other host fails here with
        // ClassCastException before any argument is read.
        if (getBaseActivity() instanceof BackHandleInterface) {
            backHandleInterface = (BackHandleInterface) getBaseActivity();
        } else {
            throw new ClassCastException("Hosting Activity must be implement BackHandleInterface");
        }
        // Registers this fragment with the host; onDestroy clears the registration by passing
        // null.
        backHandleInterface.onSelectedFragment(this);
        // Integer.parseInt throws NumberFormatException if SHOPID is missing or not a whole
        // number, so the argument must hold digits such as "42".
        shopId = Integer.parseInt(bundle.getString("SHOPID"));
        shopName = bundle.getString("SHOPNAME");
        deviceType = bundle.getInt("DEVICETYPE");
        if (deviceType > 0) {
            activationBindTb.getTitleTv().setText("无屏音箱激活");
            tvNotice.setText("请对准无屏音箱底部sn的条形码");
            tvNotice.setVisibility(View.VISIBLE);
        } else
            activationBindTb.getTitleTv().setText("有屏音箱激活");
        StringBuilder skillId = new StringBuilder();
        // The count and the ids come from shared preferences under the SkillListPresenter keys,
        // with each id stored under KEY_SKILL plus its index.
        int skillSize = SharedPreferencesUtil.getInt(getContext(), SkillListPresenter.KEY_SKILL_SIZE);
        if (skillSize > 0) {
            // With a count of 2 and stored ids a and b, the loop builds "a,b," and the substring
            // below drops the last comma to give "a,b"; a count of 0 or less gives an empty
            // string.
            for (int i = 0; i < skillSize; i++) {
                skillId.append(SharedPreferencesUtil.getString(getContext(), SkillListPresenter.KEY_SKILL + i) + ",");
            }
            skillIds = skillId.toString();
            skillIds = skillIds.substring(0, skillIds.length() - 1);
        } else {
            skillIds = "";
        }
        Log.i("ActivationBindFragment", "skillIds:" + skillIds);

    }

    @Override
    protected ActivationBindPresenter createPresenter() {
        return newPresenter();
    }

    /**
     * Protected, so a subclass can override it to return another presenter.
     */
    protected ActivationBindPresenter newPresenter() {
        return new ActivationBindPresenter(context);
    }

    /**
     * Both the scan button and the title bar's back text route their clicks through this one
     * proxied listener.
     */
    private ClickProxy clickProxy = new ClickProxy(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rl_start_scan_code) {
                // A blank or whitespace-only room name stops here with a toast. The trimmed name
                // is what the dialogs, the uploads and the result bundle use.
                if (TextUtils.isEmpty(activationRoomEt.getText().toString().trim())) {
                    Toast.makeText(context, getString(R.string.please_input_room_name), Toast.LENGTH_SHORT).show();
                } else {
                    String roomName = activationRoomEt.getText().toString().trim();
                    String message = String.format(getString(R.string.confirm_room_number), roomName);
                    CustomAlertDialog alertDialog = new CustomAlertDialog(context);
                    alertDialog.setMessageText(message);
                    alertDialog.setPositiveBtn(getString(R.string.sapi_permission_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtility.dismissDialog(getActivity(), alertDialog);
                            // The loading dialog is shown before scanning starts; onActivityResult
                            // dismisses it whatever result comes back.
                            presenter.setProgressBarVisiblity(View.VISIBLE);
                            qrJoinLogin();
                        }
                    });
                    alertDialog.setNegativeBtn(getString(R.string.sapi_permission_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewUtility.dismissDialog(getActivity(), alertDialog);
                        }
                    });
                    alertDialog.show();
                }
            } else if (id == R.id.tv_left_text) {
                // tv_left_text is the left text of the title bar, so tapping it closes this
                // fragment.
                removeCurrentFragment();
            }
        }
    });

    /**
     * When the system reports that an explanation should be shown, a dialog explains the need for
     * the camera first and requests access only on OK. Otherwise it requests at once. Cancelling
     * the explanation requests nothing.
     */
    private void getCameraPermission(final Context context) {
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            final CustomAlertDialog alertDialog = new CustomAlertDialog(context);
            alertDialog.setMessageText(getString(R.string.sapi_permission_camera_get_camera_permission_msg));
            alertDialog.setPositiveBtn(getString(R.string.sapi_permission_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtility.dismissDialog(getActivity(), alertDialog);
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
                }
            });
            alertDialog.setNegativeBtn(getString(R.string.sapi_permission_cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtility.dismissDialog(getActivity(), alertDialog);
                }
            });
            alertDialog.show();
        } else {
            //申请权限
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        }
    }

    ////启动二维码扫描的方法
    private void qrJoinLogin() {
        //检购对应权限有没有被允许
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Before API 23 permissions are granted at install time, so the check runs only on M
            // and later. When access is missing this returns early, and onRequestPermissionsResult
            // starts the scanner once access is granted.
            if (this.context.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                getCameraPermission(this.context);
                return;
            }
        }
        Intent intent = new Intent(this.context, CaptureActivity.class);
        startActivityForResult(intent, REQUEST_QR_LOGIN);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(this.context, CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_QR_LOGIN);
                } else {
                    //拒绝
                    Toast.makeText(this.context, R.string.sapi_permission_camera_permission_refuse, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * @param requestCode REQUEST_QR_LOGIN
     * @param resultCode  Activity.RESULT_OK 表示扫描成功
     **/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_QR_LOGIN && resultCode == Activity.RESULT_OK) {
            mLoadingDialog.dismiss();
            // The scanner returns its text under result_text. Everything from the first "cuid"
            // onward is cut off, so "ABC123cuid=9" becomes "ABC123"; text without "cuid" is kept
            // whole.
            String result = data.getStringExtra("result_text");
            int id = result.indexOf("cuid");
            if (id >= 0) {
                result = result.substring(0, id);
            }
            String sn = result;
            String roomId = activationRoomEt.getText().toString().trim();
            // Type 0 accepts only text that contains the fixed login URL prefix and sends it
            // through the presenter with upload type 0; any other text gets a toast.
            if (deviceType == 0) {
                if (sn.contains("https://wappass.baidu.com"))
                    presenter.uploadQrcode(0, null, String.valueOf(shopId), roomId, sn, skillIds);
                else
                    showToast("不是有效的二维码");
            } else {
                // Other types expect a plain serial number, so text holding the login URL prefix
                // is rejected here.
                if (sn.contains("https://wappass.baidu.com")) {
                    showToast("不是有效的sn号");
                    return;
                }
                // Clears the stored bduss and stops any running status check before asking Account
                // for fresh login QR content, so an earlier session does not carry over into this
                // binding.
                Account.getInstance().removeBduss();
                Account.getInstance().stopQrLoginStatusCheck();
                Account.getInstance().getQRCodeContent(new Account.GetQRCodeListener() {
                    @Override
                    public void onSuccess(String qrcodeInfo, String channelId, String qrcodeExtra, String contentUrl) {
                        // A user who left the screen while the code was fetched is asked nothing.
                        if (!isAdded()) {
                            return;
                        }
                        Log.d("jdoe", "contentUrl:" + contentUrl);
                        Log.i("jdoe", "channelId:" + channelId);
                        // The content URL and the channel id are stored on Account. The URL is
                        // read back once here and captured for the upload in the confirm button.
                        Account.getInstance().setCurrentLoginUrl(contentUrl);
                        String currentLoginUrl = Account.getInstance().getCurrentLoginUrl();

                        Account.getInstance().setChannelId(channelId);
                        CustomAlertDialog alertDialog = new CustomAlertDialog(context);

                        String message = String.format(getString(R.string.confirm_room_sn_number), roomId, sn);

                        // Starts the login status check for this channel. Its callbacks only log,
                        // so the upload below does not depend on its outcome.
                        Account.getInstance().qrLoginStatusCheck(channelId, new Account.GetQRCodeStatusListener() {
                            @Override
                            public void onSuccess() {
                                Log.d("jdoe", "bduss ready");
                            }

                            @Override
                            public void onFailed(int errorCode, String errorMessage) {

                            }
                        });
                        alertDialog.setMessageText(message);
                        alertDialog.setPositiveBtn(getString(R.string.sapi_permission_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewUtility.dismissDialog(getActivity(), alertDialog);
                                ActivationBindModel activationBindModel = new ActivationBindModel();
                                // Uploads directly through ActivationBindModel with type 1, the
                                // serial, the shop, the room, the captured login URL and the skill
                                // ids. A failure shows its message as a toast.
                                activationBindModel.qrcodeupload(1, sn, String.valueOf(shopId), roomId, currentLoginUrl, skillIds, new ActivationBindModel.UploadQrcodeListener() {
                                    @Override
                                    public void onFailed(int code, String message) {
                                        showToast(message);
                                        Log.i("handleProcessReuslt", "qrcodeupload failed");
                                    }

                                    @Override
                                    public void onSuccess() {
                                        Log.i("handleProcessReuslt", "qrcodeupload success");
                                        // On success the next fragment receives the serial, the
                                        // shop id, the room name and the skill ids, with
                                        // ACTIVATEDEVICETYPE fixed at 2.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("DEVICESN", sn);
                                        bundle.putString("SHOPID", String.valueOf(shopId));
                                        bundle.putString("ROOMNAME", roomId);
                                        bundle.putString("SKILLID", skillIds);
                                        bundle.putInt("ACTIVATEDEVICETYPE", 2);
                                        BlueDeviceScanFragment blueDeviceScanFragment = new BlueDeviceScanFragment();
                                        blueDeviceScanFragment.setArguments(bundle);
                                        addFragment(blueDeviceScanFragment);
                                    }
                                });
                            }
                        });
                        alertDialog.setNegativeBtn(getString(R.string.sapi_permission_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ViewUtility.dismissDialog(getActivity(), alertDialog);
                            }
                        });
                        alertDialog.show();
                    }

                    @Override
                    public void onFailed(int errorCode, int extraCode) {
                        // Failing to get the login QR content only shows a toast; no upload is
                        // attempted.
                        showToast("获取二维码失败");
                    }
                });
            }
        } else mLoadingDialog.dismiss();
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    /**
     * Cancelling the loading dialog removes all of the presenter's queued tasks, so the work
     * behind it stops.
     */
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            presenter.removeAllTasks();
        }
    };

    @Override
    public void onDestroy() {
        // Clears the host's reference to this fragment before destruction; the null check makes a
        // second call do nothing.
        if (backHandleInterface != null) {
            backHandleInterface.onSelectedFragment(null);
            backHandleInterface = null;
        }
        super.onDestroy();
    }

    @Override
    public void setErrorMessage(int errorCode, String errorMessage) {
        // Hides the loading dialog before showing the error text as a toast.
        presenter.setProgressBarVisiblity(View.GONE);
        showToast(errorMessage);
    }

    //绑定成功，接下来就是初始化二维码登录的过程
    @Override
    public void setBindSuccess() {
        // After a room bind succeeds, the loading dialog is hidden and the scanner is started
        // again through qrJoinLogin, including its permission check.
        hasBindRoom = true;
        presenter.setProgressBarVisiblity(View.GONE);
        qrJoinLogin();
    }

    @Override
    public void setProgressBarVisiblity(int visibility) {
        // Only VISIBLE shows the dialog; GONE, INVISIBLE or any other value dismisses it.
        if (visibility == View.VISIBLE)
            mLoadingDialog.show();
        else mLoadingDialog.dismiss();

    }

    @Override
    public void setUploadQrcodeSuccess() {
        showToast("二维码上传成功");
        // Opens ResultFragment with the shop and the skill fields. ROOMID is read again from the
        // input field at this moment, not from the scan.
        ResultFragment resultFragment = new ResultFragment();
        Bundle resultBundle = new Bundle();
        resultBundle.putString("SHOPID", shopId + "");
        resultBundle.putString("SHOPNAME", shopName);
        resultBundle.putString("ROOMID", activationRoomEt.getText().toString().trim());
        resultBundle.putString("SKILLID", skillIds);
        resultBundle.putString("SKILLNAME", skillName);
        resultFragment.setArguments(resultBundle);
        addFragment(resultFragment);
    }

    @Override
    public void showLoginStatue() {

    }
}
