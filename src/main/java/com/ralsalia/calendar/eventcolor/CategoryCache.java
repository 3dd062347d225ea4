/*
 * Keeps one process-wide list of event categories in a static field that every method reads or
 * edits. loadCategories replaces the list with what a CategoryLoader delivers and then notifies
 * the caller. The lookup and edit methods work on whichever list is current, matching entries by
 * id, by name without case, or by full equality. Until a load completes, the list is the empty one
 * created in the static block.
 */
package com.ralsalia.calendar.eventcolor;

import android.content.ContentResolver;

import java.util.ArrayList;

public class CategoryCache {
    /**
     * volatile makes a reassignment from the load callback visible to threads that read the field.
     */
    private static volatile ArrayList<EventCategory> categories;

    static {
        categories = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy. A caller's edits change the cache, and a later load swaps
     * in a different list object.
     */
    public static ArrayList<EventCategory> getCategories() {
        return categories;
    }

    public static void loadCategories(final ContentResolver resolver, final OnCategoriesLoadedListener listener) {
        CategoryLoader categoryLoader = new CategoryLoader(resolver);
        // The listener may be null. In that case the cache is still replaced, but no one is told.
        categoryLoader.setListener(new CategoryLoader.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<EventCategory> list) {
                super.onLoaded(list);
                // Clearing first empties the old list object, so a reference a caller took earlier
                // from getCategories is left empty rather than holding old entries.
                CategoryCache.categories.clear();
                CategoryCache.categories = list;
                if (listener != null) {
                    listener.onCategoriesLoaded();
                }
            }
        });
        categoryLoader.load();
    }

    public static boolean containsCategoryName(String name) {
        for (EventCategory category : categories) {
            // The comparison ignores case, so "Work" matches "work". A null argument never
            // matches.
            if (category.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isCategoryAbsent(EventCategory given) {
        for (EventCategory category : categories) {
            // Uses EventCategory.equals, so an entry with the same id but another name or colour
            // still counts as absent.
            if (category.equals(given)) {
                return false;
            }
        }
        return true;
    }

    public static void updateCategory(EventCategory category) {
        for (EventCategory oldcate : categories) {
            // Only the first entry with this id is changed, in place. If no id matches, the call
            // does nothing.
            if (oldcate.getId() == category.getId()) {
                oldcate.setColor(category.getColor());
                oldcate.setName(category.getName());
                return;
            }
        }
    }

    public static void addCategory(EventCategory category) {
        categories.add(category);
    }

    public static void removeCategory(EventCategory category) {
        for (EventCategory cate : categories) {
            if (cate.getId() == category.getId()) {
                // Returning right after the removal avoids a ConcurrentModificationException from
                // the for-each. The cached entry with this id is removed, whatever its colour and name.
                categories.remove(cate);
                return;
            }
        }
    }

    /**
     * Returns null when no cached entry has this id.
     */
    public static EventCategory findCategoryById(int categoryId) {
        for (EventCategory category : categories) {
            if (category.getId() == categoryId) {
                return category;
            }
        }
        return null;
    }

    public static boolean hasMultipleCategories() {
        return categories.size() > 1;
    }

    public interface OnCategoriesLoadedListener {
        void onCategoriesLoaded();
    }
}
