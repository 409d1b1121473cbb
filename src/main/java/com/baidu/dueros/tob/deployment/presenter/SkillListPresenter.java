/*
 * Manages the skill selection screen: it counts and saves the selected SkillInfoBean entries,
 * fetches skill lists from SkillListModel and uploads a batch authorization string. Each callback
 * is forwarded to SkillListView when it is attached. Selections are saved to SharedPreferences
 * through SharedPreferencesUtil, using the application context rather than the presenter's own.
 * isLoadingData is set only by getSkillList and read only by removeAllTasks.
 */
package com.baidu.dueros.tob.deployment.presenter;

import android.content.Context;

import com.baidu.dueros.tob.deployment.DeploymentApplication;
import com.baidu.dueros.tob.deployment.bean.SkillInfoBean;
import com.baidu.dueros.tob.deployment.bean.WrapBatchAuthUploadResultBean;
import com.baidu.dueros.tob.deployment.bean.WrapSkillInfoBean;
import com.baidu.dueros.tob.deployment.model.SkillListModel;
import com.baidu.dueros.tob.deployment.utils.SharedPreferencesUtil;
import com.baidu.dueros.tob.deployment.view.SkillListView;

import java.util.List;

/**
 * 技能列表业务逻辑实现
 *
 */

public class SkillListPresenter extends BasePresenter<SkillListView, SkillListModel> {
    public boolean isLoadingData;
    /**
     * Prefix for the indexed preference keys written by saveSkillList; the index is appended,
     * giving KEY_SKILL0, KEY_SKILL1 and so on.
     */
    public static String KEY_SKILL = "KEY_SKILL";
    public static String KEY_SKILL_SIZE = "KEY_SKILL_SIZE";

    public SkillListPresenter(Context context) {
        super(context);
    }

    public void updateSkillCnt(List<SkillInfoBean> datas) {
        // Counts entries whose isSelected is true; for example, three items with only the second
        // selected give 1. An empty list gives 0 and still updates the view.
        int cnt = 0;
        for (SkillInfoBean data : datas) {
            if (data.isSelected()) {
                cnt ++;
            }
        }
        if (isViewAttached()) {
            getView().setSkillCnt(cnt);
        }
    }

    /**
     * 保存勾选技能信息
     * @param datas datas
     */
    public void saveSkillList(List<SkillInfoBean> datas) {
        // Stored as KEY_SKILL_SIZE plus KEY_SKILL0 … KEY_SKILL{n-1}. Example: if positions 1 and 3
        // are selected, their ids go to KEY_SKILL0 and KEY_SKILL1 and the size is 2. Keys beyond
        // the new size from earlier saves are left in place, so readers must stop at
        // KEY_SKILL_SIZE.
        if (datas.size() <= 0) {
            SharedPreferencesUtil.putInt(DeploymentApplication.getContext(), KEY_SKILL_SIZE, 0);
        } else {
            // A non-empty list with nothing selected writes no skill keys and stores a size of 0,
            // the same as the empty-list branch.
            int index = 0;
            for (int i = 0; i < datas.size(); i++) {
                if (datas.get(i).isSelected()) {
                    SharedPreferencesUtil.putString(DeploymentApplication.getContext(), KEY_SKILL + index, datas.get(i).getSkillId());
                    index++;
                }
            }
            SharedPreferencesUtil.putInt(DeploymentApplication.getContext(), KEY_SKILL_SIZE, index);
        }
    }

    /**
     * 批量上传技能授权
     * @param skillListString skillListString
     */
    public void batchauthupload(String skillListString) {
        // The listener only passes on what the model returns. On failure the view gets errmsg
        // alone, and errno is dropped.
        model.uploadBatchauthupload(skillListString, 1, new SkillListModel.BatchUploadInterface() {
            @Override
            public void setBatchUploadResult(WrapBatchAuthUploadResultBean.Data data) {
                if (isViewAttached()) {
                    getView().setBatchUploadResult(data);
                }
            }

            @Override
            public void requestFailed(int errno, String errmsg) {
                if (isViewAttached()) {
                    getView().setBatchUpErrorInfo(errmsg);
                }
            }
        });
    }

    /**
     * 获取技能列表
     * @param page page
     * @param length length
     * @param shopId shopId
     */
    public void getSkillList(int page,
                             int length,
                             String shopId) {
        // There is no busy check, and neither callback clears the flag, so removeAllTasks still
        // asks the model to cancel after the list has arrived.
        isLoadingData = true;
        model.getSkillList(
                page,
                length,
                shopId,
                new SkillListModel.SkillListInterface() {
                    @Override
                    public void setSkillList(List<WrapSkillInfoBean.Data> datas) {
                        if (isViewAttached()) {
                            getView().setSkillList(datas);
                        }
                    }

                    @Override
                    public void requestFailed(int errno, String errmsg) {
                        // As with the batch upload, only errmsg reaches the view.
                        if (isViewAttached()) {
                            getView().setErrorInfo(errmsg);
                        }
                    }
                });
    }

    /**
     * 设置加载框的状态
     * @param visibility visibility
     */
    public void setProgressBarVisiblity(int visibility) {
        if (isViewAttached()) {
            getView().setProgressBarVisiblity(visibility);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void removeAllTasks() {
        // Cancels only if getSkillList has run since the last removeAllTasks, then clears the
        // flag.
        if (isLoadingData) {
            model.removeAllTasks();
            isLoadingData = false;
        }
    }

    @Override
    public SkillListModel initModel() {
        return new SkillListModel();
    }
}
