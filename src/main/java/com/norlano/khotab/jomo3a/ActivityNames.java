package com.norlano.khotab.jomo3a;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** Titles of the app's activities, by their index in activity_000_classes. */
public final class ActivityNames {
	private ActivityNames() {
	}

	/** The activity's label from the manifest, or the app's name for an unknown index. */
	public static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			try {
				ActivityInfo info = context.getPackageManager().getActivityInfo(
						new android.content.ComponentName(context, context.getPackageName() + "." + classes[index]), 0);
				return info.loadLabel(context.getPackageManager()).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
