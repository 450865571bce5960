/*
 * Declares what each ad helper must answer: whether it is on and ready, its rank, and how to load,
 * show and reset its ad.
 */
package com.evvedex;

import android.app.Activity;

/**
 * Base of the interstitial helpers that AdManager keeps and asks in priority order.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean isEnabled();

    protected abstract boolean isAvailable();

    protected abstract int getPriority();

    protected abstract boolean loadInterstitial(Activity act);

    protected abstract boolean tryShow(Activity act);

    protected abstract void reset();

    public String getName() {
        // Defaults to the subclass's simple name.
        return getClass().getSimpleName();
    }
}
