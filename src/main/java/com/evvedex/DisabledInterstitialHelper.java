/*
 * An interstitial helper that stays off: it reports itself disabled and unavailable, takes the
 * disabled priority, and each load or show attempt returns false without using the activity.
 */
package com.evvedex;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
  public DisabledInterstitialHelper() {
    super();
  }

  @Override
  protected boolean isEnabled() {
    return false;
  }

  @Override
  protected boolean isAvailable() {
    return false;
  }

  @Override
  protected int getPriority() {
    return InterstitialPriority.DISABLED;
  }

  @Override
  protected boolean loadInterstitial(Activity act) {
    return false;
  }

  @Override
  protected boolean tryShow(Activity act) {
    return false;
  }

  /**
   * Empty because the helper keeps no state to clear.
   */
  @Override
  protected void reset() {
  }
}
