/*
 * Collects what a presenter needs to display one notification, filled in by chaining the public
 * setters and add methods. NotificationFactory reads the type to choose a presenter and passes
 * this builder to it. Presenters call resolveAll before reading any text, so label-based parts get
 * content from the resolver. They then read the lists through getters that return fresh copies.
 */
package com.fendaTro.OpenMobile.Ui.notification;

import android.app.PendingIntent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class NotificationBuilder {
    private NotificationType  type;
    private ResponseKey       responseKey;
    private Title             title;

    private List<Message2>    messages;
    private int               timeout;
    private List<CheckBoxOption>  checkBoxes;
    private List<Button2>     buttons;
    private Severity          severity;
    private Urgency           urgency;

    /**
     * Category defaults to General; presenters pass it to NotificationPolicy to decide whether
     * they may show.
     */
    private NotificationCategory category = NotificationCategory.General;

    private ResourceStore     resolver;

    private int statusBarNotificationId;
    private PendingIntent contentIntent;
    private boolean cancelable;

    public NotificationBuilder(ResponseKey responseKey, NotificationType type)
    {
        setResponseKey(responseKey);
        setType(type);
        // Notifications are cancelable unless setCancelable(false) is called later.
        cancelable = true;
    }

    private NotificationBuilder setType(NotificationType t)
    {
        type = t;
        return this;
    }

    private NotificationBuilder setResponseKey(ResponseKey key)
    {
        responseKey = key;
        return this;
    }

    /**
     * Returns a new ArrayList even for a null list, so callers can iterate or check the size
     * without null checks, and changes to the copy leave the builder's list alone. The elements
     * themselves are shared.
     */
    private <T> List<T> copyOf(List<T> lst)
    {
        List<T> copy = new ArrayList<T>();
        if (lst != null) {
            copy.addAll(lst);
        }
        return copy;
    }

    PendingIntent getContentIntent() {
        return contentIntent;
    }

    NotificationBuilder setResolver(ResourceStore res)
    {
        resolver = res;
        return this;
    }

    /**
     * Each list is created on its first add. Buttons keep insertion order, so findStoredResponse
     * returns the earliest button of a matching type.
     */
    public NotificationBuilder addButton(Button2 button)
    {
        if (buttons == null) {
            buttons = new ArrayList<Button2>();
        }

        buttons.add(button);
        return this;
    }

    public NotificationBuilder addCheckBox(CheckBoxOption checkBox)
    {
        if (checkBoxes == null)
            checkBoxes = new ArrayList<CheckBoxOption>();

        checkBoxes.add(checkBox);
        return this;
    }

    public NotificationBuilder addMessage(Message2 message)
    {
        if (messages == null) {
            // Insertion order is kept; the status bar and toast presenters display only the first
            // message.
            messages = new LinkedList<Message2>();
        }

        messages.add(message);
        return this;
    }

    ResponseKey getResponseKey()
    {
        return responseKey;
    }

    NotificationType getType()
    {
        return type;
    }

    Severity getSeverity() {
        return severity;
    }

    Urgency getUrgency()
    {
        // A missing urgency is replaced by Normal on the first read and kept, so later reads
        // agree.
        if (urgency == null)
            urgency = Urgency.Normal;

        return urgency;
    }

    /**
     * Seconds, as passed to setTimeout; stays 0 unless set.
     */
    int getTimeout()
    {
        return timeout;
    }

    String getTitle()
    {
        // Null when no title was set; a label-based title also yields null until resolveAll has
        // run with a resolver.
        String result = null;
        if (title != null) {
            result = title.getText();
        }
        return result;
    }

    public NotificationCategory getNotificationCategory() {
        return category;
    }

    public int getStatusBarNotificationId() {
        return statusBarNotificationId;
    }

    boolean isCancelable() {
        return cancelable;
    }

    List<Message2> getMessages()
    {
        return copyOf(messages);
    }

    List<Button2> getButtons()
    {
        return copyOf(buttons);
    }

    List<CheckBoxOption> getCheckBoxes()
    {
        return copyOf(checkBoxes);
    }

    /**
     * Without a resolver nothing happens, and label-based texts keep a null text. Only texts that
     * hold a label take content from the resolver; resource- and string-based ones have no label
     * and are left unchanged. Calling it again re-reads the entries.
     */
    void resolveAll()
    {
        if (resolver != null) {
            ArrayList<NotificationText> resolvables = new ArrayList<NotificationText>();

            if (this.buttons != null)
                resolvables.addAll(buttons);
            if (this.checkBoxes != null)
                resolvables.addAll(checkBoxes);
            if (this.messages != null)
                resolvables.addAll(messages);
            if (this.title != null)
                resolvables.add(title);

            for (NotificationText res : resolvables) {
                res.resolve(resolver);
            }
        }
    }

    public NotificationBuilder setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
        return this;
    }

    public NotificationBuilder setContentIntent(PendingIntent contentIntent)
    {
        this.contentIntent = contentIntent;
        return this;
    }

    /**
     * Stores the severity that getSeverity returns.
     */
    public NotificationBuilder setIcon(Severity s) {
        this.severity = s;
        return this;
    }

    public NotificationBuilder setNotificationCategory(NotificationCategory category)
    {
        this.category = category;
        return this;
    }

    /**
     * Stores the urgency that getUrgency returns.
     */
    public NotificationBuilder setPriority(Urgency u) {
        this.urgency = u;
        return this;
    }

    /**
     * RichStatusBarNotification posts and cancels under this ID, while StatusBarNotification uses
     * its own fixed tag and ID.
     */
    public NotificationBuilder setStatusBarNotificationId(int id)
    {
        this.statusBarNotificationId = id;
        return this;
    }

    public NotificationBuilder setTimeout(int seconds)
    {
        timeout = seconds;
        return this;
    }

    public NotificationBuilder setTitle(Title title) {
        this.title = title;
        return this;
    }
}
