package com.norlano.khotab.jomo3a;

/* Placeholder of the foundation, replaced by its issue. */
public final class Connectivity {
	public static boolean isConnected() { throw new UnsupportedOperationException(); }
}
