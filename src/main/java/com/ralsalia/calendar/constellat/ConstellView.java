/*
 * Card in the event list that shows today's fortune for the user's constellation: icon, name, four
 * ratings, a description and a detail link opened in WebActivity. loadFortune asks the repository
 * for today's fortune through fortuneCallback, whose results are posted via LooperManager before
 * they touch views. bindFortune fills the views and copies the saved constellation and gender for
 * the chooser. After a success while the card is attached, a one-time guide dialog can lead to
 * ConstellChooser, whose choice is saved to the repository and triggers another load.
 */
package com.ralsalia.calendar.constellat;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRatingBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsalia.base.analytics.EventLogger;
import com.ralsalia.base.biz.ConstellationFortune;
import com.ralsalia.base.biz.ConstellationManager;
import com.ralsalia.base.biz.ConstellationSettings;
import com.ralsalia.base.biz.Gender;
import com.ralsalia.base.network.Callback;
import com.ralsalia.base.ui.WebActivity;
import com.ralsalia.base.util.LooperManager;
import com.ralsalia.base.util.NavigationUtils;
import com.ralsalia.calendar.R;
import com.ralsalia.calendar.eventlist.EventListCardView;

import com.common.lib.event.EventListener;
import com.common.base.log.Logger;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConstellView extends EventListCardView {
    private static final int[] constellStartDays = new int[]{20,19,21,20,21,22,23,23,23,24,22,22};
    /**
     * Indexed by fortune.id - 1, in the same order as the constells string array, since both are
     * read with one index.
     */
    private static final int[] constellIcons = new int[]{
            R.drawable.ic_aries,
            R.drawable.ic_taurus,
            R.drawable.ic_gemini,
            R.drawable.ic_cancer,
            R.drawable.ic_leo,
            R.drawable.ic_virgo,
            R.drawable.ic_libra,
            R.drawable.ic_scorpio,
            R.drawable.ic_sagittarius,
            R.drawable.ic_capricorn,
            R.drawable.ic_aquarius,
            R.drawable.ic_pisces
    };
    private final String[] constellNames;
    private Context context;

    private View mainView;
    private ConstellLoadView loadView;

    private ConstellGuideDialog guideDialog;
    private ConstellChooser chooser;
    /**
     * Holds false while the view is in a window and true after detaching, so the guide check reads
     * !attached.get().
     */
    private AtomicBoolean attached = new AtomicBoolean(true);
    /**
     * A single flag shared by overlapping loads: set by a requested load, kept by a quiet one, and
     * cleared by the first result, which drives the loading view.
     */
    private boolean loadingRequested = false;

    public ConstellView(Context context) {
        super(context);
        this.context = context;
        // Same array the chooser shows, so chooser indexes and these names line up.
        constellNames = context.getResources().getStringArray(R.array.constells);
        init(context);
    }

    @Override
    public void loadContent() {
        // Requested load: the loading view is shown and later switched to content or error.
        loadFortune(true);
    }

    @Override
    public void release() {
        // Closes any open dialogs so they do not outlive the card.
        if (chooser != null) {
            chooser.dismiss();
        }
        if (guideDialog != null) {
            guideDialog.dismiss();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached.set(false);
        // Rebinds the last fortune on reattach; bindFortune ignores null, so nothing changes
        // before the first success.
        bindFortune(fortune);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached.set(true);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.constellat_layout, this);

        mainView = findViewById(R.id.constell_main);

        View switchBtn = findViewById(R.id.constell_switch);
        switchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses reload false, so picking from here reloads quietly without the loading
                // view.
                showChooser(ConstellView.this.context, false);
            }
        });
        findViewById(R.id.constell_show_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openDetail();
                EventLogger.logEvent("cal_constellation", new Bundle());
            }
        });
        loadView = (ConstellLoadView) findViewById(R.id.constell_loading_view);

        // Retry makes a requested load, which brings the loading view back from the error state.
        loadView.setOnRetryClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.log("ConstellatView","click-to-load-again");
                // load again.
                loadFortune(true);
            }
        });
    }

    private void loadFortune(boolean requested) {
        Logger.log("ConstellatView","onEvent-load-constell-start");
        // A value of false loads quietly: the loading view is neither shown nor switched to
        // content or error, unless a requested load is still in flight.
        loadingRequested = requested || loadingRequested;
        ConstellationManager.getInstance().getRepository().fetchTodayFortune(fortuneCallback);
        if (requested) {
            loadView.showLoading();
        }
    }

    /**
     * Does nothing when the feature is unavailable. Otherwise it sets forced, so the guide may
     * show even if the privacy-dialog setting would hold it back; with fetchData false, only
     * forced is set.
     */
    public void refresh(boolean fetchData) {
        if (ConstellAvailability.isAvailable(context)) {
            forced = true;
            if (fetchData) {
                loadFortune(false);
            }
        }
    }

    private Callback<ConstellationFortune> fortuneCallback = new Callback<ConstellationFortune>() {
        @Override
        public void onSuccess(final ConstellationFortune fortune) {
            Logger.log("ConstellatView","onEvent-loadConstell-success");
            LooperManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Only the first result after a requested load switches the loading view to
                    // content.
                    if (loadingRequested) {
                        loadingRequested = false;
                        loadView.showContent();
                    }
                    // The main content is made visible on every success, whether the load was
                    // quiet or requested.
                    mainView.setVisibility(VISIBLE);
                    ConstellView.this.fortune = fortune;
                    bindFortune(fortune);
                    // The guide is built only while attached and before it has been marked shown.
                    // It is kept in guideDialog even when not shown, so release can dismiss it.
                    // Because the flag is set only on showing, a later success may build it again.
                    if (!attached.get() && !NavigationUtils.isConstellGuideShown(context)) {
                        ConstellGuideDialog dialog = new ConstellGuideDialog(ConstellView.this.context);
                        dialog.setOnChooseClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Choosing from the guide uses reload true, so the following load
                                // shows the loading view.
                                showChooser(context, true);
                            }
                        });

                        if (forced || !ConstellationManager.getInstance().getSettings().isOpenPrivacyDialog()) {
                            dialog.show();
                            NavigationUtils.setConstellGuideShown(context, true);
                        }
                        guideDialog = dialog;
                    }
                }
            });
        }

        @Override
        public void onError(int code, String errorMessage) {
            Logger.log("ConstellatView","onEvent-loadConstell-fail");
            LooperManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // Quiet failures leave the current content in place, and only a requested load
                    // shows the error layout.
                    if (loadingRequested) {
                        loadingRequested = false;
                        loadView.showError();
                    }
                }
            });
        }
    };

    /**
     * The last successful fortune, rebound when the view reattaches.
     */
    private ConstellationFortune fortune;
    private String url;
    private Gender gender;
    /**
     * Zero-based index passed to the chooser as its preset.
     */
    private int constellIndex;
    /**
     * Set by refresh, and lets the guide dialog show regardless of the privacy-dialog setting.
     */
    private boolean forced = false;
    private void bindFortune(ConstellationFortune fortune) {
        // fortune.id is one-based: id 1 selects index 0 of constellIcons and constellNames.
        if (fortune != null) {
            // constell
            ((ImageView)findViewById(R.id.ic_constell)).setImageResource(constellIcons[fortune.id - 1]);
            ((TextView)findViewById(R.id.constell)).setText(constellNames[fortune.id - 1]);
            // luck
            ((AppCompatRatingBar)findViewById(R.id.luck_money_rate)).setRating(fortune.money);
            ((AppCompatRatingBar)findViewById(R.id.luck_energy_rate)).setRating(fortune.career);
            ((AppCompatRatingBar)findViewById(R.id.luck_love_rate)).setRating(fortune.love);
            ((AppCompatRatingBar)findViewById(R.id.luck_mood_rate)).setRating(fortune.mood);
            ((TextView)findViewById(R.id.luck_descrip)).setText(fortune.content);

            // Kept for openDetail, which opens it only when non-empty.
            url = fortune.url;
            ConstellationSettings settings = ConstellationManager.getInstance().getSettings();
            if (settings != null) {
                // Settings store a one-based constellation: a stored 5 becomes index 4. A stored 0
                // gives -1, which the chooser shows as no selection.
                constellIndex = settings.getConstellation() - 1;
                gender = settings.getGender();
            }
        }
    }

    private void openDetail() {
        if (!TextUtils.isEmpty(url)) {
            Bundle param = new Bundle();
            param.putString("url",url);
            NavigationUtils.startActivitySafely(context, WebActivity.class,param);
        }
    }

    /**
     * Reuses one chooser, but presets it and replaces its listener on each call, so the latest
     * reload flag applies.
     */
    public void showChooser(Context context, final boolean reload) {
        if (chooser == null) {
            chooser = new ConstellChooser(context);
        }
        chooser.select(gender,constellIndex);
        chooser.setSelectListener(new ConstellChooser.ConstellSelectListener() {
            @Override
            public void onSelected(Gender gender, int index , String name) {
                ConstellView.this.gender = gender;
                ConstellView.this.constellIndex = index;
                Logger.log("ConstellatView","onEvent-selected constell:%s, gendar:%s",index,gender);
                if (index >= 0) {
                    gender = gender == null ? Gender.unknown : gender;
                    // Saves the one-based value (index 4 is stored as 5) with the gender, with
                    // null stored as unknown, before fetching the fortune for it.
                    ConstellationManager.getInstance().getRepository().setConstellationAndGender(index + 1, gender);
                }

                // Runs after saving, so the fetch reflects the new choice; reload decides whether
                // the loading view is shown.
                loadFortune(reload);
            }
        });
        chooser.show();
    }

    private int getDefaultConstell() {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        if (calendar.get(Calendar.DAY_OF_MONTH) < constellStartDays[month]) {
            month = month - 1;
            if (month < 0) {
                month = month + 12;
            }
        }
        month = month - 2;
        if (month < 0) {
            month += 12;
        }
        return month;
    }

    public class ConstellEventSink implements EventListener {

        @Override
        public void onEvent(String s, Object o) {

        }
    }

    private ConstellEventSink eventListener = new ConstellEventSink();
}
