package com.baidu.commonlib.interfaces;

/**
 * An upgrade listener that decides whether to go on, given the task status the server answered.
 */
public interface IUpgradeListenerEx extends IUpgradeListener {
    boolean upgradeConfirm(int mode);
}
