/*
 * Base for the text parts of a notification, which come from a string resource, literal text or a
 * label resolved later against a ResourceStore.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import com.fendaTro.OpenMobile.App;
import com.fendaTro.OpenMobile.Ui.notification.ResourceStore.ResourceEntry;
import com.fendaTro.OpenMobile.Ui.notification.ResourceStore.ResourceType;

public abstract class NotificationText {

    protected String      text;
    protected ResourceEntry resolved;
    protected Label label;

    public NotificationText(Label label) {
        this.label = label;
    }

    public NotificationText(int resId, Object... params){
        // A resource ID of 0 or less leaves text null instead of looking it up.
        if (resId > 0){
            text = App.getContext().getResources().getString(resId, params);
        }
    }

    public NotificationText(String text) {
        // Null becomes an empty string, so texts made this way never return null.
        this.text = text == null ? "" : text;
    }

    String getText() {
        return text;
    }

    void resolve(ResourceStore resolver) {
        // Only label-based texts resolve. The resolver must return an entry for the label, and the
        // entry's type is kept for getType2.
        if (label != null) {
            resolved = resolver.getEntry(label.getValue());
            text = resolved.readContent();
        }
    }

    ResourceType getType2() {
        // Text is the default, so anything not resolved counts as plain text.
        ResourceType type = ResourceType.Text;
        if (resolved != null) {
            type = resolved.getType();
        }
        return type;
    }
}
