package com.ralsalia.calendar.bottombar;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * The bottom bar's tabs, shown by BottomBarTabContainer.
 */
public class BottomBar {

    /**
     * One tab: a custom view, or an icon and a label; the content description is the long-press
     * hint of a tab without a label.
     */
    public static class BottomBarTab {
        private Drawable icon;
        private CharSequence label;
        private CharSequence contentDescription;
        private View customView;
        /** Set by BottomBarTabContainer.addTab. */
        BottomBarTabContainer container;
        int position;

        public Drawable getIcon() {
            return icon;
        }

        public BottomBarTab setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public CharSequence getLabel() {
            return label;
        }

        public BottomBarTab setLabel(CharSequence label) {
            this.label = label;
            return this;
        }

        public CharSequence getContentDescription() {
            return contentDescription;
        }

        public BottomBarTab setContentDescription(CharSequence contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public View getCustomView() {
            return customView;
        }

        public BottomBarTab setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        /** Marks this tab, and only it, selected in the container it was added to. */
        public void select() {
            container.setTabSelected(position);
        }
    }
}
