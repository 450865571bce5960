/*
 * Checks the LauncherActivity dashboard. It covers the two-entry grid and its column count on a
 * phone and on a landscape tablet, the intents its entries and share menu start, the up button,
 * and the hooks a DashboardActivity subclass can override. It also checks that the custom checkbox
 * preference lets its title wrap and that the grid drops its adapter when detached. The activity
 * is built in field initializers, and JUnit makes a new test object for each test, so every test
 * gets a fresh, visible activity.
 */
package com.evvedex;

import android.content.Intent;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final ActivityController<LauncherActivity> controller =
            Robolectric.buildActivity(LauncherActivity.class).setup().visible();
    private final LauncherActivity activity = controller.get();
    private final RecyclerView grid = activity.findViewById(R.id.recyclerView);

    /**
     * Clicks the grid child at the given position and returns the intent of the activity it
     * started.
     */
    private Intent tap(int position) {
        grid.getChildAt(position).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startShowsTwoEntriesInAPhoneGridWithoutAds() {
        assertEquals(2, grid.getChildCount());
        // Not a tablet: the requested count stays
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        ViewGroup ads = activity.findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, ads.getVisibility());
        assertEquals(0, ads.getChildCount());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void entriesOpenThePlayerAndSendTheEmail() {
        assertEquals(Audioplayer.class.getName(), tap(0).getComponent().getClassName());
        Intent mail = tap(1);
        // A SENDTO intent whose data part holds the recipient, with subject and body as extras.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact@evvedex.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Sent from the app.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuSharesTheAppAndUpLeaves() {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(shadow.clickMenuItem(R.id.share));
        Intent chooser = shadow.getNextStartedActivity();
        // Sharing goes through a chooser that wraps the actual SEND intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Evvedex"));

        // An id the handler does not know is not consumed and does not finish the activity.
        assertFalse(MenuItemHandler.handle(activity, new RoboMenuItem(R.id.recyclerView)));
        assertFalse(activity.isFinishing());
        // The home (up) item is consumed and finishes the dashboard.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
    public void tabletInLandscapeWidensTheGrid() {
        // Screen width 1600px upright gives columns of 800 for 2; the 2560px container fits 3 of 853
        assertEquals(2560, grid.getWidth());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // attached again, it starts from the requested count, not the widened one
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid runs the attach step again.
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    /**
     * Overrides both hooks so the dashboard hides its action bar and shows no ads.
     */
    public static class BarlessDashboard extends DashboardActivity {
        protected boolean hidesActionBar() { return true; }
        protected boolean showsAds() { return false; }
    }

    @Test
    public void dashboardCanHideItsBar() {
        DashboardActivity barless = Robolectric.buildActivity(BarlessDashboard.class).setup().get();
        assertFalse(barless.getSupportActionBar().isShowing());
        assertEquals(-1, barless.matchIndex);
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        // Binding a holder whose title view has android.R.id.title turns off single-line mode, so
        // long titles wrap.
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(title));
        assertFalse(title.isSingleLine());
    }

    @Test
    public void gridDropsItsAdapterOnDetach() {
        assertNotNull(grid.getAdapter());
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }
}
