/*
 * Shows a horizontally scrolling row of tab views for BottomBarTab objects, and swaps in a Spinner
 * drop-down when collapsing is allowed, the width is not exact and the row's natural width is
 * wider than the space offered. addTab builds one TabView per tab. A click on a row tab calls the
 * tab's select() and recolours the labels. A spinner selection goes through onItemClick to the
 * same select(). setTabSelected marks the chosen child, posts a runnable that scrolls it to the
 * centre, and keeps the spinner's selection in step. onMeasure sets the per-tab width cap that
 * TabView.onMeasure applies and decides whether the row or the spinner is attached. The spinner's
 * adapter reads its items straight from the row's children, so both views show the same list.
 */
package com.ralsalia.calendar.bottombar;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsalia.calendar.R;
import com.ralsalia.calendar.bottombar.BottomBar.BottomBarTab;

/**
 * Implements OnItemClickListener so that the spinner's selection listener can reuse onItemClick.
 */
public class BottomBarTabContainer extends HorizontalScrollView implements AdapterView.OnItemClickListener {

    /**
     * Created on first need and shared by every row TabView; spinner views never get it.
     */
    private TabClickListener tabClickListener;

    private static final TimeInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    private LinearLayout tabLayout;
    private Spinner spinner;
    /**
     * Last position passed to setTabSelected. switchToSpinner gives it to the spinner, and
     * onMeasure uses it to re-centre after a resize.
     */
    private int selectedTab;
    /**
     * Read once in the constructor from the current orientation; it picks the colour for
     * unselected labels.
     */
    private boolean landscape;
    private boolean allowCollapse;
    /**
     * onMeasure gives the scroll view exactly this height, and spinner tab views are created at
     * this height.
     */
    private int contentHeight;
    /**
     * The pending centring scroll, at most one at a time. It clears itself when it runs, is posted
     * again on attach, is removed on detach and is dropped when the spinner takes over.
     */
    Runnable scrollRunnable;
    /**
     * Width cap for a single TabView; -1, or any value at or below zero, means no cap.
     */
    int maxTabWidth;
    /**
     * Upper bound folded into maxTabWidth by Math.min; while it is 0 the cap also becomes 0, which
     * TabView treats as no cap.
     */
    int stackedTabMaxWidth;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int mode = MeasureSpec.getMode(widthMeasureSpec);
        final boolean locked = mode == MeasureSpec.EXACTLY;
        // Only an exact width stretches the content to fill the viewport; otherwise the row keeps
        // its natural width and can scroll.
        setFillViewport(locked);

        final int tabCount = tabLayout.getChildCount();

        // Example: AT_MOST 1000 px with 3 tabs gives 400 px, and 2 tabs in 720 px give 360 px.
        // Either result is then lowered to stackedTabMaxWidth if that is smaller.
        if (tabCount > 1 && (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST)) {
            if (tabCount > 2) {
                maxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
            } else {
                maxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
            }

            Log.d("TabContainerView", "mMaxTabWidth is :" + maxTabWidth + ", mStackedTabMaxWidth is " + stackedTabMaxWidth);
            maxTabWidth = Math.min(maxTabWidth, stackedTabMaxWidth);
        } else {
            // A single tab, or an UNSPECIFIED width, gets no cap.
            maxTabWidth = -1;
        }

        // The bar is always measured at exactly contentHeight, whatever height the parent offers.
        final int heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
        // Switching to the spinner is considered only for a width that is not exact, and only when
        // collapsing is allowed.
        final boolean remeasure = !locked && allowCollapse;

        if (remeasure) {
            // Measure the tab container if we are going to use it. Otherwise we will use the spinner.
            tabLayout.measure(0, heightSpec);

            if (tabLayout.getMeasuredWidth() > MeasureSpec.getSize(widthMeasureSpec)) {
                // Don't fit. Switch to spinner navigation.
                switchToSpinner();
            } else {
                switchToTabLayout();
            }
        } else {
            // With an exact width or collapsing off, the row is always used; if the spinner was
            // showing, the row replaces it.
            switchToTabLayout();
        }
        Log.d("TabContainerView", "mTabLayout.getMeasuredWidth() is " + tabLayout.getMeasuredWidth());

