package com.norlano.khotab.jomo3a;

/* Placeholder of the foundation, replaced by its issue. */
public final class CacheSettings {
	public static boolean isAutoCacheEnabled() { throw new UnsupportedOperationException(); }
}
