/*
 * A Binder that carries a weak reference to the object that created it.
 */
package com.dorsalia.app.zrikaphone;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak so a client cannot keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it.
     */
    final WeakReference<T> serviceReference;

    LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
