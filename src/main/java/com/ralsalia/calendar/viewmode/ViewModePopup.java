/*
 * Shows a drop-down popup of four text tabs and reports a pick to a listener as an index: 0 year,
 * 1 month, 2 week, 3 agenda. initialize must run first, because it inflates the layout, wires the
 * clicks and builds the PopupWindow; show and hide do nothing before it. A click maps the view id
 * to an index, recolours the tabs, notifies the listener only when the index changed, and always
 * closes the popup. selectedTab starts at -1, so no tab is highlighted until a click or selectTab
 * sets one.
 */
package com.ralsalia.calendar.viewmode;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsalia.calendar.R;

public class ViewModePopup implements View.OnClickListener {

    private PopupWindow popup;
    private TextView yearTab;
    private TextView monthTab;
    private TextView weekTab;
    private TextView agendaTab;
    private LinearLayout tabGroup;
    private Activity activity;
    private OnTabSelectListener listener;
    /**
     * -1 means no tab is highlighted; any value outside 0 to 3 highlights none.
     */
    private int selectedTab = -1;

    public void initialize(Activity activity) {
        this.activity = activity;
        LayoutInflater inflater = activity.getLayoutInflater();
        View mainTabView = inflater.inflate(R.layout.main_tabs_layout, null);

        tabGroup = (LinearLayout) mainTabView.findViewById(R.id.main_tab_group);
        yearTab = (TextView) mainTabView.findViewById(R.id.tab_year);
        monthTab = (TextView) mainTabView.findViewById(R.id.tab_month);
        weekTab = (TextView) mainTabView.findViewById(R.id.tab_week);
        agendaTab = (TextView) mainTabView.findViewById(R.id.tab_agenda);

        yearTab.setOnClickListener(this);
        monthTab.setOnClickListener(this);
        weekTab.setOnClickListener(this);
        agendaTab.setOnClickListener(this);

        // Paints all tabs unselected, then highlights the stored index, if it is in range.
        selectTab(selectedTab);
        // The final true makes the popup focusable.
        popup = new PopupWindow(mainTabView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // Touches outside the popup close it.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);

        // Fully transparent background, so only the inflated layout is visible.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        popup.setBackgroundDrawable(dw);
    }

    /**
     * Shows below the anchor. A call while it is already showing, or before initialize, does
     * nothing.
     */
    public void show(View anchor) {
        if (popup != null && !popup.isShowing()) {
            popup.showAsDropDown(anchor);
        }
    }

    public void hide() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public boolean isShowing() {
        return popup != null ? popup.isShowing() : false;
    }

    @Override
    public void onClick(View view) {
        int clickedTab = indexForViewId(view.getId());
        if (clickedTab != selectedTab) {
            selectTab(clickedTab);
            listener.onTabSelected(clickedTab);
            selectedTab = clickedTab;
        }
        hide();
    }

    public int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Resets all four colours, then highlights index 0 to 3. It stores the index even when it is
     * out of range and does not call the listener.
     */
    public void selectTab(int index) {
        resetTabColors();
        switch (index) {
            case 0:
                yearTab.setTextColor(activity.getResources().getColor(R.color.bottom_bar_sel_color));
                break;
            case 1:
                monthTab.setTextColor(activity.getResources().getColor(R.color.bottom_bar_sel_color));
                break;
            case 2:
                weekTab.setTextColor(activity.getResources().getColor(R.color.bottom_bar_sel_color));
                break;
            case 3:
                agendaTab.setTextColor(activity.getResources().getColor(R.color.bottom_bar_sel_color));
                break;
            default:
                break;
        }
        selectedTab = index;
    }

    private void resetTabColors() {
        yearTab.setTextColor(activity.getResources().getColor(R.color.bottom_bar_unselect_color));
        monthTab.setTextColor(activity.getResources().getColor(R.color.bottom_bar_unselect_color));
        weekTab.setTextColor(activity.getResources().getColor(R.color.bottom_bar_unselect_color));
        agendaTab.setTextColor(activity.getResources().getColor(R.color.bottom_bar_unselect_color));
    }

    /**
     * Unknown ids return selectedTab, so the caller sees no change.
     */
    private int indexForViewId(int viewId) {
        int index = selectedTab;
        switch (viewId) {
            case R.id.tab_year:
                index = 0;
                break;
            case R.id.tab_month:
                index = 1;
                break;
            case R.id.tab_week:
                index = 2;
                break;
            case R.id.tab_agenda:
                index = 3;
                break;
            default:
                break;
        }
        return index;
    }

    public interface OnTabSelectListener {
        /**
         * tabId is the index 0 to 3 produced by indexForViewId.
         */
        public void onTabSelected(int tabId);
    }

    public void setListener(OnTabSelectListener listener) {
        this.listener = listener;
    }
}
