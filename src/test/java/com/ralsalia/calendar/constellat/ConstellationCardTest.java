package com.ralsalia.calendar.constellat;

import static com.ralsalia.calendar.testing.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.base.biz.ConstellationManager;
import com.ralsalia.base.biz.ConstellationSettings;
import com.ralsalia.base.ui.WebActivity;
import com.ralsalia.calendar.AllInOneActivity;
import com.ralsalia.calendar.R;
import com.ralsalia.calendar.permission.PermissionUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;

/** The constellation card on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ConstellationCardTest {

    /**
     * One server is shared by all the tests in the class, and its schedule.available flag persists
     * between them, so each test sets the flag before it starts a screen.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start();
    }

    /**
     * Idles the main looper so posted UI work runs, then returns the view once it exists and is
     * shown. The unchecked cast lets callers assign the result to any View type.
     */
    private static <T> T shown(Activity screen, int id) throws Exception {
        return await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            View view = screen.findViewById(id);
            return view != null && view.isShown() ? (T) view : null;
        });
    }

    /** A fresh install with the card switched on: no fortune cached yet. */
    private static ConstellationSettings cardAvailable() {
        // Prepares a fresh install: permissions are granted, the manager is bound to the
        // application, and the card is switched on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.permissions);
        ConstellationManager.getInstance().init(RuntimeEnvironment.getApplication());
        ConstellationSettings settings = ConstellationManager.getInstance().getSettings();
        settings.setConstellEnable(true);
        settings.setUpgradeDialogCheckOpenType(0);
        return settings;
    }

    @Test
    public void firstFortuneIsFollowedByTheGuideOnlyOnce() throws Exception {
        cardAvailable();
        server.schedule.available = true;
        // The controller is kept so the first screen can be paused, stopped and destroyed before
        // the second start.
        ActivityController<AllInOneActivity> first = Robolectric.buildActivity(AllInOneActivity.class).setup();
        // Polls until a ConstellGuideDialog has been shown after the first fortune loads.
        Dialog guide = await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return guides().isEmpty() ? null : guides().get(0);
        });
        // The guide's choose button opens the chooser dialog, which holds the sign list.
        guide.findViewById(R.id.btn_choose).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertNotNull(chooser.findViewById(R.id.constell_layout));
        first.pause().stop().destroy();

        // the next start shows the fortune without the guide
        shown(Robolectric.buildActivity(AllInOneActivity.class).setup().get(), R.id.constell);
        // The shown dialogs still include only the first guide, so the second start did not show
        // it again.
        assertEquals(Collections.singletonList(guide), guides());
    }

    @Test
    public void chooserShownWithoutASignAsksForOne() throws Exception {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        ConstellChooser chooser = new ConstellChooser(main);
        // The listener fails the test if it fires, so confirming without a sign must not report a
        // choice.
        chooser.setSelectListener((gender, index, name) -> fail("chose " + name));
        chooser.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A gender is picked but no sign is, so confirm shows the ask-for-a-sign toast.
        dialog.findViewById(R.id.male).performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.tips_choose_constell), ShadowToast.getTextOfLatestToast());
    }

    private static List<Dialog> guides() {
        // Filters the dialogs shown so far down to guide dialogs, kept in the order they were
        // shown.
        return ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof ConstellGuideDialog).collect(Collectors.toList());
    }

    @Test
    public void cardShowsTheFortuneRetriesOpensTheDetailAndChoosesASign() throws Exception {
        ConstellationSettings settings = cardAvailable();
        // The service is down for the first load, so the card shows its load-failure text.
        server.schedule.available = false;
        Activity main = Robolectric.buildActivity(AllInOneActivity.class).setup().get();

        // the service fails: the error view, and retry loads the default sign's fortune
        View failure = await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            ArrayList<View> found = new ArrayList<>();
            // Searches the loading view's subtree for the load-failure text, and keeps polling
            // until that view exists and is shown.
            main.findViewById(R.id.constell_loading_view).findViewsWithText(found, main.getString(R.string.constell_load_fail), View.FIND_VIEWS_WITH_TEXT);
            return found.isEmpty() || !found.get(0).isShown() ? null : found.get(0);
        });
        // The service is back up before the retry click, so the retry loads successfully.
        server.schedule.available = true;
        failure.performClick();
        TextView sign = shown(main, R.id.constell);
        // No sign has been chosen, so the card loads the default, Aries.
        assertEquals("Aries", sign.getText().toString());
        assertTrue(((TextView) main.findViewById(R.id.luck_descrip)).getText().toString().startsWith("Aries: "));
        assertTrue(((AppCompatRatingBar) main.findViewById(R.id.luck_money_rate)).getRating() >= 1);
        assertEquals(R.drawable.ic_aries, shadowOf(((ImageView) main.findViewById(R.id.ic_constell)).getDrawable()).getCreatedFromResId());

        // tapping opens the detail page
        main.findViewById(R.id.constell_show_layout).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), detail.getComponent().getClassName());
        // The url extra points at the schedule host's fortune path.
        assertTrue(detail.getStringExtra("url").startsWith("https://schedule.service.example/fortune/1"));

        // the chooser wants a gender and a sign, then saves them and reloads
        main.findViewById(R.id.constell_switch).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Gender is checked before sign: with nothing chosen, confirm asks for a gender, and after
        // female is picked it asks for a sign.
        chooser.findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.tips_choose_gender), ShadowToast.getTextOfLatestToast());
        chooser.findViewById(R.id.female).performClick();
        chooser.findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.tips_choose_constell), ShadowToast.getTextOfLatestToast());
        RecyclerView signs = chooser.findViewById(R.id.constell_layout);
        // Measuring and laying out the list by hand creates its view holders, so
        // findViewHolderForAdapterPosition(6) returns one to click.
        signs.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        signs.layout(0, 0, 1000, signs.getMeasuredHeight());
        // Adapter position 6 is saved as constellation 7, so the stored value is the position plus
        // one.
        signs.findViewHolderForAdapterPosition(6).itemView.performClick();
        chooser.findViewById(R.id.btn_confirm).performClick();
        assertFalse(chooser.isShowing());
        assertEquals(7, settings.getConstellation());
        // The card reloads asynchronously, so the sign text is polled until it reads Libra.
        assertEquals("Libra", await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            String shownSign = sign.getText().toString();
            return shownSign.equals("Libra") ? shownSign : null;
        }));
        // The server keeps every saved setting. The entry with star "7" must carry gender "2", the
        // value sent after female was picked.
        assertEquals("2", await(() -> server.schedule.saved.values().stream()
                .filter(saved -> "7".equals(saved.get("star"))).findFirst().orElse(null)).get("gender"));
    }
}
