/*
 * Tests event categories. It covers CategoryQueryHelper's asynchronous insert, query, update and
 * delete results; CategoryCache loading and removal; picking from CategoryPopup; the click reports
 * of the list and colour-picker adapters; and the clear-events dialog turning two preferences off.
 * Every callback pushes onto one queue, and next() takes items off it one at a time while idling
 * the main looper. The asserts therefore follow the order in which the callbacks fire.
 */
package com.ralsalia.calendar.eventcolor;

import static com.ralsalia.calendar.testing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Looper;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.common.base.util.Prefs;
import com.ralsalia.base.biz.ConstellationManager;
import com.ralsalia.calendar.R;
import com.ralsalia.calendar.helper.CategoryPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import standin.StandInServer;

/** Categories stored, loaded, picked, edited and the clear-events notice. */
@RunWith(RobolectricTestRunner.class)
public class CategoryJobsTest {

    /**
     * Each test gets a new activity, which supplies the context and the content resolver.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Every listener in these tests adds to this queue. poll returns null when it is empty, which
     * keeps next() waiting.
     */
    private final LinkedBlockingQueue<Object> heard = new LinkedBlockingQueue<>();

    /**
     * The constructor is given the id, and setId is then called with the same id.
     */
    private static EventCategory category(int id, String name) {
        EventCategory category = new EventCategory(id, name);
        category.setId(id);
        return category;
    }

