/*
 * Serves a fixed list of fragments to a pager, one page per list entry, in list order.
 */
package com.fendaTro.OpenMobile.Ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentTabsAdapter extends FragmentPagerAdapter 
{
	/**
	 * Held by reference, so getCount reflects the list's current size; getItem needs a position in
	 * range or the list throws IndexOutOfBoundsException.
	 */
	private List<Fragment> fragments;
	
	public FragmentTabsAdapter(FragmentManager fm,
			List<Fragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}
}
