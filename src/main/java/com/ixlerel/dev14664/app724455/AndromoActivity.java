package com.ixlerel.dev14664.app724455;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's layout through the setContentView() hook, so a
 * screen can look up its views right after super.onCreate, and sets up the toolbar (the theme's
 * action bar) from the hooks below.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private static ParentChecker upChecker = new ParentChecker();

	/**
	 * True when a parent screen exists to navigate Up to. Shows the toolbar's Up arrow.
	 */
	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	/**
	 * False hides the toolbar.
	 */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Class names of the screens this one navigates Up to, first existing one wins.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Sets the screen's layout. Called by onCreate.
	 */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				toolbar.hide();
			}
		}
	}

	/**
	 * The toolbar colours are known once the screen's onCreate has returned, so the screen's
	 * controls exist when onToolbarSwatchReady is called.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			int swatch = -1;
			TypedValue value = new TypedValue();
			if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
				swatch = value.data;
			}
			onToolbarSwatchReady(swatch, -1);
		}
	}

	/**
	 * Called once the toolbar colours are known. swatch is the toolbar colour, -1 if there is
	 * none; toolbarColor -1 means the screen takes its colours from the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Screens load their content ad again here.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The screens call this after inflating their own menu. Every screen passes false for the
	 * flag; nothing here reads it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The Up arrow starts the parent screen, brought to the front.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String parent = upChecker.getParentClassName(this);
			if (parent != null) {
				Intent intent = new Intent();
				intent.setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen of getParentClassNamesArray() exists in the app.
	 */
	public static class ParentChecker {

		/**
		 * style is not read.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			return getParentClassName(activity) != null;
		}

		String getParentClassName(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					try {
						Class.forName(name, false, activity.getClassLoader());
						return name;
					} catch (ClassNotFoundException e) {
						// not in this app
					}
				}
			}
			return null;
		}
	}
}
