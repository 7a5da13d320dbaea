/*
 * Shows the help menu as a list. The activity adds a HelpListFragment into the content area, and
 * the fragment fills its list from MenuHelper's help items. A tap passes the item position back to
 * MenuHelper to open the chosen entry.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lycadigital.lycawifi.R;
import com.sollevel.util.OmLogger;

import java.util.List;

public class HelpActivity extends BaseActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.option_help);
		setContentView(R.layout.help_list_fragment);
		
		final FragmentManager fm = getSupportFragmentManager(); 
		// After a configuration change the fragment manager restores the existing fragment, so a
		// new one is added only when none is present, which avoids a duplicate list.
		if (fm.findFragmentById(android.R.id.content) == null) {
			HelpListFragment fragment = new HelpListFragment();
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	public static class HelpListFragment extends ListFragment {
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Context context = getActivity().getApplicationContext();
			
			List<String> items = MenuHelper.getInstance().getHelpMenuItems(context);
			
			// Each item string becomes one row in the help item layout's text view, and row order
			// matches the positions later passed to onHelpSelected.
			this.setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.help_list_item, R.id.tv_help, items));
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.help_list_fragment, container, false);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			OmLogger.info("OM.HelpActivity", "clicked:", position);
			MenuHelper.getInstance().onHelpSelected(position, getActivity());

		}
	}

}
