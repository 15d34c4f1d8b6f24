package com.norlano.khotab.jomo3a;

/** How tracks are played: streamed as they load, or downloaded to the cache first. */
public enum PlayerType {
	STREAM, DOWNLOAD
}
