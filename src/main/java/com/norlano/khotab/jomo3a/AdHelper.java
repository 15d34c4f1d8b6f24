package com.norlano.khotab.jomo3a;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: no ads are requested or shown, and the
 * ad area stays empty and hidden.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void setUp(Activity activity, LinearLayout adLayout) {
		if (adLayout != null)
			adLayout.setVisibility(android.view.View.GONE);
	}

	public static void refresh() {
		// The stand-in has no ad to reload.
	}
}
