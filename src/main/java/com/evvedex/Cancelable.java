/*
 * Cancelling is only a request, and the operation stops at its next check.
 */
package com.evvedex;

/**
 * A long operation that can be asked to stop. The operation checks isCancelled as it goes.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
