/*
 * A notification text that also carries the response type the button reports and the action it
 * triggers.
 */
package com.fendaTro.OpenMobile.Ui.notification;

public class Button2 extends NotificationText {
    public enum ButtonAction {
        Uninitialized,
        DoNothing,
        Connect,
        Disconnect,
        Deactivate,
        Update
    }

    /**
     * These constant names are stored in preferences and parsed back with valueOf, so renaming one
     * stops earlier stored responses from being read.
     */
    public enum ResponseType {
        Uninitialized,
        Accept,
        Reject,
        Neutral
    }

    private ResponseType type;
    private ButtonAction action;

    /**
     * Resource-string buttons always start with action Uninitialized; only the label constructor
     * takes an explicit action.
     */
    public Button2(ResponseType t, int res, Object... params) {
        super(res, params);

        type = t;
        action = ButtonAction.Uninitialized;
    }

    public Button2(ResponseType t, Label label, ButtonAction action) {
        super(label);
        type = t;
        this.action = action;
    }

    public ButtonAction getAction() {
        return action;
    }

    public ResponseType getType() {
        return type;
    }
}
