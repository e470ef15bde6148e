package com.nordeto.rihannaalbummusic;

import android.os.Binder;

// Binder for local services: it hands back the service it wraps.

public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
