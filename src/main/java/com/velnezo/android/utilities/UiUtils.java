/*
 * Two static view helpers: one enables or disables a whole view tree by recursion, and one
 * switches the window's fullscreen flag.
 */
package com.velnezo.android.utilities;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.WindowManager;

public class UiUtils {

    /**
     * Enables or disables the group and every view inside it, nested groups included.
     */
    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
        viewGroup.setEnabled(enabled);
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            viewGroup.getChildAt(i).setEnabled(enabled);
            // A nested group is set here and again when the recursion starts on it, and the
            // recursion then reaches its own children.
            if (viewGroup.getChildAt(i) instanceof ViewGroup) {
                enableDisableViewGroup((ViewGroup) viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Only FLAG_FULLSCREEN is added or cleared; other window flags stay as they are.
     */
    public static void setFullscreen(Activity activity, boolean fullscreen) {
        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
