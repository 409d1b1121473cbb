/*
 * Base for the screen presenters: it holds a model built by the subclass's initModel during
 * construction and a weak reference to the view, which callbacks check with isViewAttached before
 * calling getView.
 */
package com.baidu.dueros.tob.deployment.presenter;

import android.content.Context;

import com.baidu.dueros.tob.deployment.model.IModel;
import com.baidu.dueros.tob.deployment.view.BaseView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class BasePresenter<T extends BaseView, V extends IModel> {
    public static final String TAG = "BasePresenter";
    protected Reference<T> viewRef;
    private Context mContext;
    protected V model;

    /**
     * 保存Context并初始化model
     * @param context mContext
     */
    public BasePresenter(Context context) {
        mContext = context;
        // This runs in the base constructor, before the subclass's field initializers and
        // constructor body, so initModel must not rely on subclass fields.
        model = initModel();
    }
    /**
     * 抽象方法，子类返回具体model
     * @return model
     */
    public abstract V initModel();
    /**
     * 公共方法，绑定View
     * @param view view
     */
    public void attachView(T view) {
        viewRef = new WeakReference<T>(view);
    }
    /**
     * 解绑View
     */
    public void detachView() {
        if (viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }

    /**
     * 检查View是否绑定
     * @return 返回结果
     */
    public boolean isViewAttached() {
        // The view can be collected while only the weak reference holds it, so both the reference
        // and its referent are checked.
        return viewRef != null && viewRef.get() != null;
    }

    /**
     * 返回View
     * @return View
     */
    public T getView() {
        // This assumes attachView has run and detachView has not; callers here check
        // isViewAttached first.
        return viewRef.get();
    }

    public abstract void start();

    public abstract void removeAllTasks();


}
