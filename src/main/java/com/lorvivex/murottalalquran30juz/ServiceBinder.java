/*
 * Wraps a service in a Binder so a client in the same process can get the service object back from
 * onServiceConnected.
 */
package com.lorvivex.murottalalquran30juz;

import android.os.Binder;

/** Hands a bound client the local service itself. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
