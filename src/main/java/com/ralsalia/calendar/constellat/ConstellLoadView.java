/*
 * Loading view that gives LoadingView its own loading and failure layouts and bounces the
 * loading_img image while the loading layout is visible. initAnimators, run from both
 * constructors, builds a two-step animator set. onLoadingViewShown records the view's Y as a base
 * and starts the set, and onLoadingViewHidden cancels it. The set restarts itself from its end
 * callback until it is cancelled, so the bounce loops without a repeat count.
 */
package com.ralsalia.calendar.constellat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.ralsalia.base.util.ResourceUtils;
import com.ralsalia.base.widget.LoadingView;
import com.ralsalia.calendar.R;

public class ConstellLoadView extends LoadingView {
    private ImageView loadingImage;
    private AnimatorSet animatorSet;
    /**
     * AnimatorSet calls onAnimationCancel before onAnimationEnd when cancelled, so the end
     * callback sees true and stops the loop. Each start clears it again.
     */
    private boolean cancelled = false;
    /**
     * Offsets from the animators are added to this Y, so the bounce follows wherever the loading
     * view sits.
     */
    private float baseY = 0f;

    public ConstellLoadView(Context context) {
        super(context);
        initAnimators();
    }

    public ConstellLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimators();
    }

    @Override
    protected int getLoadingViewLayout() {
        return R.layout.constell_load_layout;
    }

    @Override
    protected int getLoadErrorViewLayout() {
        return R.layout.constell_load_fail_layout;
    }

    @Override
    protected int getLoadEmptyViewLayout() {
        // Returns 0 in place of a layout resource for the empty state.
        return 0;
    }

    @Override
    protected void onLoadingViewShown(View view) {
        super.onLoadingViewShown(view);
        // Captured before starting, so the first frame is already relative to the current
        // position.
        baseY = view.getY();
        animatorSet.start();
    }

    @Override
    protected void onLoadingViewHidden(View view) {
        super.onLoadingViewHidden(view);
        animatorSet.cancel();
    }

    private void initAnimators() {
        loadingImage = (ImageView) findViewById(R.id.loading_img);
        // With distance 70dp, the image moves from base+60dp to base+80dp while accelerating, then
        // back while decelerating, taking 800ms per cycle.
        final float distance = ResourceUtils.dpToPx(getContext(), 70.0F);
        final float start = distance - ResourceUtils.dpToPx(getContext(), 10.0F);
        final float end = distance + ResourceUtils.dpToPx(getContext(), 10.0F);
        ValueAnimator va = ValueAnimator.ofFloat(start, end).setDuration(400);
        va.setInterpolator(new AccelerateInterpolator());
        ValueAnimator vb = ValueAnimator.ofFloat(end, start).setDuration(400);
        vb.setInterpolator(new DecelerateInterpolator());
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(va, vb);

        ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                loadingImage.setY(value + baseY);
            }
        };
        // Both halves share one listener, so the image tracks whichever half is running.
        va.addUpdateListener(updateListener);
        vb.addUpdateListener(updateListener);
        this.animatorSet = set;
        this.animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                cancelled = false;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Keep bouncing until the animation is cancelled.
                if (!cancelled) {
                    // Restarting here makes the loop: it ends only after a cancel has set the
                    // flag.
                    animator.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }
}
