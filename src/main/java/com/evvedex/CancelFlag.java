/*
 * The volatile field makes a cancel visible to the polling thread at its next check. Once set, the
 * flag never clears.
 */
package com.evvedex;

/**
 * A Cancelable that is only a flag, set from one thread and read from another.
 */
public class CancelFlag implements Cancelable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
