/*
 * Shows a drop-down list of event categories under an anchor view and reports the one picked.
 * showCategoryPopup fills a CategoryAdapter from CategoryCache. On an item click it updates the
 * anchor's colour icon and name views, calls the listener, then dismisses the popup. The returned
 * PopupWindow lets callers dismiss it themselves.
 */
package com.ralsalia.calendar.helper;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralsalia.base.util.DeviceUtils;
import com.ralsalia.calendar.CalendarUtil;
import com.ralsalia.calendar.R;
import com.ralsalia.calendar.eventcolor.CategoryAdapter;
import com.ralsalia.calendar.eventcolor.CategoryCache;
import com.ralsalia.calendar.eventcolor.EventCategory;
import com.ralsalia.calendar.eventcolor.EventColors;

import java.util.ArrayList;

public class CategoryPopup {

    public interface OnCategorySelectedListener {
        void onCategorySelected(EventCategory category);
    }

    public static PopupWindow showCategoryPopup(final View anchor, final OnCategorySelectedListener listener) {
        View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_content_layout, null);
        final ArrayList<EventCategory> categories = CategoryCache.getCategories();
        // With four or more categories the height is capped at 223 dp, so the list scrolls; with
        // three or fewer it wraps its content.
        int height = categories.size() >= 4 ? CalendarUtil.dpToPx(anchor.getContext(), 223) : WindowManager.LayoutParams.WRAP_CONTENT;
        // The width is fixed at 180 dp. The window is created non-focusable, and focus is switched
        // on further down.
        final PopupWindow popup = new PopupWindow(content
                , CalendarUtil.dpToPx(anchor.getContext(), 180)
                , height, false);

        ListView list = (ListView) content.findViewById(R.id.list);
        // translationZ exists only from API 21, hence the version check.
        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            list.setTranslationZ(5f);
        }
        final CategoryAdapter adapter = new CategoryAdapter(anchor.getContext());
        adapter.setItems(categories);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The anchor must contain views with the ids category_color and category_name,
                // since both are looked up on it.
                final EventCategory item = (EventCategory) adapter.getItem(position);
                ((ImageView)anchor.findViewById(R.id.category_color)).setImageResource(EventColors.getCategoryIconRes(item.getColor()));
                ((TextView)anchor.findViewById(R.id.category_name)).setText(item.getName());
                listener.onCategorySelected(item);
                popup.dismiss();
            }
        });
        // A measure spec value of 0 is UNSPECIFIED, so the content measures at its natural size.
        content.measure(0, 0);
        // A background plus outside-touchable and focusable lets taps outside the popup and the
        // back key dismiss it.
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
        popup.setFocusable(true);
        // Returning false leaves every touch to the popup's normal handling.
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });


        popup.showAsDropDown(anchor);
        return popup;
    }
}
