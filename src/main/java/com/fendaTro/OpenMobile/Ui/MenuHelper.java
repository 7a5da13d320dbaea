/*
 * Builds the localized labels for the navigation drawer and the help menu, and turns a selected
 * label into the matching screen launch or event broadcast. A lazily created single instance loads
 * the labels from resources and reloads them when an OMLocaleEvent arrives. Items are identified
 * by label text: getMenuItems and getHelpMenuItems fill lists that onMenuSelected and
 * onHelpSelected later index by position and compare with the label fields, so a list must be
 * built before a selection on it is handled.
 */
package com.fendaTro.OpenMobile.Ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.LocaleHelper;
import com.fendaTro.OpenMobile.SendLogHelper;
import com.fendaTro.OpenMobile.SpeedTestUtil;
import com.fendaTro.OpenMobile.hotspot.HotspotUtils2;
import com.fendaTro.OpenMobile.a.ImprintPrivacyDataUtil;
import com.fendaTro.OpenMobile.quality.ConnectionQualityEvaluator;
import com.lycadigital.lycawifi.R;
import com.sollevel.bus.EventCenter;
import com.sollevel.config.ApplicationPrefs;
import com.sollevel.config.ConfigManager;
import com.sollevel.events.OMButtonTappedEvent;
import com.sollevel.events.OMButtonTappedEvent.ButtonEventType;
import com.sollevel.events.OMLocaleEvent;
import com.sollevel.util.OmLogger;
import com.sollevel.subscriber.EventSubscriber;

import java.util.ArrayList;
import java.util.List;

public class MenuHelper {
	private static String logTag = "OM.MenuHelper";
	/**
	 * Created on the first getInstance call with the application context and held statically
	 * afterwards.
	 */
	private static MenuHelper instance;

	/**
	 * Keyed by section: 0 main, 1 general, 2 legal. Reused across getMenuItems calls and read by
	 * onMenuSelected.
	 */
	private SparseArray<ArrayList<String>> menuItems = new SparseArray<ArrayList<String>>();
	/**
	 * Callers of getHelpMenuItems receive this same list, and onHelpSelected resolves positions
	 * against its current contents.
	 */
	private ArrayList<String> helpItems = new ArrayList<String>();

	/**
	 * Filled by loadLabels. All matching below compares item text with these fields, so if two
	 * labels had equal text, the earlier branch would win.
	 */
	private String homeLabel = "";
	private String activateLabel = "";
	private String hotspotFinderLabel = "";
	private String usageMeterLabel = "";
	private String speedTestLabel = "";
	private String settingsLabel = "";
	private String aboutLabel = "";
	private String helpLabel = "";
	private String serviceOverviewLabel = "";
	private String interfaceHelpLabel = "";
	private String faqLabel = "";
	private String reportProblemLabel = "";
	private String imprintLabel = "";
	private String dataPrivacyLabel="";

	private LocaleChangeListener localeListener = new LocaleChangeListener();

	private MenuHelper(Context context) {
		EventCenter.getInstance().subscribe(OMLocaleEvent.class, localeListener);
		loadLabels(context);
	}

	private void loadLabels(Context context) {
		Resources resources = context.getResources();
		homeLabel = resources.getString(R.string.option_home);
		activateLabel = resources.getString(R.string.option_activate_settings);
		hotspotFinderLabel = resources.getString(R.string.option_hotspot_finder);
		usageMeterLabel = resources.getString(R.string.option_usage_meter);
		settingsLabel = resources.getString(R.string.settings);
		speedTestLabel = resources.getString(R.string.speedtest);
		aboutLabel = resources.getString(R.string.option_about);
		helpLabel = resources.getString(R.string.option_help);
		serviceOverviewLabel = resources.getString(R.string.help_service_overview);
		interfaceHelpLabel = resources.getString(R.string.help_interface_help);
		faqLabel = resources.getString(R.string.help_faq);
		reportProblemLabel = resources.getString(R.string.help_report_problem);
		imprintLabel = resources.getString(R.string.option_imprint);
		dataPrivacyLabel = resources.getString(R.string.option_data_privacy);
	}

	public static MenuHelper getInstance() {
		if (instance == null) {
			Context context = App.getContext();
			instance = new MenuHelper(context);
		}
		return instance;
	}

