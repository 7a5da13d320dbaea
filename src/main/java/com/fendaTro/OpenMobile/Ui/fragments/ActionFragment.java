/*
 * Shows one or two action buttons and reports the tapped action to the host activity. The host
 * calls setAction or setActions once the view exists; these store the action for each button, and
 * bindButton sets the button's label and colour and shows the fragment again if it was hidden.
 * onClick maps the tapped view back to its stored action and passes it to the listener taken from
 * the activity in onAttach. clear blanks both labels, removes their backgrounds and hides the
 * fragment until the next bind.
 */
package com.fendaTro.OpenMobile.Ui.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fendaTro.OpenMobile.Ui.roboto.RobotoButtonView;
import com.lycadigital.lycawifi.R;
import com.sollevel.util.DeviceInfo;
import com.sollevel.util.OmLogger;
import com.sollevel.util.StringUtil2;

public class ActionFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Used as the tag for every log call in this class.
	 */
	public static String TAG = "ActionFragment";

	private RobotoButtonView primaryButton;
	private RobotoButtonView secondaryButton;

	private ActionClickListener actionClickListener;
	private ActionType primaryAction;
	private ActionType secondaryAction;
	/**
	 * True after setActions and false after setAction; onClick reads it to decide whether a tapped
	 * button stays on screen.
	 */
	private boolean dualActions;
	private LinearLayout container;

	/**
	 * Action types
	 */
	public enum ActionType
	{
		UNKNOWN,
		LOGIN,
		LAUNCH_BROWSER,
		DISCONNECT
	};

	/**
	 * Container Activity must implement this interface
	 */
	public interface ActionClickListener
	{
		/**
		 * Receives the ActionType stored for whichever button was tapped.
		 */
		public void OnActionClickedListener(ActionType action);
	}

	/*
	 * Hide the action fragment
	 */
	private void hideFragment()
	{
		FragmentTransaction trans = getFragmentManager().beginTransaction();

		if (trans != null)
		{
			// Hides and commits only when the fragment is currently shown, so repeated clear calls
			// do not queue redundant transactions.
			if (!isHidden())
			{
				trans.hide(this);
				trans.commit();
			}
		}

	}

	/**
	 * Shows the fragment and the button, paints the action background colour and picks the label
	 * from the action; UNKNOWN leaves the old text and logs an error. Any exception is caught and
	 * logged, so a failure leaves the button partly bound instead of crashing the caller.
	 */
	private void bindButton(Resources resources, RobotoButtonView button, ActionType action)
	{
		// show the fragment if it is hidden
		try
		{
			FragmentTransaction trans = null;
			FragmentManager mgr = getFragmentManager();
			if (mgr != null)
			{
				trans = mgr.beginTransaction();
			}

			if (trans != null)
			{
				// Showing comes first so a fragment hidden by clear reappears as soon as new
				// actions are bound.
				if (isHidden())
				{
					trans.show(this);
					trans.commit();
				}
			}

			if (button != null)
			{
				// Needed because single-action onClick sets the tapped button INVISIBLE and
				// setAction sets the secondary GONE; rebinding must undo both.
				if (button.getVisibility() != View.VISIBLE)
				{
					button.setVisibility(View.VISIBLE);
				}
			}

			button.setBackgroundColor(resources.getColor(R.color.action_btn_background_color));

			switch (action)
			{
				case LOGIN:
					button.setText(R.string.nl_login);
					break;

				case LAUNCH_BROWSER:
					button.setText(R.string.action_launch_browser);
					break;

				case DISCONNECT:
					button.setText(R.string.nl_disconnect);
					break;
				default:
					OmLogger.error(TAG, "unhandled type:", action);
					break;
			}

		}
		catch (Exception e)
		{
			OmLogger.error(TAG, e.getMessage());
		}
	}

	/**
	 * Sets the appropriate version of setBackground based on the OS version
	 */

	@TargetApi(16)
	private void setButtonBackground(RobotoButtonView button, Drawable backgroundDrawable)
	{
		// Reference comparison skips redundant calls; passing null, as clear and onClick do,
		// removes the colour that bindButton applied.
		if (button.getBackground() != backgroundDrawable)
		{
			// setBackground exists only from API 16; older devices fall back to
			// setBackgroundDrawable.
			if (DeviceInfo.getAndroidSdkVersion() >= 16)
				button.setBackground(backgroundDrawable);
			else
				button.setBackgroundDrawable(backgroundDrawable);
		}
	}

	public static ActionFragment newInstance()
	{
		ActionFragment fragment = new ActionFragment();

		return fragment;
	}

	/**
	 * If called before onCreateView the null buttons throw, and the exception is only logged.
	 */
	public void clear()
	{
		try
		{
			String primaryText = (String) primaryButton.getText();
			String secondaryText = (String) secondaryButton.getText();

			if (!StringUtil2.isNullOrEmpty(primaryText))
				primaryButton.setText("");

			if (!StringUtil2.isNullOrEmpty(secondaryText))
				secondaryButton.setText("");

			setButtonBackground(primaryButton, null);
			setButtonBackground(secondaryButton, null);

			hideFragment();

		}
		catch (Exception e)
		{
			OmLogger.error(TAG, "Exception: ", e.getMessage());
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// The host activity itself must implement ActionClickListener, or attaching fails with
			// a ClassCastException naming the activity.
			actionClickListener = (ActionClickListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement OnUserClickedListener");
		}

	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Compares against the stored button references to choose the primary or secondary
			// action.
			if (v.equals(primaryButton))
			{
				actionClickListener.OnActionClickedListener(primaryAction);
			}
			else if (v.equals(secondaryButton))
			{
				actionClickListener.OnActionClickedListener(secondaryAction);
			}

			// In single-action mode the tapped button becomes INVISIBLE, keeping its layout space,
			// and loses its background until the next setAction rebinds it.
			if (dualActions == false)
			{
				((RobotoButtonView) v).setVisibility(View.INVISIBLE);
				setButtonBackground(((RobotoButtonView) v), null);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// this.container is the field; the parameter of the same name is the parent passed to
		// inflate.
		this.container = (LinearLayout) inflater.inflate(R.layout.button_layout, container, false);

		primaryButton = (RobotoButtonView) this.container.findViewById(R.id.button_action1);
		secondaryButton = (RobotoButtonView) this.container.findViewById(R.id.button_action2);

		primaryButton.setOnClickListener(this);
		secondaryButton.setOnClickListener(this);

		return this.container;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so the detached fragment does not keep a reference to the old activity; onAttach
		// sets it again.
		actionClickListener = null;
	}

	/**
	 * Called when setting a single action
	 */
	public void setAction(Resources resources, ActionType action)
	{
		// Touches the buttons, so it must run after onCreateView; the secondary button is GONE so
		// the primary fills the row alone.
		primaryAction = action;
		bindButton(resources, primaryButton, action);
		secondaryButton.setVisibility(View.GONE);
		dualActions = false;
	}

	/**
	 * Called when setting a dual action
	 */
	public void setActions(Resources resources, ActionType action1, ActionType action2)
	{
		// Both buttons are rebound and made visible; after this, tapped buttons stay visible.
		primaryAction = action1;
		secondaryAction = action2;

		bindButton(resources, primaryButton, action1);
		bindButton(resources, secondaryButton, action2);
		dualActions = true;
	}

}
