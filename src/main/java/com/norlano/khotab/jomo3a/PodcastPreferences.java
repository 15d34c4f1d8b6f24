package com.norlano.khotab.jomo3a;

import android.content.Context;

/** The user's podcast settings, kept in shared preferences. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The stored player type, STREAM when none is stored. */
	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences("com.norlano.khotab.jomo3a.PodcastPreferences", Context.MODE_PRIVATE)
				.getString("PLAYER_TYPE", PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