    /**
     * Idles the main looper so callbacks posted to it run, then takes the oldest item from the
     * queue, polling until there is one.
     */
    private Object next() throws Exception {
        return await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return heard.poll();
        });
    }

    @Test
    public void storedCategoriesReportedByTokenLoadedAndPickedFromPopup() throws Exception {
        ContentResolver resolver = activity.getContentResolver();
        CategoryQueryHelper helper = new CategoryQueryHelper(resolver);
        helper.setListener(new CategoryQueryHelper.QueryListener() {
            public void onListLoaded(ArrayList<Pair<Long, EventCategory>> list) { heard.add(list); }
            public void onMapLoaded(LongSparseArray<EventCategory> map) { heard.add(map); }
            public void onUpdated(int result) { heard.add("updated " + result); }
            public void onInserted(Uri uri) { heard.add(uri); }
            public void onDeleted(int result) { heard.add("deleted " + result); }
        });
        long[] rows = new long[3];
        // Three rows go in, for events 10, 11 and 12. The last two are equal categories, both id 2
        // and named Work.
        EventCategory[] given = {category(3, "Home"), category(2, "Work"), category(2, "Work")};
        for (int i = 0; i < 3; i++) {
            helper.insertEventCategory(10 + i, given[i]);
            // Each insert reports a Uri whose last segment is the new row id, kept for the later
            // update and deletes.
            rows[i] = ContentUris.parseId((Uri) next());
        }
        // One query reports a list and then a map, and next() takes them in that order.
        helper.queryByEventIds(10, 12);
        List<?> list = (List<?>) next();
        assertEquals(2, list.size());
        // Each list entry pairs a row id with its category, and the first pair is the row for
        // event 10.
        assertEquals(Pair.create(rows[0], given[0]), list.get(0));
        LongSparseArray<?> map = (LongSparseArray<?>) next();
        assertEquals(2, map.size());
        // The map is keyed by event id, so key 12 gives the third category.
        assertEquals(given[2], map.get(12));
        // Renaming the first row's category reports one row updated.
        helper.updateEventCategory(rows[0], category(3, "House"));
        assertEquals("updated 1", next());

        // one entry per category id, in id order
        CategoryCache.loadCategories(resolver, () -> heard.add("loaded"));
        assertEquals("loaded", next());
        assertEquals(List.of(category(2, "Work"), category(3, "House")), CategoryCache.getCategories());
        helper.deleteEventCategory(rows[1]);
        assertEquals("deleted 1", next());
        // Row 1 is already gone, so deleting by category removes only the other Work row and
        // reports 1.
        helper.deleteAllWithCategory(given[2]);
        assertEquals("deleted 1", next());

        // the popup lists the loaded categories; a pick shows in the anchor and is reported
        View anchor = LayoutInflater.from(activity).inflate(R.layout.item_event_category, null);
        activity.setContentView(anchor);
        PopupWindow popup = CategoryPopup.showCategoryPopup(anchor, heard::add);
        ListView listView = popup.getContentView().findViewById(R.id.list);
        assertEquals(2, listView.getCount());
        // Position 1 is House, because the popup lists the cache in id order.
        View row = listView.getAdapter().getView(1, null, listView);
        assertEquals("House", ((TextView) row.findViewById(R.id.category_name)).getText().toString());
        // The click reports the category at once, so poll is used rather than next. The click also
        // dismisses the popup.
        listView.performItemClick(row, 1, 1);
        assertEquals(category(3, "House"), heard.poll());
        assertFalse(popup.isShowing());
        assertEquals("House", ((TextView) anchor.findViewById(R.id.category_name)).getText().toString());
        ImageView icon = anchor.findViewById(R.id.category_color);
        assertEquals(R.drawable.category_olive, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void removedCategoryLeavesTheCacheByItsId() {
        // Removal matches by id alone: a category with id 7 named Sport removes Gym.
        CategoryCache.addCategory(category(7, "Gym"));
        CategoryCache.removeCategory(category(7, "Sport"));
        assertNull(CategoryCache.findCategoryById(7));
    }

    @Test
    public void editButtonAndColorPickerReportTheirItem() {
        List<EventCategory> items = List.of(category(1, "Red"), category(5, "Brown"));
        FrameLayout parent = new FrameLayout(activity);
        CategoryListAdapter listAdapter = new CategoryListAdapter(activity);
        listAdapter.setItems(items);
        listAdapter.setOnCategoryClickListener(heard::add);
        View row = listAdapter.getView(0, null, parent);
        // Clicking the row itself reports nothing; only the edit button reports.
        row.performClick();
        assertNull(heard.poll());
        // a recycled row reports the item it shows now
        listAdapter.getView(1, row, parent).findViewById(R.id.edit).performClick();
        assertEquals(items.get(1), heard.poll());

        ColorPickerAdapter picker = new ColorPickerAdapter(activity);
        picker.setItems(items);
        // setSelectedColor(5) marks the item with id 5, which is at position 1, not position 5.
        picker.setSelectedColor(5);
        picker.setOnColorSelectedListener(heard::add);
        View red = picker.getView(0, null, parent);
        assertEquals(View.INVISIBLE, red.findViewById(R.id.check).getVisibility());
        assertEquals(View.VISIBLE, picker.getView(1, null, parent).findViewById(R.id.check).getVisibility());
        // Clicking red reports it and moves the check: binding the same view again for position 0
        // now shows the check.
        red.performClick();
        assertEquals(items.get(0), heard.poll());
        assertEquals(View.VISIBLE, picker.getView(0, red, parent).findViewById(R.id.check).getVisibility());
    }

    @Test
    public void clearEventsOkTurnsBothFlagsOff() throws Exception {
        StandInServer.start();
        // the settings singleton was made by an earlier test's app
        ConstellationManager.getInstance().init(activity);
        // Both flags start as true, and the reads below default to true, so a false result can
        // only come from the OK click.
        Prefs.put(activity, "clear_remind_enabled", true);
        Prefs.put(activity, "clear_remind_pending", true);
        AlertDialog dialog = EventColorDialogs.showClearEventsDialog(activity, 0);
        TextView ok = dialog.findViewById(R.id.right_text);
        assertEquals(activity.getString(R.string.event_clear_ok), ok.getText().toString());
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(Prefs.get(activity, "clear_remind_enabled", true));
        assertFalse(Prefs.get(activity, "clear_remind_pending", true));
        // The dialog's title is the event_clear_remind text.
        assertEquals(activity.getString(R.string.event_clear_remind),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
    }
}
