/*
 * Each execute call runs File.delete on its own new thread and posts the boolean result through a
 * main-looper Handler, so the callback may touch views. Separate calls are not ordered against one
 * another.
 */
package com.evvedex;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result to its callback on the main thread.
 */
class FileDeleter {
    interface DeleteCallback {
        void onOperationComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File.delete reports a missing or undeletable file by returning false, not by
                // throwing.
                final boolean success = new File(path).delete();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onOperationComplete(success);
                    }
                });
            }
        }).start();
    }
}
