/*
 * Switches a FrameLayout between loading, content, network-error and empty-data views, so exactly
 * one is visible for the LOADING, SUCCESS, NETWORK_ERROR and EMPTY_DATA states, and none for
 * DEFAULT. Subclasses supply the content view, and may replace the three inflated state views by
 * overriding their getters. Each child is created and added once; later updates only change
 * visibility.
 */
package com.jaltato.huodicar.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltato.huodicar.R;

public abstract class UILoader extends FrameLayout {

    private View loadingView;
    private View contentView;
    private View errorView;
    private View emptyView;

    public UILoader(@NonNull Context context) {
        this(context, null);
    }

    public UILoader(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * updateStateViews runs inside this constructor, so a subclass's createContentView is called
     * before that subclass's own fields are initialized and must not rely on them.
     */
    public UILoader(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //判断存不存在
        //维护四个
        updateStateViews();
    }

    public enum UIStatus {
        SUCCESS, NETWORK_ERROR, LOADING, EMPTY_DATA, DEFAULT
    }

    /**
     * Starts as DEFAULT, which matches none of the four checks, so all children begin GONE.
     */
    private UIStatus status = UIStatus.DEFAULT;

    //加载ui的时候判断添加到FrameLayout中
    private void updateStateViews() {
        //如果视图没有就进行添加
        if (loadingView == null) {
            // The loading view is added first, then content, error and empty, so the last added
            // sits on top when more than one is visible.
            loadingView = getLoadingView();
            addView(loadingView);
        }
        loadingView.setVisibility((status == UIStatus.LOADING) ? VISIBLE : GONE);
        if (contentView == null) {
            //这里需要的是子类的方法
            contentView = createContentView(this);
            addView(contentView);
        }
        contentView.setVisibility((status == UIStatus.SUCCESS) ? VISIBLE : GONE);
        if (errorView == null) {
            errorView = getErrorView();
            addView(errorView);
        }
        errorView.setVisibility((status == UIStatus.NETWORK_ERROR) ? VISIBLE : GONE);
        if (emptyView == null) {
            emptyView = getEmptyDataView();
            addView(emptyView);
        }
        emptyView.setVisibility((status == UIStatus.EMPTY_DATA) ? VISIBLE : GONE);


    }

    protected View getEmptyDataView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.empty_data_view_layout, this, false);
    }

    protected View getErrorView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.network_error_view_layout, this, false);
    }

    protected View getLoadingView() {
        return LayoutInflater.from(getContext()).inflate(R.layout.loading_view_layout, this, false);
    }

    protected abstract View createContentView(ViewGroup container);

    //设置状态
    public void setStatus(UIStatus status, Activity activity){
        // The field changes at once on the calling thread, while the visibility update is posted
        // to the UI thread through the given activity, which must not be null.
        this.status = status;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateStateViews();
            }
        });
    }
}
