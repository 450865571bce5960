/*
 * Base for dashboard screens. During creation it either hides the action bar or finds where this
 * activity's class sits in getActivityList, loads a content ad when the subclass allows it, and
 * adds a share item to the options menu. Subclasses choose the action-bar and ad behaviour through
 * the two abstract methods. Menu selections go to share first, then MenuItemHandler, then the
 * superclass.
 */
package com.evvedex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    /**
     * -1 means the position has not been found, either because the lookup has not run or because
     * the class is not in the list.
     */
    int matchIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hidesActionBar()) {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            // The lookup runs only when the action bar is shown. It compares the fully qualified
            // class name with the package plus each list entry; for example, in package
            // com.evvedex the entry "Foo" matches class com.evvedex.Foo.
            if (matchIndex == -1) {
                // Find the position of this activity in the activity list
                String[] activityList = getActivityList();
                String activityId = this.getClass().getName();
                final String pkg = getPackageName() + ".";
                int idx = -1;

                for (int i = 0, n = activityList.length; i < n; i++) {
                    if (activityId.equals(pkg + activityList[i])) {
                        idx = i;
                        break;
                    }
                }

                matchIndex = idx;
            }
        }

        // Initialise the ad modules
        if (showsAds()) {
            AdManager.loadContentAd(this, findViewById(com.evvedex.R.id.contentAdLayout));
        }

        // Called whether or not this screen shows ads.
        AdManager.onActivityCreated();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();

        if (inflater != null) {
            inflater.inflate(com.evvedex.R.menu.dashboard_options_menu, menu);
        }

        // Create a share menu item
        MenuItem menuItem = menu.add(Menu.NONE, com.evvedex.R.id.share, Menu.NONE, com.evvedex.R.string.options_menu_share);

        // The share item is always shown in the action bar, with the share icon.
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;

        // Share returns at once, so MenuItemHandler and the superclass never see that item.
        switch (id) {
            // Handle the share menu item
            case com.evvedex.R.id.share:
                Intent intent = IntentUtils.createShareIntent(this);
                startActivity(intent);
                return true;
        }

        handled = MenuItemHandler.handle(this, item);

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The drawables are cleared before the reference is dropped, so the view stops holding
        // them.
        if (iconView != null) {
            iconView.setImageDrawable(null);
            iconView.setBackgroundDrawable(null);
            iconView = null;
        }
    }

    protected abstract boolean hidesActionBar();

    protected abstract boolean showsAds();

    private ImageView iconView;
}
