package com.tallefen.engine;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.tallefen.engine.utils.UiVisibilityHelper;

/**
 * Base of the app's dialogs. Like {@link BaseActivity} it keeps the status bar hidden: while the
 * dialog shows, its window is tracked with the activity's windows, so a dialog over a screen that
 * hides the status bar does not bring the bar back.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        FragmentActivity activity = getActivity();
        // Only a dialog over a BaseActivity that hides the status bar gets this handling; other
        // dialogs start as usual.
        boolean hideStatusBar = dialog != null && activity instanceof BaseActivity
                && ((BaseActivity) activity).isHideStatusBar();
        // The window is unfocusable while super.onStart shows it, so showing it does not bring
        // back the system bars; focus returns once the bars are hidden.
        if (hideStatusBar) {
            UiVisibilityHelper.makeDialogWindowNotFocusable(dialog);
        }
        super.onStart();
        if (hideStatusBar) {
            UiVisibilityHelper.addWindow(activity, dialog.getWindow());
            UiVisibilityHelper.hideStatusBar(activity);
            UiVisibilityHelper.makeDialogWindowFocusable(dialog);
        }
    }

    @Override
    public void onStop() {
        // getDialog() is null when the fragment is not shown as a dialog, and then no window was
        // added.
        if (getDialog() != null && getActivity() != null) {
            UiVisibilityHelper.removeWindow(getActivity(), getDialog().getWindow());
        }
        super.onStop();
    }
}
