package com.evvedex;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that track info could not be read.
 */
final class Audioplayer$19 implements Runnable {
    final Audioplayer outer;

    Audioplayer$19(Audioplayer pThis) {
        outer = pThis;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
