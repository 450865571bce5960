package com.evvedex;

import android.app.Activity;

/**
 * AppBrain interstitial helper. It is always disabled and never loads or
 * shows an ad.
 */

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
	public AppBrainInterstitialHelper() {
		super();
	}

	@Override
	protected boolean isEnabled() {
		return false;
	}

	@Override
	public String getName() {
		return "appbrain";
	}

	@Override
	protected int getPriority() {
		return InterstitialPriority.DISABLED;
	}

	@Override
	protected boolean isAvailable() {
		return false;
	}

	/**
	 * Returns false for every activity, so a load never starts.
	 */
	@Override
	protected boolean loadInterstitial(final Activity act) {
		return false;
	}

	@Override
	protected boolean tryShow(Activity act) {
		return false;
	}

	/**
	 * Nothing is ever loaded here, so reset has no state to clear.
	 */
	@Override
	protected void reset() {
	}
}
