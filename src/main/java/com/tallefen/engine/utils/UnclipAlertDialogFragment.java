/*
 * A dialog fragment whose dialog is built from the AlertDialog.Builder that callers set up through
 * getBuilder. Without one, onCreateDialog uses a blank builder. showAllowingStateLoss adds it with
 * commitAllowingStateLoss, so it can be shown even after state has been saved.
 */
package com.tallefen.engine.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;

import com.tallefen.engine.BaseDialogFragment;

public class UnclipAlertDialogFragment extends BaseDialogFragment {

    private static final String CONTEXT_TAG = "context";

    private AlertDialog.Builder mBuilder;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if(mBuilder == null) {
            mBuilder = new AlertDialog.Builder(getContext());
        }
        return mBuilder.create();
    }

    public AlertDialog.Builder getBuilder(Context context) {
        // Each call replaces the stored builder, so onCreateDialog uses only the last one.
        mBuilder = new AlertDialog.Builder(context);
        return mBuilder;
    }

    public void showAllowingStateLoss(FragmentManager fragmentManager, String tag) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
