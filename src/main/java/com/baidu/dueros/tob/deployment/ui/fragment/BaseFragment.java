/*
 * Supplies the shared lifecycle for the deployment screens. onAttach keeps the host as a
 * BaseActivity. onCreateView inflates the subclass's layout, then calls initView with that root
 * and initData with the arguments, in that order, so initData can use views bound in initView. It
 * then shows a short toast if NetWorkUtil reports no connection. Navigation helpers delegate to
 * the host activity, and toasts go through ToastUtil using the stored context.
 */
package com.baidu.dueros.tob.deployment.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.dueros.tob.deployment.R;
import com.baidu.dueros.tob.deployment.ui.BaseActivity;
import com.baidu.dueros.tob.deployment.utils.NetWorkUtil;
import com.baidu.dueros.tob.deployment.utils.ToastUtil;

/**
 * 基础Fragment
 */
public abstract class BaseFragment extends Fragment {
    private BaseActivity mActivity;
    private View mContentView;
    /**
     * Assigned in onAttach and again from getContext() in onCreateView; the toast helpers read it,
     * so they need one of those to have run.
     */
    protected Context context;

    protected BaseActivity getBaseActivity() {
        return mActivity;
    }

    /**
     * Needs the fragment to be attached, since mActivity stays null until onAttach.
     */
    protected void removeCurrentFragment() {
        getBaseActivity().removeFragment();
    }

    /**
     * add fragment
     *
     * @param targetFragment
     */
    protected void addFragment(BaseFragment targetFragment) {
        // A null target is ignored instead of being passed to the host.
        if (targetFragment != null) {
            getBaseActivity().addFragment(targetFragment);
        }
    }

    protected abstract int getLayoutId();

    /**
     * Called with the freshly inflated root before initData, so subclasses bind their views here.
     */
    protected abstract void initView(View mContentView);

    /**
     * Receives getArguments(), which is null when the fragment was created without arguments.
     */
    protected abstract void initData(Bundle bundle);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires every host to be a BaseActivity; any other host makes attaching throw
        // ClassCastException.
        mActivity = (BaseActivity) context;
        // Set here, before onCreate, so the presenter created there gets it.
        this.context = context;
    }

    /**
     * 返回true， 表示事件被消费,否则返回false
     */
    public boolean onBackPressed() {
        // Subclasses override this and return true to keep the back press from the host.
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        mContentView = inflater.inflate(getLayoutId(), container, false);
        initView(mContentView);
        initData(getArguments());
        // The connectivity check runs after setup and only shows a toast; the view is still
        // returned.
        if (!NetWorkUtil.isNetworkConnected(context)) {
            showToast(getString(R.string.network_fail));
        }
        return mContentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 显示一般Toast
     */
    public void showToast(String text) {
        ToastUtil.getInstance().show(context, text, Toast.LENGTH_SHORT);
    }

    /**
     *  显示长时间Toast
     */
    public void showToastLong(String text) {
        ToastUtil.getInstance().show(context, text, Toast.LENGTH_LONG);
    }
}
