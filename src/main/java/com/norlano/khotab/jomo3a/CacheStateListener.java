package com.norlano.khotab.jomo3a;

/** Told when the cache state of an item changes. */
public interface CacheStateListener extends CacheStore.Listener {
}
