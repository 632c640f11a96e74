package com.velnovex.HaschakSistersSongsOffline;

import android.os.Binder;

/**
 * Hands the service that returned it from onBind to a client bound in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
