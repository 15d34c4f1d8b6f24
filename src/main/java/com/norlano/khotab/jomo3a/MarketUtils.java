package com.norlano.khotab.jomo3a;

import android.content.Context;

/* Placeholder of the foundation, replaced by its issue. */
public final class MarketUtils {
	public static boolean isAmazonMarket() { throw new UnsupportedOperationException(); }
	public static boolean isAlternateMarket() { throw new UnsupportedOperationException(); }
	public static String getAlternateMarketUrl(Context context, String link) { throw new UnsupportedOperationException(); }
	public static String extractPackageName(String link) { throw new UnsupportedOperationException(); }
	public static void openMarketLink(Context context, String marketUri, String webUrl) { throw new UnsupportedOperationException(); }
}
