/*
 * Turns a notification configuration XML document into NotificationBuilder objects and reports
 * each one to a ConfigListener. processXml runs once per pull-parser event, and start tags are
 * matched against the fixed tag paths below to choose which attributes to read. The end tags of
 * Notification and NotificationConfig hand over what was gathered. State carries between events in
 * fields: the Notification start tag records id and priority, the
 * Toast/Dialog/Agreement/Statusbar/DoNotAskAgain start tag creates currentNotification, and Label,
 * Button and Checkbox children add to that builder. The listener builds keys and labels, so string
 * ids are not resolved to text here.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import com.sollevel.config.XmlParserBase;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotificationConfigParser extends XmlParserBase
{

    // Configuration related tags
    private final String configTag        = "NotificationConfig";
    private final String notificationsTag = "Notifications";
    private final String notificationTag  = "Notification";
    private final String idAttr           = "id";
    private final String priorityAttr     = "priority";

    private final String toastTag         = "Toast";
    private final String dialogTag        = "Dialog";
    private final String agreementTag     = "Agreement";
    private final String doNotAskTag      = "DoNotAskAgain";
    private final String statusbarTag     = "Statusbar";

    private final String labelTag         = "Label";
    private final String buttonTag        = "Button";
    private final String checkboxTag      = "Checkbox";

    private final String titleIdAttr      = "titleid";
    private final String timeoutAttr      = "timeout";
    private final String iconTag          = "Icon";
    private final String typeAttr         = "type";
    private final String textIdAttr       = "textid";
    private final String onClickAttr      = "onClickAction";

    private final String configIdAttr     = "id";
    private final String delimiterAttr    = "delimiter";
    private final String versionAttr      = "version";

    /**
     * Each path lists element names from the root down to the element it selects, for comparison
     * by isCurrentPath. An element is therefore recognised only at that exact nesting.
     */
    private final String[] configPath           = { configTag };
    private final String[] notificationPath     = { configTag, notificationsTag, notificationTag };
   
    private final String[] toastPath            = { configTag, notificationsTag, notificationTag, toastTag };
    private final String[] dialogPath           = { configTag, notificationsTag, notificationTag, dialogTag };
    private final String[] agreementPath        = { configTag, notificationsTag, notificationTag, agreementTag };
    private final String[] doNotAskPath         = { configTag, notificationsTag, notificationTag, doNotAskTag };
    private final String[] statusbarPath        = { configTag, notificationsTag, notificationTag, statusbarTag };

    /**
     * Child paths are told apart by their parent. A Label under Dialog, Agreement or DoNotAskAgain
     * goes to readLabelAttributes, but a Checkbox is recognised only under DoNotAskAgain.
     */
    private final String[] dialogLabelPath      = { configTag, notificationsTag, notificationTag, dialogTag, labelTag };
    private final String[] dialogButtonPath     = { configTag, notificationsTag, notificationTag, dialogTag, buttonTag };

    private final String[] agreementLabelPath   = { configTag, notificationsTag, notificationTag, agreementTag, labelTag };
    private final String[] agreementButtonPath  = { configTag, notificationsTag, notificationTag, agreementTag, buttonTag };

    private final String[] doNotAskLabelPath    = { configTag, notificationsTag, notificationTag, doNotAskTag, labelTag };
    private final String[] doNotAskButtonPath   = { configTag, notificationsTag, notificationTag, doNotAskTag, buttonTag };
    private final String[] doNotAskCheckboxPath = { configTag, notificationsTag, notificationTag, doNotAskTag, checkboxTag };

    public interface ConfigListener
    {
        void addNotification(NotificationBuilder n); // Notification builder fully initialized. 
        /**
         * Called with the raw id attribute, which may be null. It is used both to key a new
         * builder and to name a notification to remove.
         */
        ResponseKey createNotificationId(String target);
        void setVersionInfo(String location, String delimiter, String string);
        Label createStringId(String resourceId);
        void  removeNotification(ResponseKey id);
    }

    private String             configId;
    private String             delimiter;
    private String             configVersion;
    /**
     * Set at each Notification start tag and read when its type element creates the builder or
     * when the Notification ends. priority is not reset by clearNotification; it is overwritten at
     * the next Notification start.
     */
    private String             notificationId = null;
    private Urgency            priority       = null;
    /**
     * Label, Button and Checkbox handlers dereference this. They run only on paths nested inside a
     * type element, whose start tag has already set it.
     */
    private NotificationBuilder currentNotification = null;

    ConfigListener             listener = null;

    public NotificationConfigParser(ConfigListener listener)
    {
        this.listener = listener;
    }

    /**
     * Run after the version info is reported, so a later NotificationConfig root does not inherit
     * old values.
     */
    private void clearConfig()
    {
        configId = null;
        delimiter = null;
        configVersion = null;
    }

    private void readConfigAttributes(XmlPullParser parser)
    {
        configId = parser.getAttributeValue(null, configIdAttr);
        delimiter = parser.getAttributeValue(null, delimiterAttr);
        configVersion = parser.getAttributeValue(null, versionAttr);
    }

    private void clearNotification()
    {
        currentNotification = null;
        notificationId = null;
    }

    private void readNotificationAttributes(XmlPullParser parser)
    {
        notificationId = parser.getAttributeValue(null, idAttr);
        String priorityStr = parser.getAttributeValue(null, priorityAttr);
        if (priorityStr == null)
        {
            // A missing priority attribute falls back to Urgency.Normal. Any other value must
            // match a constant name exactly, because Enum.valueOf is case-sensitive:
            // priority="Normal" works, while "normal" throws IllegalArgumentException unless such
            // a constant exists.
            priorityStr = Urgency.Normal.toString();
        }
        priority = Urgency.valueOf(priorityStr);
    }

    /**
     * Shared by Dialog, Agreement and DoNotAskAgain. The title is optional, and the icon comes
     * from an attribute named "Icon" that defaults to Severity.None.
     */
    private void readDialogAttributes(XmlPullParser parser)
    {
        currentNotification.setPriority(priority);
        String titleId = parser.getAttributeValue(null, titleIdAttr);
        if (titleId != null)
        {
            currentNotification.setTitle(new Title(listener.createStringId(titleId)));
        }
        String severity = parser.getAttributeValue(null, iconTag);
        if(severity == null) {
            severity = Severity.None.toString();
        }
        currentNotification.setIcon(Severity.valueOf(severity));
    }

    private void readToastAttributes(XmlPullParser parser)
    {
        currentNotification.setPriority(priority);
        String messageId = parser.getAttributeValue(null, textIdAttr);
        currentNotification.addMessage(new Message2(listener.createStringId(messageId)));
        String timeout = parser.getAttributeValue(null, timeoutAttr);
        // Integer.parseInt turns timeout="3000" into 3000, but a missing or non-numeric timeout
        // throws NumberFormatException and stops parsing.
        currentNotification.setTimeout(Integer.parseInt(timeout));
    }

    private void readStatusbarAttributes(XmlPullParser parser)
    {
        currentNotification.setPriority(priority);
        String titleId = parser.getAttributeValue(null, titleIdAttr);
        // Unlike dialogs, both titleid and textid are passed on whether present or not.
        currentNotification.setTitle(new Title(listener.createStringId(titleId)));
        String textId = parser.getAttributeValue(null, textIdAttr);
        currentNotification.addMessage(new Message2(listener.createStringId(textId)));
    }

    private void readLabelAttributes(XmlPullParser parser)
    {
        String textId = parser.getAttributeValue(null, textIdAttr);
        currentNotification.addMessage(new Message2(listener.createStringId(textId)));
    }

    private void readButtonAttributes(XmlPullParser parser)
    {
        String typeStr =  parser.getAttributeValue(null, typeAttr);
        String labelId = parser.getAttributeValue(null, textIdAttr);
        String actionStr = parser.getAttributeValue(null, onClickAttr);
        // type and onClickAction must name constants of Button2.ResponseType and
        // Button2.ButtonAction. If either attribute is missing, a null goes to valueOf, which
        // throws NullPointerException.
        Button2 b = new Button2(Button2.ResponseType.valueOf(typeStr), listener.createStringId(labelId), Button2.ButtonAction
                .valueOf(actionStr));
        currentNotification.addButton(b);
    }

    private void readCheckboxAttributes(XmlPullParser parser)
    {
        String checkboxLabelId = parser.getAttributeValue(null, textIdAttr);
        currentNotification.addCheckBox(new CheckBoxOption(listener.createStringId(checkboxLabelId)));
    }

    @Override
    protected boolean processXml(XmlPullParser parser) throws XmlPullParserException
    {
        switch (parser.getEventType())
        {
        case XmlPullParser.START_TAG:
            // The paths differ in length or in their last tags, so at most one branch matches a
            // start tag.
            if (isCurrentPath(configPath))
            {
                readConfigAttributes(parser);
            }
            else if (isCurrentPath(notificationPath))
            {
                readNotificationAttributes(parser);
            }
            else if (isCurrentPath(toastPath))
            {
                // Each type element replaces currentNotification, so if a Notification holds two
                // type elements, only the last reaches the listener.
                currentNotification = new NotificationBuilder(listener.createNotificationId(notificationId), NotificationType.Toast);
                readToastAttributes(parser);
            }
            else if (isCurrentPath(dialogPath))
            {
                currentNotification = new NotificationBuilder(listener.createNotificationId(notificationId), NotificationType.Dialog);
                readDialogAttributes(parser);
            }
            else if (isCurrentPath(agreementPath))
            {
                currentNotification = new NotificationBuilder(listener.createNotificationId(notificationId), NotificationType.AgreementDialog);
                readDialogAttributes(parser);
            }
            else if (isCurrentPath(statusbarPath))
            {
                currentNotification = new NotificationBuilder(listener.createNotificationId(notificationId), NotificationType.StatusBarNotification);
                readStatusbarAttributes(parser);
            }
            else if (isCurrentPath(doNotAskPath))
            {
                currentNotification = new NotificationBuilder(listener.createNotificationId(notificationId), NotificationType.DialogWithDonotAskAgain);
                readDialogAttributes(parser);
            }
            else if (isCurrentPath(dialogButtonPath) || isCurrentPath(agreementButtonPath) || isCurrentPath(doNotAskButtonPath))
            {
                readButtonAttributes(parser);
            }
            else if (isCurrentPath(doNotAskCheckboxPath))
            {
                readCheckboxAttributes(parser);
            }
            else if (isCurrentPath(dialogLabelPath) || isCurrentPath(agreementLabelPath) || isCurrentPath(doNotAskLabelPath))
            {
                readLabelAttributes(parser);
            }
            break;
        case XmlPullParser.END_TAG:
            if (isCurrentPath(configPath))
            {
                // Values come from the root start tag and are null for absent attributes.
                listener.setVersionInfo(configId, delimiter, configVersion);
                clearConfig();
            } 
            else if (isCurrentPath(notificationPath))
            {
                if (currentNotification != null) {
                    listener.addNotification(currentNotification);
                    // Clearing is needed here: without it, a following Notification with no type
                    // element would hand over this builder again.
                    clearNotification();                    
                } else { // no notification parsed.
                    // A Notification with no type element makes the listener drop any notification
                    // already stored under that id.
                    listener.removeNotification(listener.createNotificationId(notificationId));
                }
            }

            break;
        }

        return true;
    }
}
