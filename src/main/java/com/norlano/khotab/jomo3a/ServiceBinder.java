package com.norlano.khotab.jomo3a;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; the weak reference lets the service be freed. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
