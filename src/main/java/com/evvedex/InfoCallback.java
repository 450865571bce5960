/*
 * The single callback through which TrackInfo.read delivers a successful result.
 */
package com.evvedex;

/**
 * Receives the info read from a track's file, on the main thread.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
