package com.baidu.dueros.tob.deployment.view;

/**
 * What every presenter may ask of its screen.
 */
public interface BaseView {
    void showLoginStatue();

    /** View.VISIBLE shows the loading dialog; anything else hides it. */
    void setProgressBarVisiblity(int visibility);
}
