/*
 * Builds three styled AlertDialogs. The first is a two-button prompt, the second a one-button
 * notice that switches off a clear-events reminder, and the third an upgrade prompt whose text
 * carries clickable terms-of-use and privacy-policy links. Each one inflates its own layout, wires
 * the buttons and shows the dialog, then adjusts the window: width as a share of screen width, dim
 * amount, content view and background. The returned dialog is already on screen.
 * setPrivacyPolicyText splits the formatted notice into two spans so each link opens its page
 * through PrivacyPolicySDK.
 */
package com.ralsalia.calendar.eventcolor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralsadex.faext.PrivacyPolicySDK;
import com.ralsalia.base.biz.ConstellationManager;
import com.ralsalia.calendar.R;

public class EventColorDialogs {
    /**
     * Callbacks for the two buttons. Each is called after the dialog has been dismissed.
     */
    public interface DialogListener {
        void onLeftClick();

        void onRightClick();
    }

    /**
     * listener must not be null, since either button calls it straight after dismissing. The
     * returned dialog lets the caller dismiss it from outside.
     */
    public static AlertDialog showTwoButtonDialog(final Context context, String title, String leftText, String rightText, final DialogListener listener) {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, because the view is attached later through the window's
        // setContentView.
        View view = inflater.inflate(R.layout.alertdialog_default_layout, null, false);

        TextView tv_title = (TextView) view.findViewById(R.id.dialog_title);
        TextView left_text = (TextView) view.findViewById(R.id.left_text);
        TextView right_text = (TextView) view.findViewById(R.id.right_text);
        tv_title.setText(title);
        left_text.setText(leftText);
        right_text.setText(rightText);
        left_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                listener.onLeftClick();
            }
        });
        right_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                listener.onRightClick();
            }
        });
        // show() comes first, and the window settings below are applied to the shown dialog.
        // setContentView then replaces the AlertDialog's own layout with the inflated view.
        alertDialog.show();
        // Touches outside do not close the dialog. A back press still can, since cancelable is
        // left at the builder's default.
        alertDialog.setCanceledOnTouchOutside(false);
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (params != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // For a 1080 px wide screen, the dialog becomes (int)(1080 * 8.6 / 10) = 928 px wide.
            params.width = (int) (dm.widthPixels * 8.6 / 10);
        }
        window.setAttributes(params);
        // A dim amount of 0.2 leaves the screen behind the dialog lightly dimmed.
        window.setDimAmount(0.2f);
        window.setContentView(view);
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_dialog_gender_corner));
        return alertDialog;
    }

    /**
     * Shows a one-button notice in which the right button acts as OK.
     */
    public static AlertDialog showClearEventsDialog(final Context context, int dialogType) {

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.alertdialog_default_layout, null, false);

        TextView tv_title = (TextView) view.findViewById(R.id.dialog_title);
        TextView leftText = (TextView) view.findViewById(R.id.left_text);
        TextView rightText = (TextView) view.findViewById(R.id.right_text);

        // GONE removes the left button from the layout, leaving only the OK button.
        leftText.setVisibility(View.GONE);
        rightText.setText(context.getResources().getString(R.string.event_clear_ok));

        tv_title.setText(context.getResources().getString(R.string.event_clear_remind));
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                // Confirming turns off both the reminder setting and its pending flag. Closing the
                // dialog with back leaves both unchanged.
                ConstellationManager.getInstance().getSettings().setClearRemindEnabled(false);
                ConstellationManager.getInstance().getSettings().setClearRemindPending(false);
            }
        });

        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (params != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            params.width = (int) (dm.widthPixels * 8.6 / 10);
        }
        window.setAttributes(params);
        window.setDimAmount(0.2f);
        window.setContentView(view);

        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_dialog_gender_corner));
        return alertDialog;
    }

    /**
     * Unlike the other two dialogs, setCancelable(false) is set on the builder, so back cannot
     * close this one. The user must press one of the two buttons, and dialogListener must not be
     * null.
     */
    public static AlertDialog showUpgradeDialog(final Context context, final DialogListener dialogListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.alertdialog_upgrade_layout, null, false);

        TextView tv_title = (TextView) view.findViewById(R.id.dialog_title);
        final TextView privacyPolicyView = (TextView) view.findViewById(R.id.privacy_policy_content);
        TextView leftText = (TextView) view.findViewById(R.id.left_text);
        TextView rightText = (TextView) view.findViewById(R.id.right_text);

        // Fills the notice with clickable terms and privacy links before the dialog is shown.
        setPrivacyPolicyText(context, privacyPolicyView, context.getResources());

        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                dialogListener.onLeftClick();
            }
        });
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                dialogListener.onRightClick();
            }
        });

        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (params != null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Uses 82% of screen width, a bit narrower than the other two dialogs. For example,
            // 1080 px gives 885 px.
            params.width = (int) (dm.widthPixels * 8.2 / 10);
        }
        window.setAttributes(params);
        window.setDimAmount(0.2f);
        window.setContentView(view);

        // Uses a different background drawable from the other two dialogs.
        window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.shape_dialog_upgrade_corner));
        return alertDialog;
    }

    /**
     * Builds the notice from the informed_content_1 format string with the terms and privacy
     * titles inserted, then makes each title clickable.
     */
    private static void setPrivacyPolicyText(final Context context, TextView privacyTextView
            , Resources res) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Passed unchanged to both PrivacyPolicySDK calls.
        final int color = Color.parseColor("#04000000");
        String informedContent = String.format(res.getString(R.string.informed_content_1), res.getString
                (R.string.pps_terms_of_use), res.getString(R.string.pps_privacy_policy));
        // The formatted text must contain this title. Otherwise indexOf returns -1 and the
        // substring below throws.
        String privacyPolicy = res.getString(R.string.pps_privacy_policy);
        String termsOfUse = res.getString(R.string.pps_terms_of_use);
        // Split the text at the privacy policy link so each part carries its own clickable span
        String privacyPart = informedContent.substring(informedContent.indexOf(privacyPolicy));
        // privacyPart begins with the policy title, so privacyStart is 0. For "Read Terms and
        // Privacy.", privacyPart is "Privacy." and the span runs from 0 to 7.
        int privacyStart = privacyPart.indexOf(privacyPolicy);
        int privacyEnd = privacyStart + privacyPolicy.length();
        // termsPart is everything before privacyPart. replace removes privacyPart, which is the
        // string's suffix.
        String termsPart = informedContent.replace(privacyPart, "");
        // In the same example, termsPart is "Read Terms and " and the terms span runs from 5 to
        // 10. If the terms title were missing, termsStart would be -1 and setSpan would throw.
        int termsStart = termsPart.indexOf(termsOfUse);
        int termsEnd = termsStart + termsOfUse.length();

        // Each part gets its own SpannableString, so the span offsets are measured within that
        // part. Appending the parts keeps each span over its title.
        SpannableString termsSpannable = new SpannableString(termsPart);
        termsSpannable.setSpan(new ClickableSpan() {

                                     @Override
                                     public void onClick(View widget) {
                                         PrivacyPolicySDK.getInstance().openTermsAndCondition(context, color);
                                     }
                                     @Override
                                     public void updateDrawState(TextPaint ds) {
                                         super.updateDrawState(ds);
                                         // Links are drawn without an underline and in the app's
                                         // link colour instead of the default link style.
                                         ds.setUnderlineText(false);
                                         ds.setColor(context.getResources().getColor(R.color.color_privacy_link));
                                     }
                                 }
                , termsStart, termsEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString privacySpannable = new SpannableString(privacyPart);
        privacySpannable.setSpan(new ClickableSpan() {
                                     @Override
                                     public void onClick(View widget) {
                                         // The country code is read from default shared
                                         // preferences at click time, and null is passed when none
                                         // is stored.
                                         SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(context);
                                         String countryCode = defaultSP.getString("privacy_prolicy_country", null);
                                         PrivacyPolicySDK.getInstance().openPrivacyPolicy(context, color, countryCode);
                                     }
                                     @Override
                                     public void updateDrawState(TextPaint ds) {
                                         super.updateDrawState(ds);
                                         ds.setUnderlineText(false);
                                         ds.setColor(context.getResources().getColor(R.color.color_privacy_link));
                                     }

                                 }
                , privacyStart, privacyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // termsPart is appended before privacyPart, which restores the original text order.
        ssb.append(termsSpannable).append(privacySpannable);
        privacyTextView.setText(ssb);
        // LinkMovementMethod is what lets taps on the ClickableSpans reach their onClick.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
