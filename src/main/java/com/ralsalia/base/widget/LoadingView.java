package com.ralsalia.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame showing its subclass's loading or error layout, or neither once the content is shown.
 * A click on the error layout asks the retry listener to load again.
 */
public abstract class LoadingView extends FrameLayout {

    private final View loadingView;
    private final View errorView;
    private View shown;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadingView = inflate(getLoadingViewLayout());
        errorView = inflate(getLoadErrorViewLayout());
    }

    /** The layout shown while loading. */
    protected abstract int getLoadingViewLayout();

    /** The layout shown after a failed load. */
    protected abstract int getLoadErrorViewLayout();

    /** The layout for an empty result, or 0 for none; no load of this app ends empty. */
    protected abstract int getLoadEmptyViewLayout();

    private View inflate(int layout) {
        View view = LayoutInflater.from(getContext()).inflate(layout, this, false);
        view.setVisibility(GONE);
        addView(view);
        return view;
    }

    public void setOnRetryClickListener(OnClickListener listener) {
        errorView.setOnClickListener(listener);
    }

    public void showLoading() {
        show(loadingView);
    }

    public void showError() {
        show(errorView);
    }

    public void showContent() {
        show(null);
    }

    private void show(View view) {
        if (shown == view) {
            return;
        }
        if (shown != null) {
            shown.setVisibility(GONE);
            if (shown == loadingView) {
                onLoadingViewHidden(shown);
            }
        }
        shown = view;
        if (view != null) {
            view.setVisibility(VISIBLE);
            if (view == loadingView) {
                onLoadingViewShown(view);
            }
        }
    }

    protected void onLoadingViewShown(View view) {
    }

    protected void onLoadingViewHidden(View view) {
    }
}
