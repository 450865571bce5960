/*
 * A static handler that an activity's options-menu callback can delegate to. Only Up
 * (android.R.id.home) is consumed, and it finishes the activity.
 */
package com.evvedex;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the items of dashboard_options_menu (it has none) and Up, which leaves the dashboard.
 */
public final class MenuItemHandler {
    /**
     * Returns whether the item was handled.
     */
    public static boolean handle(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }

        // Any other item returns false, so the caller's default handling runs.
        return false;
    }
}
