package com.mivorio.dev335074.app381999;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to a client in the same process; the weak reference lets the service go
 * once it is destroyed.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
