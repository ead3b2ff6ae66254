package com.ixtavio.chinesemusic.fulloffline;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets the layout through setContentView(), sets up the theme's action bar
 * and declares the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	private boolean delayedAdLoadPosted;

	/** Sets the screen's layout; called by onCreate before the action bar is set up. */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	// Analytics lead nowhere; these only name the screen.
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/** The action bar's colour and its text colour (-1 when unknown). */
	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	/** Called once, posted after the first onResume; the base loads no ads itself. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled())
		{
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled())
		{
			int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			int textColor = (themeId != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId)) : -1);
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!delayedAdLoadPosted)
		{
			delayedAdLoadPosted = true;
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				@Override
				public void run()
				{
					onDelayedAdLoad();
				}
			});
		}
	}

	protected void setToolbarTitle(int stringResId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(stringResId);
	}

	/** The screens' menu ends here; the base has no common items to add, whatever the flag. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Up is offered only when a class the screen names as its parent is an activity of this app.
	 */
	public static class ParentChecker
	{
		/** The style names the look of the Up button; reachability does not depend on it. */
		public boolean isReachable(AndromoActivity activity, String style)
		{
			PackageManager packageManager = activity.getPackageManager();
			for (String className : activity.getParentClassNamesArray())
			{
				try
				{
					packageManager.getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// not an activity of this app
				}
			}
			return false;
		}
	}
}
