package com.ralsalia.calendar.eventcolor;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import com.ralsalia.calendar.provider.CalendarContract;

import java.util.ArrayList;

/**
 * Loads the categories held in the provider's category table, one per category id, in id order.
 * Where rows of one id differ, the latest row's colour and name win. The query runs in the
 * background; the callback hears back on the looper of the thread that made the loader.
 */
public class CategoryLoader {

    private final AsyncQueryHandler handler;
    private LoadCallback callback;

    public CategoryLoader(ContentResolver resolver) {
        handler = new AsyncQueryHandler(resolver) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                ArrayList<EventCategory> list = new ArrayList<>();
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            int id = cursor.getInt(0);
                            EventCategory category = list.isEmpty() ? null : list.get(list.size() - 1);
                            if (category == null || category.getId() != id) {
                                category = new EventCategory();
                                category.setId(id);
                                list.add(category);
                            }
                            category.setColor(cursor.getInt(1));
                            category.setName(cursor.getString(2));
                        }
                    } finally {
                        cursor.close();
                    }
                }
                if (callback != null) {
                    callback.onLoaded(list);
                }
            }
        };
    }

    public void setListener(LoadCallback callback) {
        this.callback = callback;
    }

    public void load() {
        handler.startQuery(0, null, CalendarContract.CategoryTable.contentUri,
                new String[]{"categoryId", "color", "categoryName"}, null, null, "categoryId, _id");
    }

    /**
     * Told the loaded list; does nothing unless overridden.
     */
    public static class LoadCallback {
        public void onLoaded(ArrayList<EventCategory> list) {
        }
    }
}
