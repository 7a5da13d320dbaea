/*
 * Turns the CustomEventActions section of the engine config into (trigger, action type, parameter
 * Bundle) triples and passes each one to an EventActionSink, one per Action element. The base
 * parser calls processXml for each pull event, and the method reacts by element: an Event start
 * tag sets the current trigger, an Action start tag opens a fresh parameter Bundle, and
 * NotifyAction and ConnectAction start tags add their attribute to that Bundle. The end tag of a
 * typed child sets the action type, and the Action end tag hands all three values to the sink.
 * trigger, actionType and actionParams are shared across these calls, so the result depends on the
 * document's nesting order.
 */
package com.sollevel.config;

import android.os.Bundle;

import com.sollevel.activation.LifecycleEvent;
import com.sollevel.activation.ServiceAction;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses the custom event actions of the engine config and hands
 * each action to an EventActionSink.
 * 
 */
public class CustomEventActionsParser extends XmlParserBase
{

    /**
     * Element names, which the path arrays below list from the root down to the element each path
     * matches.
     */
    private final String                customEventActionsTag = "CustomEventActions";
    private final String                eventsTag           = "Events";
    private final String                eventTag            = "Event";
    private final String                actionsTag          = "Actions";
    private final String                actionTag           = "Action";
    private final String                notifyActionTag     = "NotifyAction";
    private final String                connectActionTag    = "ConnectAction";
    private final String                deactivateActionTag = "DeactivateAction";
    private final String                disconnectActionTag = "DisconnectAction";
    private final String                updateActionTag     = "UpdateAction";

    private final String                nameAttr            = "name";                            // Action name
    private final String                idAttr              = "id";
    private final String                descriptionAttr     = "description";
    private final String                synchronousAttr     = "synchronous";
    private final String                networkNameAttr     = "networkname";
    private final String                scopeAttr           = "scope";
    /**
     * Holds the same value as nameAttr but is read on the Event element, not on Action.
     */
    private final String                eventNameAttr       = "name";

    /** Path to an event tag */
    private final String[]              eventPath           = { customEventActionsTag, eventsTag, eventTag };
    /** Path to an action */
    private final String[]              actionPath          = { customEventActionsTag, eventsTag, eventTag,
                                                                    actionsTag, actionTag };
    /** Path to a notify action */
    private final String[]              notifyPath          = { customEventActionsTag, eventsTag, eventTag,
                                                                    actionsTag, actionTag, notifyActionTag };
    /** Path to a connect action */
    private final String[]              connectPath         = { customEventActionsTag, eventsTag, eventTag,
                                                                    actionsTag, actionTag, connectActionTag };
    /** Path to a deactivate action */
    private final String[]              deactivatePath      = { customEventActionsTag, eventsTag, eventTag,
                                                                    actionsTag, actionTag, deactivateActionTag };
    /** Path to a disconnect action */
    private final String[]              disconnectPath      = { customEventActionsTag, eventsTag, eventTag,
                                                                    actionsTag, actionTag, disconnectActionTag };
    /** Path to a update action */
    private final String[]              updatePath          = { customEventActionsTag, eventsTag, eventTag,
                                                                    actionsTag, actionTag, updateActionTag };

    /**
     * Receives each finished Action; it is set once in the constructor.
     */
    private EventActionSink             actionSink;

    /**
     * Event being read; it applies to every Action until the next Event start tag replaces it, and
     * it is null before the first Event.
     */
    private LifecycleEvent              trigger;
    /**
     * Reset to DoNothing at each Action start, so an Action with no recognized typed child reaches
     * the sink as DoNothing.
     */
    private ServiceAction               actionType;
    /**
     * A new Bundle is made at each Action start, so a Bundle already given to the sink is not
     * changed by later Actions.
     */
    private Bundle                      actionParams;

    /**
     * Set when the OnAppFirstLaunch event contains the terms and conditions action.
     */
    private boolean                     firstLaunchAction   = false;

    /**
     * Becomes true during parsing only if an Action under an OnAppFirstLaunch Event had the
     * terms-and-conditions name; nothing here sets it back to false.
     */
    public boolean hasFirstLaunchAction()
    {
        return firstLaunchAction;
    }

