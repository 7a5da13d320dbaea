/*
 * Supplies per-app usage records to a list view and builds one read-only row per app. Each row
 * shows the app's name, its share of the totalUsage passed in as a whole percent, and a meter bar.
 * The bar is scaled against the first app in the list rather than the total, so the first entry
 * fills its bar whenever its usage is above zero.
 */
package com.fendaTro.OpenMobile.Ui.view;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.lycadigital.lycawifi.R;
import com.sollevel.usage.AppUsage;

import java.util.ArrayList;

public class AppUsageAdapter implements ListAdapter {
	ArrayList<AppUsage> apps;
	Activity activity;
	/**
	 * Fixed at construction from apps.size(), so getCount does not follow later changes to the
	 * list.
	 */
	int count;
	long totalUsage;

	public AppUsageAdapter(ArrayList<AppUsage> apps, Activity activity, long totalUsage) {
		super();
		this.apps = apps;
		this.activity = activity;
		this.totalUsage = totalUsage;
		this.count = apps.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int pos) {
		return apps.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View row = activity.getLayoutInflater().inflate(R.layout.usage_activity_item, null);
		TextView tv = (TextView)row.findViewById(R.id.app_name);
		AppUsage app = apps.get(pos);
		tv.setText(app.getName());
		RobotoTextView percent = (RobotoTextView)row.findViewById(R.id.app_usage_amount);
		// Whole percent of the total, truncated by the int cast: usage 50 of a total of 400 gives
		// 5000 / 400 = 12.5, shown as "12%". A total of zero shows 0%.
		percent.setText(String.format("%d%%", ((totalUsage > 0) ? (int) (app.getUsage()*100/totalUsage) : 0)));
		UsageMeterView bar = (UsageMeterView)row.findViewById(R.id.app_usage);
		bar.setShowAlert(false);
		// The bar length is relative to the first app: with the first app at 200 and this one at
		// 50, the bar fills 0.25. Thresholds are off, so the meter uses its default fill color.
		if (apps.size() > 0 && apps.get(0).getUsage() > 0)
			bar.setPercentage((double)app.getUsage()/(double)apps.get(0).getUsage(), false);
		else
			bar.setPercentage(0, false);
		return row;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver data) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver data) {		
	}

	@Override
	public int getItemViewType(int pos) {
		return 0;
	}
}
