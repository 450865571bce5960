/*
 * Answers DashboardActivity's two hooks: the action bar stays shown and ads are shown.
 */
package com.evvedex;

/**
 * The launcher: a dashboard with its action bar and the (stand-in) ads.
 */
public class LauncherActivity extends DashboardActivity {
    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean showsAds() {
        return true;
    }
}
