/*
 * Defines only DISABLED, as the int zero, for getPriority to return.
 */
package com.evvedex;

/**
 * Priorities an interstitial helper can report; AdManager asks the helpers in this order, highest
 * first.
 */
public final class InterstitialPriority {
    public static final int DISABLED = 0;
}
