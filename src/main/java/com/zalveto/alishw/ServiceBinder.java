/*
 * Lets a bound client in the same process reach the service object directly: getService returns
 * exactly what the constructor received.
 */
package com.zalveto.alishw;

import android.os.Binder;

/**
 * Returned by a local service's onBind, so a client in the same process gets the service itself.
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