        // The width is read before and after super.onMeasure to detect a resize.
        final int oldMeasuredWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightSpec);
        final int newMeasuredWidth = getMeasuredWidth();

        if (locked && oldMeasuredWidth != newMeasuredWidth) {
            // Recenter the tab display if we're at a new (scrollable) size.
            setTabSelected(selectedTab);
        }
    }

    /**
     * True only while the spinner is this view's child; the Spinner object itself is kept across
     * switches.
     */
    private boolean isSpinnerAttached() {
        return spinner != null && spinner.getParent() == this;
    }

    public void setAllowCollapse(boolean allowCollapse) {
        this.allowCollapse = allowCollapse;
    }

    /**
     * Does nothing if the spinner is already showing. The spinner and its adapter are built once
     * and reused. Any pending scroll is cancelled because the row it targets is detached, and the
     * spinner then shows selectedTab.
     */
    private void switchToSpinner() {
        if (isSpinnerAttached()) {
            return;
        }

        if (spinner == null) {
            spinner = createSpinner();
        }
        removeView(tabLayout);
        addView(spinner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (spinner.getAdapter() == null) {
            spinner.setAdapter(new TabAdapter());
        }
        if (scrollRunnable != null) {
            removeCallbacks(scrollRunnable);
            scrollRunnable = null;
        }
        spinner.setSelection(selectedTab);
    }

    /**
     * When the spinner is showing, puts the row back and passes the spinner's current selection to
     * setTabSelected. When the row is already attached it does nothing. It returns false in every
     * case.
     */
    private boolean switchToTabLayout() {
        if (isSpinnerAttached()) {
            removeView(spinner);
            addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            setTabSelected(spinner.getSelectedItemPosition());
        }
        return false;
    }

    /**
     * Only the child at position is marked selected and scrolled to, and the spinner shows it. An
     * out-of-range position selects none and does not scroll.
     */
    public void setTabSelected(int position) {
        selectedTab = position;
        final int tabCount = tabLayout.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            final View child = tabLayout.getChildAt(i);
            final boolean isSelected = i == position;
            child.setSelected(isSelected);
            if (isSelected) {
                scrollToTab(position);
            }
        }
        if (spinner != null && position >= 0 && position < tabCount
                && position != spinner.getSelectedItemPosition()) {
            spinner.setSelection(position);
        }
    }

    /**
     * Stores the height and requests a layout so that onMeasure applies it.
     */
    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
        requestLayout();
    }

    private Spinner createSpinner() {
        final Spinner spinner = new Spinner(getContext());
        spinner.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // A spinner takes no item click listener: its selection selects the tab.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // parent is the spinner, and its adapter item at position is the BottomBarTab.
                onItemClick(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Cancels any pending scroll and posts a new one, so the offset is computed after layout, when
     * the tab's left edge and the widths are known. The tab view is looked up now, when the call
     * is made.
     */
    public void scrollToTab(int position) {
        final View tabView = tabLayout.getChildAt(position);
        if (scrollRunnable != null) {
            removeCallbacks(scrollRunnable);
        }
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                // Centres the tab. Example: tab left 600, tab width 200, container width 400 gives
                // 600 - (400 - 200) / 2 = 500.
                final int scrollPosition = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPosition, 0);
                // Clearing the field marks that no scroll is pending, so onAttachedToWindow will
                // not post it again.
                scrollRunnable = null;
            }
        };
        post(scrollRunnable);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A scroll that was removed at detach is still stored, so it is posted again here.
        if (scrollRunnable != null) {
            post(scrollRunnable);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrollRunnable != null) {
            removeCallbacks(scrollRunnable);
        }
    }

    /**
     * Spinner views fill the drop-down row at contentHeight, with no background and no click
     * listener, because the spinner handles selection. Row views are focusable and share one click
     * listener.
     */
    private TabView createTabView(BottomBarTab tab, boolean forAdapter) {
        final TabView tabView = new TabView(getContext(), tab, forAdapter);
        tabView.setGravity(Gravity.CENTER);
        if (forAdapter) {
            tabView.setBackgroundDrawable(null);
            tabView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));
        } else {
            tabView.setFocusable(true);
            if (tabClickListener == null) {
                tabClickListener = new TabClickListener();
            }
            tabView.setOnClickListener(tabClickListener);
        }
        return tabView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((BottomBarTab) parent.getItemAtPosition(position)).select();
    }

    /**
     * Calls select() on the clicked tab, then recolours every row child. The clicked child is
     * marked selected and gets the selected colour; the others only get the unselected colour.
     */
    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            TabView tabview = (TabView) v;
            tabview.getTab().select();
            final int tabCount = tabLayout.getChildCount();
            for (int i = 0; i < tabCount; i++) {
                final View child = tabLayout.getChildAt(i);
                if (child == v) {
                    child.setSelected(true);
                    ((TabView) child).setLabelColor(getResources().getColor(R.color.bottom_bar_sel_color));
                } else {
                    setTextUnSelectedColor(((TabView) child));
                }
            }
        }
    }

    /**
     * The unselected colour depends on the orientation captured in the constructor.
     */
    private void setTextUnSelectedColor(TabView view) {
        if (landscape) {
            view.setLabelColor(getResources().getColor(R.color.land_bottom_bar_unselect_color));
        } else {
            view.setLabelColor(getResources().getColor(R.color.bottom_bar_unselect_color));
        }
    }

    /**
     * Starts with the tab row as the only child; the spinner is created only when onMeasure
     * switches to it.
     */
    protected BottomBarTabContainer(Context context) {
        super(context);
        landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        tabLayout = new LinearLayout(context);
        addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds the tab at the end of the row, where it shares the width with the others; the spinner
     * lists it too.
     */
    public void addTab(BottomBarTab tab) {
        tab.container = this;
        // The tab's position is its index in the row when it is added.
        tab.position = tabLayout.getChildCount();
        tabLayout.addView(createTabView(tab, false), new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (spinner != null) {
            ((TabAdapter) spinner.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Spinner items are the row's children, so the count and items always match the row; item ids
     * are the indices.
     */
    private class TabAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return tabLayout.getChildCount();
        }

        @Override
        public Object getItem(int index) {
            return ((TabView) tabLayout.getChildAt(index)).getTab();
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        /**
         * A recycled view is rebound to the tab at index rather than rebuilt.
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            if (convertView == null) {
                return createTabView((BottomBarTab) getItem(index), true);
            } else {
                ((TabView) convertView).bind((BottomBarTab) getItem(index));
            }
            return convertView;
        }
    }

    /**
     * Shows one tab: an optional icon followed by a label, or the tab's custom view in their
     * place. On long press it can show the content description in a toast.
     */
    private class TabView extends LinearLayout implements OnLongClickListener {
        private BottomBarTab tab;
        private TextView label;
        private ImageView icon;
        private View customView;

        public TabView(Context context, BottomBarTab tab, boolean forAdapter) {

            // The tab style attribute supplies the default appearance.
            super(context, null, R.attr.bottomBarTabStyle);
            this.tab = tab;

            if (forAdapter) {
                setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            }
            updateViews();

        }

        public void bind(BottomBarTab tab) {
            this.tab = tab;
            updateViews();
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            Log.d("TabContainerView", "TabView : onMeasure()----> getMeasuredWidth() is " + getMeasuredWidth());
            if (maxTabWidth > 0 && getMeasuredWidth() > maxTabWidth) {
                // Re-measure at the capped width
                super.onMeasure(MeasureSpec.makeMeasureSpec(maxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }

        /**
         * A custom view takes the place of the icon and label and is moved here from any other
         * parent. Otherwise the icon and label views are created on first need and hidden when the
         * tab has none, so later bind calls reuse them.
         */
        public void updateViews() {
            final BottomBarTab tab = this.tab;
            final View custom = tab.getCustomView();
            if (custom != null) {
                final ViewParent customParent = custom.getParent();
                if (customParent != this) {
                    if (customParent != null)
                        ((ViewGroup) customParent).removeView(custom);
                    addView(custom);
                }
                customView = custom;
                if (label != null)
                    label.setVisibility(GONE);
                if (icon != null) {
                    icon.setVisibility(GONE);
                    icon.setImageDrawable(null);
                }
            } else {
                if (customView != null) {
                    removeView(customView);
                    customView = null;
                }
                final Drawable icon = tab.getIcon();
                final CharSequence text = tab.getLabel();
                if (icon != null) {
                    if (this.icon == null) {
                        final ImageView iconView = new ImageView(getContext());
                        final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER_VERTICAL;
                        iconView.setLayoutParams(lp);
                        // Index 0 keeps the icon in front of the label.
                        addView(iconView, 0);
                        this.icon = iconView;
                    }
                    this.icon.setImageDrawable(icon);
                    this.icon.setVisibility(VISIBLE);
                } else if (this.icon != null) {
                    this.icon.setVisibility(GONE);
                    this.icon.setImageDrawable(null);
                }

                final boolean hasText = !TextUtils.isEmpty(text);
                if (hasText) {
                    if (label == null) {
                        final TextView textView = new TextView(getContext(), null, R.attr.bottomBarTabTextStyle);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        final LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                LayoutParams.WRAP_CONTENT);
                        lp.gravity = Gravity.CENTER_VERTICAL;
                        textView.setLayoutParams(lp);
                        addView(textView);

                        label = textView;
                    }
                    label.setText(text);
                    label.setVisibility(VISIBLE);
                } else if (label != null) {
                    label.setVisibility(GONE);
                    label.setText(null);
                }

                if (this.icon != null) {
                    this.icon.setContentDescription(tab.getContentDescription());
                }

                // The long-press hint applies only to tabs with no visible text but a content
                // description.
                if (!hasText && !TextUtils.isEmpty(tab.getContentDescription())) {
                    setOnLongClickListener(this);
                } else {
                    setOnLongClickListener(null);
                    // Passing a null listener leaves the view long-clickable, so that flag is
                    // cleared explicitly.
                    setLongClickable(false);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final int[] screenPos = new int[2];
            getLocationOnScreen(screenPos);

            final Context context = getContext();
            final int width = getWidth();
            final int height = getHeight();
            final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

            Toast cheatSheet = Toast.makeText(context, tab.getContentDescription(), Toast.LENGTH_SHORT);
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    screenPos[0] + width / 2 - screenWidth / 2, height);
            cheatSheet.show();
            return true;
        }

        public BottomBarTab getTab() {
            return tab;
        }

        /** A tab without a label (icon only or custom view) has no colour to change. */
        public void setLabelColor(int color) {
            if (label != null) {
                label.setTextColor(color);
            }
        }
    }

}
