package com.evvedex;

import android.os.Binder;

/**
 * Hands a local service to the clients that bind to it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
