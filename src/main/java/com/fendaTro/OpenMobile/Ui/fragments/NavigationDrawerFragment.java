/*
 * Builds the navigation drawer: an expandable list of menu entries supplied by MenuHelper, tied to
 * the action bar through an ActionBarDrawerToggle. The host must call initialize once the
 * activity's content view exists, passing the drawer container id, the DrawerLayout and the screen
 * title. onCreateView inflates the list and onActivityCreated attaches the adapter and child click
 * listener. Each options-menu preparation reloads the entries from MenuHelper and hides action
 * items while the drawer is open. Tapping an entry hands its group and child positions to
 * MenuHelper and closes the drawer.
 */
package com.fendaTro.OpenMobile.Ui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.MenuHelper;
import com.fendaTro.OpenMobile.Ui.roboto.RobotoTextView;
import com.lycadigital.lycawifi.R;

import java.util.ArrayList;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment
{
	/**
	 * Titles longer than this many characters are shown in small text on screens that
	 * App.isWideScreen does not report as wide.
	 */
	private static int maxPlainTitleLength = 15;
	private String tag = "OM." + NavigationDrawerFragment.class.getSimpleName();

	/**
	 * Adapter for the expandable drawer menu, with recycling of child views.
	 */
	private class DrawerMenuAdapter extends BaseExpandableListAdapter
	{
		/**
		 * Cached in each child row's tag so recycled rows skip findViewById.
		 */
		private class MenuItemHolder
		{
			RobotoTextView label;
			ImageView icon;
		}

		/**
		 * The group position serves as the key for lookups, and size() bounds it, so groups are
		 * read under keys 0 to size minus one.
		 */
		private SparseArray<ArrayList<String>> menuItems;
		private int activeColor;
		private int transparentColor;

		public DrawerMenuAdapter()
		{
			// Taken once here; refreshMenuItems swaps in a fresh copy on each options-menu
			// preparation.
			menuItems = MenuHelper.getInstance().getMenuItems();

			activeColor = getResources().getColor(R.color.activated_color);
			transparentColor = getResources().getColor(R.color.transparent);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{

			// Positions past the end return null rather than throwing.
			if (groupPosition < menuItems.size())
			{
				ArrayList<String> group = menuItems.get(groupPosition);

				if (childPosition < group.size())
				{
					return group.get(childPosition);
				}
			}

			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids repeat across groups, which hasStableIds returning false allows.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{

			Context context = parent.getContext();

			// Only a fresh row is inflated and tagged; a recycled row already carries its holder.
			if (convertView == null)
			{
				MenuItemHolder holder = new MenuItemHolder();
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.drawer_menu_list_item, parent, false);

				holder.label = (RobotoTextView) convertView.findViewById(R.id.text1);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon1);

				convertView.setTag(holder);
			}

			// Only the first child of the first group gets the activated colour; every other row
			// is set transparent explicitly, since a recycled row may still carry the highlight.
			if (groupPosition == 0 && childPosition == 0)
			{
				convertView.setBackgroundColor(activeColor);
			}
			else
			{
				convertView.setBackgroundColor(transparentColor);
			}

			MenuItemHolder holder = (MenuItemHolder) convertView.getTag();

			String text = (String) getChild(groupPosition, childPosition);

			holder.label.setText(text);

			// The label text doubles as the key MenuHelper uses to pick the row's icon.
			Drawable icon = MenuHelper.getInstance().getDrawable(context, text);
			holder.icon.setImageDrawable(icon);

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{

			// Missing or null groups count as having no children.
			if (groupPosition < menuItems.size())
			{
				ArrayList<String> groupItems = menuItems.get(groupPosition);

				if (groupItems != null)
				{
					return groupItems.size();
				}
			}

			return 0;
		}

		@Override
		public Object getGroup(int groupPosition)
		{

			if (groupPosition < menuItems.size())
			{
				return menuItems.get(groupPosition);
			}
			else
			{
				return null;
			}
		}

		@Override
		public int getGroupCount()
		{
			return menuItems.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public int getGroupTypeCount()
		{
			// Two group view types, a bare View for group 0 and drawer_group_view for the rest, so
			// the list only recycles a header into a position of the same kind.
			return 2;
		}

		@Override
		public int getGroupType(int groupPosition)
		{
			return groupPosition == 0 ? 0 : 1;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{

			Context context = parent.getContext();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// the first group gets an empty view as its header
			if (groupPosition == 0)
			{

				// Group 0 has an empty plain View as header, so its entries appear at the top with
				// no visible title.
				if (convertView == null)
				{
					convertView = new View(context);
				}

			}
			else
			{
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.drawer_group_view, parent, false);
				}

			}

			ArrayList<String> list = menuItems.get(groupPosition);

			if (list != null)
			{
				// Any group with entries is expanded whenever it is drawn collapsed, so groups
				// reopen on the next draw after being collapsed.
				if (!isExpanded)
					((ExpandableListView) parent).expandGroup(groupPosition);
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

		/**
		 * Called from onPrepareOptionsMenu; notifyDataSetChanged makes the list redraw with the
		 * new entries.
		 */
		void refreshMenuItems()
		{
			menuItems = MenuHelper.getInstance().getMenuItems();
			notifyDataSetChanged();
		}
	}

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	protected ActionBarDrawerToggle drawerToggle;
	private ExpandableListView menuList;
	private View drawerContainer;
	/**
	 * Kept so onDrawerClosed can restore it after the open drawer replaced it.
	 */
	private String title;

	private DrawerMenuAdapter menuAdapter;

	private DrawerLayout drawerLayout;

	public NavigationDrawerFragment()
	{
	}

	/**
	 * Reset the action bar to default settings (not callback)
	 */
	private void resetActionBar()
	{
		// getActionBarCompat casts the activity to AppCompatActivity, so the host must be one.
		ActionBar actionBar = getActionBarCompat();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	/**
	 * Turns the visiblity of menu items on/off
	 * 
	 * @param menu
	 *            the menu to modify
	 * @param visible
	 *            true if the items should be visible, false otherwise
	 */
	private void setMenuItemsVisible(Menu menu, boolean visible)
	{
		for (int i = 0; i < menu.size(); ++i)
		{
			MenuItem menuItem = menu.getItem(i);
			menuItem.setVisible(visible);
		}
	}

	/**
	 * A null title leaves the current one. Example: a 24-character title on a narrow screen
	 * exceeds 15 and is wrapped in small tags; on a wide screen it is set as plain text.
	 */
	private void applyTitle(String title)
	{
		if (title != null)
		{
			// long titles are shown in a smaller font on narrow screens
			if (title.length() > maxPlainTitleLength && !App.isWideScreen())
			{
				final Spanned text = Html.fromHtml("<small>" + title + "</small>");
				getActionBarCompat().setTitle(text);
			}
			else
			{
				getActionBarCompat().setTitle(title);
			}
		}
	}

	private ActionBar getActionBarCompat()
	{
		return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
	}

	private boolean isDrawerOpen()
	{
		// False before initialize has set drawerLayout.
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerContainer);
	}

	/**
	 * Must run before syncState, onConfigurationChanged or onOptionsItemSelected, since they use
	 * the drawerToggle created here; findViewById needs the activity's layout already set.
	 */
	public void initialize(int menuViewId, DrawerLayout drawerLayout, String title)
	{

		drawerContainer = getActivity().findViewById(menuViewId);

		this.drawerLayout = drawerLayout;
		this.title = title;
		applyTitle(this.title);

		resetActionBar();

		// set a custom shadow that overlays the main content when the drawer
		// opens
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		getActionBarCompat().setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		drawerToggle = new ActionBarDrawerToggle(
				getActivity(), /* host Activity */
				drawerLayout, /* DrawerLayout object */
				R.string.drawer_open, /* "open drawer" description for
									 accessibility */
				R.string.drawer_close /* "close drawer" description for
									 accessibility */
				)
		{
			// Restores the stored title and invalidates the options menu so onPrepareOptionsMenu
			// rebuilds it with items visible again.
			@Override
			public void onDrawerClosed(View drawerView)
			{
				applyTitle(NavigationDrawerFragment.this.title);
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				// While open, the title shows the entity name, and invalidation makes
				// onPrepareOptionsMenu hide the action items.
				getActionBarCompat().setTitle(getString(com.bramevel.ui.R.string.entity_name));
				getActivity().supportInvalidateOptionsMenu();
			}
		};
		// Registers the toggle so it receives the drawer's open, close and slide events.
		drawerLayout.setDrawerListener(drawerToggle);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Created here because the adapter constructor reads colours through getResources, and
		// menuList already exists from onCreateView.
		menuAdapter = new DrawerMenuAdapter();
		menuList.setAdapter(menuAdapter);
		// A null indicator removes the expand and collapse arrow from group rows.
		menuList.setGroupIndicator(null);
		menuList.setOnChildClickListener(new DrawerChildClickListener());
		// Indicate that this fragment would like to influence the set of actions in
		// the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Lets the toggle refresh its state after rotation and other configuration changes.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Open drawer resets navigation mode and title display that the activity may have changed.
		if (isDrawerOpen())
		{
			// reset the action bar to clear callbacks received from the activity
			resetActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		menuList = (ExpandableListView) inflater.inflate(R.layout.navigation_drawer_view, container, false);

		return menuList;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toggle consumes taps on the home icon to open or close the drawer.
		if (drawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Null until onActivityCreated has run.
		if (menuAdapter != null)
		{
			menuAdapter.refreshMenuItems();
		}

		if (isDrawerOpen())
		{
			setMenuItemsVisible(menu, false);
		}

	}

	/**
	 * Hook up the toggle state (normally called by FragmentActivity in
	 * onPostCreate)
	 */
	public void syncState()
	{
		// Aligns the toggle icon with the drawer's current state; needs initialize to have run.
		drawerToggle.syncState();
	}

	private class DrawerChildClickListener implements ExpandableListView.OnChildClickListener
	{

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		{

			// Navigation for the chosen entry is left entirely to MenuHelper, keyed by group and
			// child positions.
			MenuHelper.getInstance().onMenuSelected(getActivity(), groupPosition, childPosition);

			drawerLayout.closeDrawer(drawerContainer);

			return true;
		}

	}
}
