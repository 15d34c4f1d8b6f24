package com.norlano.khotab.jomo3a;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, puts up the
 * toolbar as the action bar, offers Up when a parent screen is reachable and hands the toolbar's
 * colours to onToolbarSwatchReady once the screen is built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen has a parent screen of the app to go up to. */
	public static class ParentChecker {
		/** Reachable when the screen was opened from another of the listed screens of the app. */
		public boolean isReachable(Activity activity, String style) {
			if (activity.isTaskRoot() || !(activity instanceof AndromoActivity))
				return false;
			String own = activity.getClass().getName();
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
				if (!own.equals(activity.getPackageName() + "." + name))
					return true;
			}
			return false;
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected abstract void onToolbarSwatchReady(int backgroundColor, int fontColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark);
			if (color != -1)
				getWindow().setStatusBarColor(color);
		}

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
					actionBar.setHomeButtonEnabled(true);
				}
			}
		}
	}

	/** The toolbar is built by now, and so is the subclass's screen. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			int fontColor = theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme)) : -1;
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), fontColor);
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(resId);
	}

	/** Completes the options menu the subclass inflated; detail screens get no extra items. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
