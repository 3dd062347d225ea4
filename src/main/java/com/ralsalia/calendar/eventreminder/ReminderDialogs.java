/*
 * Builds two pick-one popups as AlertDialogs holding a list: one for how a reminder repeats, one
 * for which reminders a change applies to. Both methods follow the same path. Each makes the
 * option list and gives it to an adapter whose row clicks call back here, then shows the dialog
 * and sizes and styles its window. A row click passes the chosen option to the caller's listener,
 * if one is given, and then dismisses the dialog. A touch outside only cancels, without calling
 * the listener.
 */
package com.ralsalia.calendar.eventreminder;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.ralsalia.calendar.R;

import java.util.ArrayList;

public class ReminderDialogs {

    public static AlertDialog showRepeatDialog(Context context, int repetition,
                                        final RepeatDialogListener listener) {
        // The dialog is built first and held final so the row-click callback below can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .create();
        View dialogContent = LayoutInflater.from(context).inflate(R.layout.popup_content_layout, null);

        // Repeat codes 1 to 5 match the codes RepeatOption.getRepeatLabel turns back into labels,
        // and the list order is the display order.
        ArrayList<RepeatOption> items = new ArrayList<>();
        items.add(new RepeatOption(context.getResources().getString(R.string.not_repeating), 1));
        items.add(new RepeatOption(context.getResources().getString(R.string.every_day), 2));
        items.add(new RepeatOption(context.getResources().getString(R.string.weekly), 3));
        items.add(new RepeatOption(context.getResources().getString(R.string.per_month), 4));
        items.add(new RepeatOption(context.getResources().getString(R.string.per_year), 5));

        final ListView listView = (ListView) dialogContent.findViewById(R.id.list);
        RepeatOptionAdapter adapter = new RepeatOptionAdapter(context);
        adapter.setOnRepeatSelectedListener(new RepeatOptionAdapter.OnRepeatSelectedListener() {
            @Override
            public void onRepeatSelected(RepeatOption option) {
                if (listener != null) {
                    listener.onRepeatSelected(option);
                }
                dialog.dismiss();
            }
        });

        // The selected value must be set before rows are bound, since each row checks itself by
        // comparing its code to it; a repetition outside 1 to 5 leaves no row checked.
        adapter.setSelectedValue(repetition);
        adapter.setItems(items);
        listView.setAdapter(adapter);
        // show() comes before the window is changed because AlertDialog builds its own layout when
        // first shown, which would replace content set earlier.
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp != null) {
            // The width is 86% of the screen width, truncated: for a 1080 px wide screen, 1080 ×
            // 8.6 / 10 = 928.8, so 928 px.
            lp.width = (int) ((context.getResources().getDisplayMetrics().widthPixels
                    * 8.6) / 10);
        }
        window.setAttributes(lp);
        window.setDimAmount(0.2f);
        window.setContentView(dialogContent);
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_dialog_gender_corner));
        return dialog;
    }

    /**
     * No selection is passed to the adapter, so every row starts unchecked.
     */
    public static AlertDialog showScopeDialog(Context context, int instanceId,
                                              final ScopeDialogListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .create();
        View dialogContent = LayoutInflater.from(context).inflate(R.layout.popup_content_layout, null);
        ArrayList<ScopeOption> items = new ArrayList<>();
        items.add(new ScopeOption(1,
                context.getResources().getString(R.string.only_this_reminder)));
        // "This and the future" (code 2) is offered only when instanceId is positive. Codes 1
        // and 3 are always listed.
        if(instanceId > 0) {
            items.add(new ScopeOption(2,
                    context.getResources().getString(R.string.this_and_the_future)));
        }

        items.add(new ScopeOption(3,
                context.getResources().getString(R.string.all_reminders)));

        final ListView listView = (ListView) dialogContent.findViewById(R.id.list);
        ScopeOptionAdapter adapter = new ScopeOptionAdapter(context);
        adapter.setOnScopeSelectedListener(new ScopeOptionAdapter.OnScopeSelectedListener() {
            @Override
            public void onScopeSelected(ScopeOption option) {
                if (listener != null) {
                    listener.onScopeSelected(option);
                }
                dialog.dismiss();
            }
        });
        adapter.setItems(items);
        listView.setAdapter(adapter);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp != null) {
            lp.width = (int) ((context.getResources().getDisplayMetrics().widthPixels
                    * 8.6) / 10);
        }
        window.setAttributes(lp);
        window.setDimAmount(0.2f);
        window.setContentView(dialogContent);
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_dialog_gender_corner));
        return dialog;
    }

    /**
     * Receives the tapped option, whose value is 1, 2 or 3, before the dialog is dismissed.
     */
    public interface ScopeDialogListener {

        void onScopeSelected(ScopeOption option);
    }

    public interface RepeatDialogListener {

        void onRepeatSelected(RepeatOption option);
    }
}