    public interface EventActionSink
    {
        public void add(LifecycleEvent trigger, ServiceAction actionType, Bundle params);

    }

    public CustomEventActionsParser(EventActionSink sink)
    {
        actionType = ServiceAction.DoNothing;
        actionSink = sink;

    }

    /**
     * Builds a new Bundle from the Action start tag. Description and name are stored even when
     * absent, as null; scope is added only if present. Example: synchronous="TRUE" stores
     * IsSynchronous true, while a missing attribute stores false.
     */
    private void readActionParams(XmlPullParser xpp)
    {
        actionParams = new Bundle();
        String desc = xpp.getAttributeValue(null, descriptionAttr);
        actionParams.putString("Description", desc);
        String synchronous = xpp.getAttributeValue(null, synchronousAttr);
        actionParams.putBoolean("IsSynchronous", isTrue(synchronous));
        String nameValue = xpp.getAttributeValue(null, nameAttr);
        actionParams.putString(nameAttr, nameValue);
 
        String scopeValue = xpp.getAttributeValue(null, scopeAttr);
        if (scopeValue != null)
            actionParams.putString(scopeAttr, scopeValue);
        /*
         * Flag an OnAppFirstLaunch event whose action is the terms and
         * conditions action
         */
        if(trigger == LifecycleEvent.OnAppFirstLaunch &&
                nameValue != null &&
                nameValue.equals("iPass.TermsAndConditions")){
            firstLaunchAction = true;
        }
    }

    /**
     * Determine if the type of a string is true or false.
     * @param s - the string to determine, expecting to be "true" or "false";
     * @return true if s equal to "true", otherwise will return false.
     */
    private boolean isTrue(String s)
    {
        // compareToIgnoreCase gives 0 only for an exact match ignoring case, so "True" passes but
        // "yes" or " true" do not.
        return (s != null) && s.compareToIgnoreCase("true") == 0;
    }

    @Override
    protected boolean processXml(XmlPullParser xpp) throws XmlPullParserException
    {
        switch (xpp.getEventType())
        {
        case (XmlPullParser.START_TAG):
            if (isCurrentPath(eventPath))
            {
                // valueOf needs the name attribute to match a LifecycleEvent constant exactly; a
                // missing or unknown name throws out of processXml.
                trigger = LifecycleEvent.valueOf(xpp.getAttributeValue(null, eventNameAttr));
            }
            else if (this.isCurrentPath(actionPath))
            {
                this.readActionParams(xpp);
                actionType = ServiceAction.DoNothing; // if an action fails to be
                                                       // set in the END_TAG,
                                                       // this prevents it from
                                                       // carrying over from the
                                                       // previous pass through.
            }
            else if (this.isCurrentPath(notifyPath))
            {
                // add network notification id as parameter
                actionParams.putString("NotificationId", xpp.getAttributeValue(null, idAttr));
            }
            else if (this.isCurrentPath(connectPath))
            {
                // The networkname attribute becomes the ssid parameter; Disconnect, Deactivate and
                // Update actions add nothing to the Bundle.
                actionParams.putString("ssid", xpp.getAttributeValue(null, networkNameAttr));
            }
            break;
        case (XmlPullParser.END_TAG):
        	// A typed child closes before its Action does, so actionType is set by the time the
        	// Action end tag arrives; if there are several typed children, the last one to close
        	// wins.
        	if (this.isCurrentPath(notifyPath))
            {
                actionType = ServiceAction.NotifyAction;
            }
            else if (this.isCurrentPath(connectPath))
            {
                actionType = ServiceAction.ConnectAction;
            }
            else if (this.isCurrentPath(disconnectPath))
            {
                actionType = ServiceAction.DisconnectAction;
            }
            else if (this.isCurrentPath(deactivatePath))
            {
                actionType = ServiceAction.DeactivateAction;
            }
            else if (this.isCurrentPath(updatePath))
            {
                actionType = ServiceAction.UpdateAction;
            }
            else if (this.isCurrentPath(actionPath))
            {
                // The sink gets the Bundle object itself, and several Actions can share the same
                // trigger.
                actionSink.add(trigger, actionType, actionParams);
            }
        }
        // Returns true for every event type, including the ones not handled above.
        return true;
    }
}
