/*
 * Subclasses the DFU base service, returning a null activity class from p and false from q.
 */
package com.baidu.blemeshota;

import android.app.Activity;

import com.baidu.iotdfu.DfuBaseService;

public class OTADfuService extends DfuBaseService {

    @Override
    public Class<? extends Activity> p() {
        // 注意：请根据实际情况配置
        return null;
    }

    @Override
    public boolean q() {
        // 注意：请根据实际情况配置
        return false;
    }
}
