package com.norlano.khotab.jomo3a;

/**
 * Listener for the cache state of the playlist's items.
 */
public interface CacheStateListener {
}
