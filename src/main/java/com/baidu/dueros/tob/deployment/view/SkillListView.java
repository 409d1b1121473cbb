/*
 * Callbacks for skills and their count, batch upload result data, and separate error texts for
 * loading and for batch upload.
 */
package com.baidu.dueros.tob.deployment.view;

import com.baidu.dueros.tob.deployment.bean.WrapBatchAuthUploadResultBean;
import com.baidu.dueros.tob.deployment.bean.WrapSkillInfoBean;

import java.util.List;

public interface SkillListView extends BaseView {
    void setSkillList(List<WrapSkillInfoBean.Data> skillList);

    void setErrorInfo(String errorInfo);

    void setSkillCnt(int skillCnt);

    void setBatchUploadResult(WrapBatchAuthUploadResultBean.Data data);

    void setBatchUpErrorInfo(String errorInfo);
}
