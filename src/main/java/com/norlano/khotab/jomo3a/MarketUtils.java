package com.norlano.khotab.jomo3a;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class MarketUtils {
	/**
	 * The store this build is for. The build sets these; this build is for the default store.
	 */
	static final boolean AMAZON_MARKET = false;
	static final boolean ALTERNATE_MARKET = false;

	public static boolean isAmazonMarket() {
		return AMAZON_MARKET;
	}

	public static boolean isAlternateMarket() {
		return ALTERNATE_MARKET;
	}

	/**
	 * The alternate store's page for a link such as "details?id=PACKAGE", or null when the link
	 * names no package.
	 */
	public static String getAlternateMarketUrl(Context context, String link) {
		String packageName = extractPackageName(link);

		if (packageName.length() == 0)
			return null;
		return context.getString(R.string.alternate_market_url_format, packageName);
	}

	/**
	 * The value of the link's "id" parameter, or "" when it has none.
	 */
	public static String extractPackageName(String link) {
		int query = link.indexOf('?');

		for (String param : link.substring(query + 1).split("&")) {
			if (param.startsWith("id="))
				return param.substring(3).trim();
		}
		return "";
	}

	/**
	 * Views the market URI; when nothing on the device handles it, views the web URL instead.
	 */
	public static void openMarketLink(Context context, String marketUri, String webUrl) {
		try {
			context.startActivity(viewIntent(context, marketUri));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(viewIntent(context, webUrl));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static Intent viewIntent(Context context, String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
