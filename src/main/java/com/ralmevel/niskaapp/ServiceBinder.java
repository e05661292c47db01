package com.ralmevel.niskaapp;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service that it bound to.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
