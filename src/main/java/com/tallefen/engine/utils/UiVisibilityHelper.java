/*
 * Keeps a set of windows for each registered activity, such as dialog windows added by
 * showDialogWithoutStatusBar, and applies system UI visibility flags to all of them together. An
 * activity must be registered first. For an unregistered activity, addWindow, removeWindow and the
 * hide and show calls do nothing. Each added window gets a shared listener that passes visibility
 * changes to the activity's own listener only while the activity is resumed. Timed hide and show
 * calls post their work to the UI thread, and two animations expand and collapse a view's height.
 */
package com.tallefen.engine.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.tallefen.engine.BaseActivity;
import com.tallefen.engine.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class UiVisibilityHelper {

    /**
     * Hides the status bar and lays content out under it, leaving navigation alone. hideAllUi uses
     * it before KitKat, and showStatusBar clears it from window flags.
     */
    private static final int NO_STATUS_BAR = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_FULLSCREEN;
    /**
     * Hides the navigation bar with sticky immersive behaviour but leaves the status bar visible.
     */
    private static final int NAVIGATION_STICKY = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * Hides both bars and lays content out under them, sticky so a swipe shows the bars only for a
     * moment.
     */
    private static final int IMMERSIVE_FULL_SCREEN = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /**
     * Static and keyed by activity. An entry stays until unregisterActivity, and registering again
     * replaces the set, dropping the windows already in it.
     */
    private static Map<Activity, WindowSet> activitiesWithListeners = new HashMap<>();

    public static void registerActivity(BaseActivity activity, View.OnSystemUiVisibilityChangeListener onUiVisibilityChangeListener) {
        // Only stores the wrapped listener. No window is added here, so the set starts empty.
        activitiesWithListeners.put(activity, new WindowSet(activity, onUiVisibilityChangeListener));
    }

    public static void addWindow(Activity activity, Window window) {
        WindowSet windowSet = activitiesWithListeners.get(activity);
        if(windowSet != null) {
            windowSet.addWindow(window);
        }
    }

    public static void removeWindow(Activity activity, Window window) {
        WindowSet windowSet = activitiesWithListeners.get(activity);
        if(windowSet != null) {
            windowSet.removeWindow(window);
        }
    }

    public static void unregisterActivity(Activity activity) {
        activitiesWithListeners.remove(activity);
    }

    /**
     * Each call starts a new Timer thread, which the task cancels once it has run; the activity
     * is held until the delay ends.
     */
    public static void hideStatusBarAfterTimeout(Activity activity) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiVisibilityHelper.hideStatusBar(activity);
                    }
                });
            }
        }, activity.getResources().getInteger(R.integer.status_bar_hide_delay));
    }

    public static void showStatusBarAfterTimeout(Activity activity) {
        // The Timer fires off the UI thread, so showStatusBar is posted through runOnUiThread. The
        // delay resource is the same one hideStatusBarAfterTimeout uses.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UiVisibilityHelper.showStatusBar(activity);
                    }
                });
            }
        }, activity.getResources().getInteger(R.integer.status_bar_hide_delay));
    }

    private static void updateUiVisibility(Activity activity, int visibility) {
        WindowSet windowSet = activitiesWithListeners.get(activity);
        if(windowSet != null) {
            // Sets the same value on every window in the set, replacing each decor view's previous
            // flags.
            for(Window window: windowSet.getSet()) {
                window.getDecorView().setSystemUiVisibility(visibility);
            }
        }
    }

    public static void hideStatusBar(Activity activity) {
        updateUiVisibility(activity, IMMERSIVE_FULL_SCREEN);
    }

    public static void showStatusBar(Activity activity) {
        WindowSet windowSet = activitiesWithListeners.get(activity);
        if(windowSet != null) {
            for(Window window: windowSet.getSet()) {
                // Keeps navigation hidden while the status bar returns, and also clears the
                // NO_STATUS_BAR bits from each window's flags.
                window.getDecorView().setSystemUiVisibility(NAVIGATION_STICKY);
                window.clearFlags(NO_STATUS_BAR);
            }
        }
    }

    public static void hideAllUi(Activity activity) {
        // The immersive flags arrived with KitKat, so older releases get only NO_STATUS_BAR.
        int visibility = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? IMMERSIVE_FULL_SCREEN : NO_STATUS_BAR;
        updateUiVisibility(activity, visibility);
    }

    public static boolean statusBarIsVisible(int visibility) {
        // Takes the bitmask a visibility listener receives; a value with SYSTEM_UI_FLAG_FULLSCREEN
        // set means the status bar is hidden.
        return (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
    }

    public static void showDialogWithoutStatusBar(final Dialog dialog, final Activity activity) {
        // Once the dialog is dismissed, its window leaves the set, so later flag updates skip it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                removeWindow(activity, dialog.getWindow());
            }
        });

        // The window stays non-focusable through show() and the flag update below, and becomes
        // focusable only once hideStatusBar has covered it.
        makeDialogWindowNotFocusable(dialog);
        dialog.show();
        // Added after show(), so hideStatusBar reaches this window along with the rest of the set
        // and the shared listener is attached to it.
        addWindow(activity, dialog.getWindow());

        hideStatusBar(activity);

        makeDialogWindowFocusable(dialog);
    }

    public static void makeDialogWindowNotFocusable(Dialog dialog) {
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void makeDialogWindowFocusable(Dialog dialog) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void expand(final View view, final int targetHeight) {
        // Starts the view at 1 px and grows its height in step with the interpolated time over 400
        // ms. With a target of 300, the height is 150 halfway. Each frame calls requestLayout so
        // the new height takes effect.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation expandAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return  true;
            }
        };
        expandAnimation.setDuration(400);
        view.startAnimation(expandAnimation);
    }

    public static void collapse(final View view) {
        // Shrinks from the measured height over 400 ms, so 200 becomes 100 halfway. On the last
        // frame it sets GONE instead of applying height 0, leaving the layout height at its last
        // partial value.
        final int initialHeight = view.getMeasuredHeight();
        Animation collapseAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1){
                    view.setVisibility(View.GONE);
                }else{
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return  true;
            }
        };
        collapseAnimation.setDuration(400);
        view.startAnimation(collapseAnimation);
    }

    /**
     * Per-activity record: the windows to update, plus one listener shared by every window added.
     */
    private static class WindowSet {
        private Set<Window> mWindows = new HashSet<>();
        private View.OnSystemUiVisibilityChangeListener mListener;

        public WindowSet(final BaseActivity activity,
                         final View.OnSystemUiVisibilityChangeListener listener) {
            mListener = new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    //If there are multiple systemUiVisibility listeners - the dialog window listener
                    //and the activity window listener - the listener here only allows changes in
                    //visibility if the activity is resumed.
                    if(activity.isActivityResumed()) {
                        listener.onSystemUiVisibilityChange(visibility);
                    }
                }
            };
        }

        public void addWindow(Window window) {
            mWindows.add(window);
            window.getDecorView().setOnSystemUiVisibilityChangeListener(mListener);
        }

        public void removeWindow(Window window) {
            // The listener stays attached to the removed window's decor view.
            mWindows.remove(window);
        }

        public Set<Window> getSet() {
            // Returns the set itself, not a copy.
            return mWindows;
        }
    }

}
