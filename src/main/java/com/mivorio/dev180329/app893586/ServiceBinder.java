/*
 * A client bound in the same process calls serviceReference.get() to reach the service object
 * directly, and must handle a null result.
 */
package com.mivorio.dev180329.app893586;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It holds the service weakly, so the reference may
 * already be empty when a client reads it.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
