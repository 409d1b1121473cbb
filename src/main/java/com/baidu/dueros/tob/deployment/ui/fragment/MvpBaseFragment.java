/*
 * Ties a presenter to the fragment's lifetime: onCreate creates it through createPresenter and
 * attaches this fragment as its view. onDestroy cancels its tasks and detaches it.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.os.Bundle;

import com.baidu.dueros.tob.deployment.presenter.BasePresenter;
import com.baidu.dueros.tob.deployment.view.BaseView;

public abstract class MvpBaseFragment<V extends BaseView, P extends BasePresenter> extends BaseFragment {

    private static final String TAG = "MVPBaseFragment";
    /**
     * Set in onCreate, so it is null before then.
     */
    protected P presenter;

    /**
     * Subclasses must implement the view type V themselves, since onCreate casts this to BaseView.
     */
    protected  abstract  P createPresenter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = createPresenter();
        presenter.attachView((BaseView) this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.removeAllTasks();
        presenter.detachView();
    }
}