	/**
	 * An icon exists only for the home, activate, hotspot finder, speed test and usage meter
	 * labels; any other text, such as the settings label, or a null context gives null.
	 */
	public Drawable getDrawable(Context context, String text) {
		Drawable d = null;
		if (context != null) {
			Resources resources = context.getResources();
			if (text.equals(homeLabel)) {
				d = resources.getDrawable(R.drawable.ic_home);

			} else if (text.equals(activateLabel)) {
				d = resources.getDrawable(R.drawable.ic_action_activate);

			} else if (text.equals(hotspotFinderLabel)) {
				d = resources.getDrawable(R.drawable.ic_action_hsf);

			} else if (text.equals(speedTestLabel)) {
				d = resources.getDrawable(R.drawable.ic_action_speedtest);

			} else if (text.equals(usageMeterLabel)) {
				d = resources.getDrawable(R.drawable.ic_action_usage);
			}
		}
		return d;
	}

	public List<String> getHelpMenuItems(Context context) {

		// Rebuilt on each call, so positions follow current conditions: an unbranded app with a
		// help file yields service overview, interface help, FAQ and report problem at positions 0
		// to 3.
		helpItems.clear();

		if (!App.isBranded())
			helpItems.add(serviceOverviewLabel);

		helpItems.add(interfaceHelpLabel);

		// add the FAQ option only if the help file is present
		if (ConfigManager.getInstance(context).helpFileExists()) {
			helpItems.add(faqLabel);
		}

		helpItems.add(reportProblemLabel);

		return helpItems;
	}

	public SparseArray<ArrayList<String>> getMenuItems() {

		ArrayList<String> mainItems = new ArrayList<String>();
		ArrayList<String> generalItems = new ArrayList<String>();
		ArrayList<String> legalItems = new ArrayList<String>();
		Context context = App.getContext();
		
		ApplicationPrefs appPrefs = ApplicationPrefs.getInstance(context);
		int activatedStatus = appPrefs.getAppActivatedState();

		// Settings appears only for activation state 2, and help and about follow it in the
		// general section in every state.
		boolean isActivated = (activatedStatus == 2);

		if (isActivated)
			generalItems.add(settingsLabel);
		generalItems.add(helpLabel);
		generalItems.add(aboutLabel);

		boolean isHotspotFinderSupported = HotspotUtils2.isHSFSupported(context);
		if (!isHotspotFinderSupported) {
			OmLogger.info(logTag, "Hotspot Finder isn't supported");
		}
		// States 2 and 3 get home, an optional hotspot finder, usage meter and an optional speed
		// test; state 1 adds activate after home; any other state leaves the main section empty.
		// Example: state 1 without hotspot finder support but with speed test allowed gives home,
		// activate, usage meter, speed test.
		switch (activatedStatus) {
		case 2:
		case 3:
			
			mainItems.add(homeLabel);
			if(isHotspotFinderSupported)
			mainItems.add(hotspotFinderLabel);
			mainItems.add(usageMeterLabel);
			if (SpeedTestUtil.isSpeedTestAllowed(context))
				mainItems.add(speedTestLabel);

			break;

		case 1:
			mainItems.add(homeLabel);
			mainItems.add(activateLabel);
			if(isHotspotFinderSupported)
			mainItems.add(hotspotFinderLabel);
			mainItems.add(usageMeterLabel);
			if (SpeedTestUtil.isSpeedTestAllowed(context))
				mainItems.add(speedTestLabel);
			break;
		default:
			break;
		}

		// append on a key already present replaces its list, so the reused array holds the newest
		// sections rather than piling them up.
		menuItems.append(0, mainItems);
		menuItems.append(1, generalItems);
		// skip the legal section if neither the imprint nor the data privacy file is present
		if(ImprintPrivacyDataUtil.isImprintFilePresent())
			legalItems.add(imprintLabel);
		if(ImprintPrivacyDataUtil.isDataPrivacyFilePresent())
			legalItems.add(dataPrivacyLabel);
		// Section 2 is removed when both files are absent, so a legal section from an earlier call
		// does not linger.
		if(legalItems.size()>0)
		menuItems.append(2, legalItems);
		else if(menuItems.get(2)!=null)
			menuItems.delete(2);

		return menuItems;
	}

