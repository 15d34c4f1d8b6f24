package com.norlano.khotab.jomo3a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from the current theme. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour an attribute resolves to, or -1 when the theme lacks it. */
	public static int getAttrColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, -1);
		} finally {
			a.recycle();
		}
	}

	/** The resource an attribute points at, or 0 when the theme lacks it. */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	public static Context getThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}

	/** The theme's secondary text colour, or the active colour at half strength without one. */
	public static int getInactiveTextColor(Context context, int activeColor) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			return a.getColor(0, (activeColor & 0x00ffffff) | 0x80000000);
		} finally {
			a.recycle();
		}
	}
}
