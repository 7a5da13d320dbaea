/*
 * Adds shared action-bar helpers for activities and works with whichever bar is present. The
 * framework ActionBar is tried first, and the support-library bar is used only when the framework
 * one is null. setHomeAsUp toggles the up arrow. setTitleColor turns the arrow on and repaints the
 * current title in the lsPrimaryTextColor resource. If neither bar exists, both helpers do
 * nothing.
 */
package com.bramevel.ui.activity;

import android.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.bramevel.ui.R;

public abstract class BaseActivity extends AppCompatActivity
{

	/**
	 * Recolors the title by rebuilding it as a new SpannableString with one color span over its
	 * whole length. The toString copy drops any spans the title already had, and a null title
	 * leaves the bar unchanged.
	 */
	private void setActionbarTextColor(ActionBar actionBar, int color)
	{
		CharSequence title = actionBar.getTitle();
		if (title != null)
		{
			String titleString = title.toString();
			Spannable spannableTitle = new SpannableString(titleString);
			spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(spannableTitle);
		}
	}

	private void setSupportActionBarTextColor(android.support.v7.app.ActionBar actionBar, int color)
	{
		CharSequence title = actionBar.getTitle();
		if (title != null)
		{
			String titleString = title.toString();
			Spannable spannableTitle = new SpannableString(titleString);
			spannableTitle.setSpan(new ForegroundColorSpan(color), 0, spannableTitle.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(spannableTitle);

		}
	}

	/**
	 * Shows or hides the home-as-up arrow on the action bar.
	 */
	protected void setHomeAsUp(boolean state)
	{
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(state);
		}
		else
		{
			android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
			if (supportActionBar != null)
			{
				supportActionBar.setDisplayHomeAsUpEnabled(state);
			}
		}
	}

	/**
	 * Only the title present at call time is colored, so a plain title set afterwards shows in the
	 * default color.
	 */
	protected void setTitleColor()
	{
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			setActionbarTextColor(actionBar, getResources().getColor(R.color.lsPrimaryTextColor));
		}
		else
		{
			android.support.v7.app.ActionBar supportActionBar = getSupportActionBar();
			if (supportActionBar != null)
			{
				setSupportActionBarTextColor(supportActionBar, getResources().getColor(R.color.lsPrimaryTextColor));
				supportActionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

}
