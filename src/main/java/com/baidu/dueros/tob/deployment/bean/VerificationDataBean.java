package com.baidu.dueros.tob.deployment.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Public fields with no accessors. The int counters read 0 when absent, and bizAccountDtoList
 * stays null rather than empty.
 */
public class VerificationDataBean implements Serializable {


    /**
     * shopId: 聚超数字组织架构ID
     * shopName: 将上线的门店名称
     * isOauth: 授权状态
     * size: 门店下账户个数
     * availableCount: 可用账户个数
     * activeCount: 激活个数
     * skillID: 关联SkillId
     * count: 总个数
     * page: 当前页
     */
    public String shopName;
    public String skillID;
    public int page;
    public int count;
    public int shopId;
    public int isOauth;
    public int size;
    public int availableCount;
    public int activeCount;

    public List<BizAccountDtoBean> bizAccountDtoList;
}
