/*
 * Holds only a weak reference to the service it was made with, so a client must check
 * serviceRef.get() for null before using it.
 */
package com.mivorio.dev936288.app1071765;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder an in-process service hands to its clients: they read the service through
 * serviceRef, which does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
