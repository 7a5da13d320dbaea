/*
 * Posts a notification and treats its dismissal as the action's completion. If
 * NotificationsManager accepts the post, execute returns false, so a synchronous executor waits.
 * On dismissal, the listener runs the action mapped from the pressed button, or marks this action
 * aborted when the button has no response type. Either way, it then fires the callback.
 */
package com.fendaTro.OpenMobile.events;

import android.os.Bundle;

import com.fendaTro.OpenMobile.Ui.notification.Button2;
import com.fendaTro.OpenMobile.Ui.notification.Button2.ButtonAction;
import com.fendaTro.OpenMobile.Ui.notification.Button2.ResponseType;
import com.fendaTro.OpenMobile.Ui.notification.NotificationListener;
import com.fendaTro.OpenMobile.Ui.notification.NotificationsManager;
import com.fendaTro.OpenMobile.Ui.notification.Origin;
import com.fendaTro.OpenMobile.Ui.notification.ResponseKey;
import com.sollevel.activation.ServiceAction;
import com.sollevel.util.OmLogger;

final class NotifyAction extends EventAction {
    final ResponseKey notification;
    private static String TAG = "OMEventActionMgr.NotifyAction";
    
    NotifyAction(String name, ActionScope scope, ActionSource from, boolean isSynchronous,
            String notificationId) {
        super(name, scope, from, isSynchronous);
        // The key combines the origin mapped from this action's source with the configured
        // notification id.
        notification = new ResponseKey(toUiSource(), notificationId);
    }

    private Origin toUiSource() {
        Origin target = Origin.iPass;
        switch (store) {
        case iPass:
            target = Origin.iPass;
            break;
        case Customer:
            target = Origin.Customer;
            break;
        case Partner:
            target = Origin.Partner;
            break;
        default:
            break;
        }
        return target;
    }
    
    /**
     * Button actions without a match become DoNothing, so ActionFactory.create always gets a case
     * it handles and does not return null here.
     */
    private ServiceAction toSmcAction(ButtonAction target) {
        ServiceAction action = ServiceAction.DoNothing;
        switch (target) {
        case Connect:
            action = ServiceAction.ConnectAction;
            break;
        case Disconnect:
            action = ServiceAction.DisconnectAction;
            break;
        case Deactivate:
            action = ServiceAction.DeactivateAction;
            break;
        case Update:
            action = ServiceAction.UpdateAction;
            break;
        default:
            break;
        }
        return action;
    }

    @Override
    public boolean execute(final ActionCallback cb) {
        boolean isPosted = true;
        try {
            this.aborted = false;
            isPosted = NotificationsManager.getInstance().postNotification(notification,
                    new NotificationListener() {
                        @Override
                        public void onNotificationDismissed(Button2 btn) {
                            if (btn != null) {
                                if (btn.getType() != ResponseType.Uninitialized) {
                                    // With an empty Bundle, the new action has a null name and
                                    // scope ANY, and is asynchronous; a Connect button yields a
                                    // WifiConnectAction with no ssid.
                                    EventAction action = ActionFactory.create(store, toSmcAction(btn.getAction()), new Bundle());
                                    action.execute(null);
                                } else {
                                    aborted = true;
                                }
                            }
                            // Reached for a null button and for an aborted dismissal too, so every
                            // dismissal releases a waiting executor.
                            onCompleted(cb);
                        }
                    });
        } catch (Exception e) {
            OmLogger.e(TAG, e.toString());
            e.printStackTrace();
            isPosted = false;
        }
        // If posting fails or throws, this returns true and no callback is awaited.
        return !isPosted;
    }
}