	public void onHelpSelected(int pos, Context activeContext) {
		Intent intent = null;
		// Positions at or beyond the current help list size do nothing. Report problem broadcasts
		// SENDLOG and sends logs directly instead of opening an activity, so intent stays null for
		// it.
		if (helpItems != null && pos < helpItems.size()) {
			String itemName = helpItems.get(pos);
			if (itemName.equals(serviceOverviewLabel)) {
				intent = new Intent(activeContext, TakeATourActivity.class);
				OMButtonTappedEvent event = new OMButtonTappedEvent(ButtonEventType.TAKE_A_TOUR);
				EventCenter.getInstance().broadcast(event);
			} else if (itemName.equals(interfaceHelpLabel)) {
				intent = new Intent(activeContext, CoachScreenActivity.class);
			} else if (itemName.equals(faqLabel)) {
				intent = new Intent(activeContext, FAQActivity.class);
			} else if (itemName.equals(reportProblemLabel)) {
				OMButtonTappedEvent event = new OMButtonTappedEvent(ButtonEventType.SENDLOG);
				EventCenter.getInstance().broadcast(event);
				
				SendLogHelper sendLogHelper = new SendLogHelper();
				sendLogHelper.sendLog(activeContext);
			}

			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activeContext.startActivity(intent);
			}
		}

	}

	public void onMenuSelected(Context activeContext, int section, int pos) {
		// section is compared with the number of sections and then used as a key; this works
		// because keys run from 0 without gaps. pos is used unchecked and must fall within that
		// section's list.
		if (menuItems != null && section < menuItems.size()) {
			ArrayList<String> items = menuItems.get(section);
			if (items != null && items.size() > 0) {
				String itemname = items.get(pos);
				Intent intent = null;
				boolean startActivity = false;
				if (itemname.equals(homeLabel)) {
					intent = new Intent(activeContext, NetworksActivity.class);
					startActivity = true;

				} else if (itemname.equals(activateLabel)) {
					// Activate is handed to WelcomeLauncher and returns early, skipping the shared
					// start below.
					new WelcomeLauncher().startActivity(activeContext);
					return;

				} else if (itemname.equals(usageMeterLabel)) {
					OMButtonTappedEvent event = new OMButtonTappedEvent(ButtonEventType.USAGEMETER);
					EventCenter.getInstance().broadcast(event);
					intent = new Intent(activeContext, UsageDashboard.class);

					startActivity = true;

				} else if (itemname.equals(speedTestLabel)) {
					OMButtonTappedEvent event = new OMButtonTappedEvent(ButtonEventType.SPEED_TEST);
					EventCenter.getInstance().broadcast(event);
					Intent speedTestIntent = new Intent(ConnectionQualityEvaluator.startTestAction);
					speedTestIntent.setClass(activeContext, SpeedTestActivity.class);
					intent = speedTestIntent;
					startActivity = true;

				} else if (itemname.equals(settingsLabel)) {
					intent = new Intent(activeContext, SettingsPreferenceActivity.class);

					startActivity = true;

				} else if (itemname.equals(helpLabel)) {
					intent = new Intent(activeContext, HelpActivity.class);

					startActivity = true;

				} else if (itemname.equals(hotspotFinderLabel)) {
					OmLogger.uiInfo(logTag, "hotspot finder");
					OMButtonTappedEvent event = new OMButtonTappedEvent(ButtonEventType.HOTSPOT_FINDER);
					EventCenter.getInstance().broadcast(event);
					intent = new Intent(activeContext, IpassMapsActivity.class);

					startActivity = true;

				} else if (itemname.equals(aboutLabel)) {
					intent = new Intent(activeContext, AboutActivity.class);

					startActivity = true;
				}
				else if (itemname.equals(imprintLabel)) {
					intent = new Intent(activeContext, ImprintDataPrivacyActivity.class);
					// Both legal entries open the same activity and differ only by the Pageview
					// extra: 1 for imprint, 2 for data privacy.
					intent.putExtra("Pageview", 1);
					startActivity = true;
				}
				else if (itemname.equals(dataPrivacyLabel)) {
					intent = new Intent(activeContext, ImprintDataPrivacyActivity.class);
					intent.putExtra("Pageview", 2);
					startActivity = true;
				}

				// A label that matches no branch, such as one from a list built before a locale
				// change, leaves startActivity false, so nothing happens.
				if (startActivity)
					activeContext.startActivity(intent);
			}
		}

	}

	private class LocaleChangeListener extends EventSubscriber<OMLocaleEvent> {

		@Override
		public void onEvent(OMLocaleEvent event) {
			OmLogger.debug(logTag, "Received locale changed event");
			Context context = App.getContext();
			// The locale is adjusted before reloading so the resources read return the new
			// language; lists already built keep the old text until they are rebuilt.
			LocaleHelper.adjustLocale(true, context);
			loadLabels(App.getContext());

		}

	}

}
