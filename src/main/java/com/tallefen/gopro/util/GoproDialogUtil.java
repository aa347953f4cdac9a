/*
 * Builds the alert dialogs used while connecting to a camera and shows each one through
 * UiVisibilityHelper.showDialogWithoutStatusBar. Each dialog forwards its button presses to one of
 * the listener interfaces declared here, on the main thread that handles dialog clicks. Dismissing
 * a dialog with the back key or an outside touch calls none of the listener methods, because no
 * cancel listener is set.
 */
package com.tallefen.gopro.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.tallefen.R;
import com.tallefen.engine.utils.UiVisibilityHelper;

public class GoproDialogUtil {
    public static final int TIMEOUT = 15000;

    public static interface ConnectionMethodDialogListener {
        public void onOtgSelected();
        public void onWifiSelected();
    }

    /**
     * completed is called only by the single button of showNoOtgDialog.
     */
    public static interface NoOtgDialogListener {
        public void completed();
    }

    /**
     * onContinue comes from the positive button of showTimeoutDialog, and onExit from its negative
     * button.
     */
    public static interface TimeoutDialogListener {
        public void onContinue();
        public void onExit();
    }

    /**
     * completed receives the key exactly as typed, which may be empty. cancelled comes only from
     * the negative button.
     */
    public static interface WpaDialogListener {
        public void completed(String wpa);
        public void cancelled();
    }

    /**
     * Returns the shown dialog so the caller can dismiss it. The listener is called without a null
     * check, so it must not be null.
     */
    public static AlertDialog showNoOtgDialog(Activity context,
                                              final NoOtgDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.gopro_no_otg_dialog_title))
                .setMessage(context.getString(R.string.gopro_no_otg_dialog_prompt))
                .setPositiveButton(context.getString(R.string.gopro_no_otg_positive_label),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.completed();
                            }
                        }
                ).setIcon(android.R.drawable.ic_dialog_info)
                .create();

        UiVisibilityHelper.showDialogWithoutStatusBar(dialog, context);
        return dialog;
    }

    public static void showWpaDialog(Context context,
                                     final WpaDialogListener listener) {
        final EditText input = new EditText(context);
        // The password variation masks the typed key on screen.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.gopro_wpa_title))
                .setView(input)
                .setPositiveButton(R.string.gopro_wpa_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                listener.completed(input.getText().toString());
                            }
                        })
                .setNegativeButton(R.string.gopro_wpa_no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                listener.cancelled();
                            }
                        })
                .create();

        // context must be an Activity, because it is cast for the status-bar helper. Unlike the
        // other two methods, this one does not return the dialog.
        UiVisibilityHelper.showDialogWithoutStatusBar(dialog, (Activity)context);
    }


    /**
     * The body is inflated from view_gopro_timeout_dialog with no parent view and then shown. The
     * returned dialog lets the caller dismiss it.
     */
    public static AlertDialog showTimeoutDialog(Activity context, TimeoutDialogListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.gopro_timeout_dialog_title))
                .setView(View.inflate(context, R.layout.view_gopro_timeout_dialog, null))
                .setPositiveButton(context.getString(R.string.gopro_timeout_continue_label),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onContinue();
                            }
                        }
                )
                .setNegativeButton(context.getString(R.string.gopro_timeout_exit_label),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onExit();
                            }
                        }
                ).setIcon(R.drawable.ic_perm_scan_wifi_blue_24px)
                .create();

        UiVisibilityHelper.showDialogWithoutStatusBar(dialog, context);
        return dialog;
    }
}
