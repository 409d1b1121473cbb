/*
 * Fetches a shop's skills with a signed request and uploads a batch authorization. The upload
 * gathers its inputs from shared state rather than arguments: the cuids of every device currently
 * kept in DeviceinfoManager and the skill ids that SkillListPresenter saved in shared preferences
 * under KEY_SKILL_SIZE and KEY_SKILL plus an index, so those must be stored before
 * uploadBatchauthupload is called. Both requests carry the user's BDUSS cookie and TAG, and report
 * to their listener on the main thread.
 */
package com.baidu.dueros.tob.deployment.model;

import com.baidu.dueros.common.Config;
import com.baidu.dueros.libaccount.Account;
import com.baidu.dueros.tob.deployment.DeploymentApplication;
import com.baidu.dueros.tob.deployment.bean.WrapBatchAuthUploadResultBean;
import com.baidu.dueros.tob.deployment.bean.WrapSkillInfoBean;
import com.baidu.dueros.tob.deployment.constants.Constant;
import com.baidu.dueros.tob.deployment.http.OkHttp3Manager;
import com.baidu.dueros.tob.deployment.http.WSCallBack;
import com.baidu.dueros.tob.deployment.presenter.SkillListPresenter;
import com.baidu.dueros.tob.deployment.service.DeviceInfo;
import com.baidu.dueros.tob.deployment.service.DeviceinfoManager;
import com.baidu.dueros.tob.deployment.utils.Md5Utils;
import com.baidu.dueros.tob.deployment.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * A shop's skills, and the batch authorization of the devices kept in DeviceinfoManager with the skills
 * saved by SkillListPresenter.
 */
public class SkillListModel implements IModel {

    public static final String TAG = "SkillListModel";
    /** The key the deployment platform issued to sign requests, from the settings place. */
    public static final String DEPLOY_APP_SECRET = Config.DEPLOY_APP_SECRET;

    /** The skills of the shop shopId, signed with shopId and the time in seconds. */
    public void getSkillList(int page, int length, String shopId, final SkillListInterface listener) {
        // Seconds since the epoch as text; for example 12,345 ms becomes "12", and this same
        // string is both sent and signed.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The signed map holds exactly the two values sent besides the sign, shopId and timestamp.
        Map<String, String> param = new HashMap<>();
        param.put("shopId", shopId);
        param.put("timestamp", timestamp);
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("shopId", shopId).addParam("timestamp", timestamp)
                .addParam("sign", Md5Utils.getSign(param, DEPLOY_APP_SECRET))
                .get(Constant.GETSKILLINFO, new WSCallBack<WrapSkillInfoBean>() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        listener.requestFailed(-1, "网络异常");
                    }

                    @Override
                    public void onSuccess(WrapSkillInfoBean bean) {
                        // Three outcomes: a non-empty list is delivered; errno 0 with null or
                        // empty data becomes requestFailed with code 0 and a fixed message; any
                        // other errno passes on the server's error.
                        if (bean.getErrno() == 0 && bean.getData() != null && bean.getData().size() > 0) {
                            listener.setSkillList(bean.getData());
                        } else if (bean.getErrno() == 0) {
                            listener.requestFailed(0, "没有可授权的技能");
                        } else {
                            listener.requestFailed(bean.getErrno(), bean.getErrmsg());
                        }
                    }
                }, TAG);
    }

    /** Uploads the batch: the shop, its devices kept in DeviceinfoManager and the saved skills. */
    public void uploadBatchauthupload(String shopId, int type, final BatchUploadInterface listener) {
        List<String> cuids = new ArrayList<>();
        // The cuids are copied while holding the list's own monitor, so the loop sees the list in
        // one state against other code synchronizing on it.
        synchronized (DeviceinfoManager.getIns().getDeviceInfoList()) {
            for (DeviceInfo device : DeviceinfoManager.getIns().getDeviceInfoList()) {
                cuids.add(device.getCuid());
            }
        }
        List<String> botIds = new ArrayList<>();
        // Skills were saved as a count plus one string per index; with size 3 the keys read are
        // KEY_SKILL+0, KEY_SKILL+1 and KEY_SKILL+2.
        int size = SharedPreferencesUtil.getInt(DeploymentApplication.getContext(), SkillListPresenter.KEY_SKILL_SIZE);
        for (int i = 0; i < size; i++) {
            botIds.add(SharedPreferencesUtil.getString(DeploymentApplication.getContext(), SkillListPresenter.KEY_SKILL + i));
        }
        // Lists are sent comma-joined, e.g. cuids ["c1","c2"] as "c1,c2"; an empty list sends an
        // empty string.
        OkHttp3Manager.getInstance().addHeads("Cookie", "BDUSS=" + Account.getInstance().getUserBduss())
                .addParam("shopId", shopId).addParam("type", String.valueOf(type))
                .addParam("cuids", String.join(",", cuids)).addParam("botIds", String.join(",", botIds))
                .post(Constant.BATCHAUTHUPLOAD, new WSCallBack<WrapBatchAuthUploadResultBean>() {
                    @Override
                    public void onFailure(Call call, Exception e) {
                        listener.requestFailed(-1, "网络异常");
                    }

                    @Override
                    public void onSuccess(WrapBatchAuthUploadResultBean bean) {
                        // With errno 0 the data part, possibly null, goes to the listener as is.
                        if (bean.getErrno() == 0) {
                            listener.setBatchUploadResult(bean.getData());
                        } else {
                            listener.requestFailed(bean.getErrno(), bean.getErrmsg());
                        }
                    }
                }, TAG);
    }

    @Override
    public void removeAllTasks() {
        // Cancels both the skill request and the upload, as they share TAG.
        OkHttp3Manager.getInstance().cancelTag(TAG);
    }

    public interface SkillListInterface {
        void setSkillList(List<WrapSkillInfoBean.Data> data);

        void requestFailed(int errno, String errmsg);
    }

    public interface BatchUploadInterface {
        void setBatchUploadResult(WrapBatchAuthUploadResultBean.Data data);

        void requestFailed(int errno, String errmsg);
    }
}
