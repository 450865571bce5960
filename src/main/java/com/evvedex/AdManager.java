/*
 * Decides which interstitial helper, if any, a dashboard should use, and clears the content-ad
 * area. The helper list is built and sorted once when the class loads, so every call to
 * onActivityCreated walks it in the same priority order.
 */
package com.evvedex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in: this build has no ad network. It keeps the interstitial helpers and asks them in
 * priority order as each dashboard is created, but both are disabled, so no interstitial is loaded
 * or shown. loadContentAd leaves the content-ad area empty and hidden.
 */
public final class AdManager {
    // Highest priority first
    private static final List<InterstitialHelperBase> HELPERS = Arrays.asList(
            new AppBrainInterstitialHelper(), new DisabledInterstitialHelper());

    static {
        // Sorting by getPriority in reverse puts the highest priority first: with priorities 1 and
        // 5, the helper with 5 is asked first. Arrays.asList allows this in-place sort because
        // sorting only sets elements.
        HELPERS.sort(Comparator.comparingInt(InterstitialHelperBase::getPriority).reversed());
    }

    /**
     * Returns the first helper, in priority order, that is enabled and available: the one to load
     * and show the next interstitial. None is enabled here, so it returns null.
     */
    static InterstitialHelperBase onActivityCreated() {
        for (InterstitialHelperBase helper : HELPERS) {
            if (helper.isEnabled() && helper.isAvailable()) {
                return helper;
            }
        }

        return null;
    }

    /**
     * No content ad exists to load: the area is emptied and hidden.
     */
    static void loadContentAd(Activity activity, LinearLayout contentAdLayout) {
        contentAdLayout.removeAllViews();
        contentAdLayout.setVisibility(View.GONE);
    }
}
