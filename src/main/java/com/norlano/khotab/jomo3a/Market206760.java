/*
 * Opens the store page named by a string resource, using the link form of whichever store
 * MarketUtils reports.
 */
package com.norlano.khotab.jomo3a;

import android.content.Context;
import android.widget.Toast;

public class Market206760 {
	public Market206760() {
	}

	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Market206760_sublink);
		
		if (MarketUtils.isAmazonMarket()) {
			String bundleId = MarketUtils.extractPackageName(link);
			if (bundleId.length() > 0) {
				MarketUtils.openMarketLink(context, "amzn://apps/"+bundleId, "http://www.amazon.com/gp/mas/dl/"+bundleId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketUtils.isAlternateMarket()) {
			String url = MarketUtils.getAlternateMarketUrl(context, link);
			if (url != null && !url.equals(""))
					MarketUtils.openMarketLink(context, url, url);
		} else {
			MarketUtils.openMarketLink(context, "market://" + link, 
					!link.startsWith("details?") && !link.startsWith("developer?") ? 
							link.startsWith("dev?") ? "https://play.google.com/store/apps/"+link : "http://play.google.com/store/"+link : 
								"http://play.google.com/store/apps/"+link);
		}
	}
}
