/*
 * Shows a dialog with one choose button. A click first dismisses the dialog and then passes the
 * clicked view to the listener given to setOnChooseClickListener.
 */
package com.ralsalia.calendar.constellat;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ralsalia.calendar.R;

/**
 * The first-time guide to the constellation card: it invites the user to choose a sign.
 */
public class ConstellGuideDialog extends Dialog {

    /**
     * Optional; while it is null the button only closes the dialog. It is read at click time, so
     * it can be set or replaced at any point before the click.
     */
    private View.OnClickListener chooseListener;

    public ConstellGuideDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_constell_guide);
        findViewById(R.id.btn_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (chooseListener != null) {
                    chooseListener.onClick(view);
                }
            }
        });
    }

    public void setOnChooseClickListener(View.OnClickListener listener) {
        chooseListener = listener;
    }
}
