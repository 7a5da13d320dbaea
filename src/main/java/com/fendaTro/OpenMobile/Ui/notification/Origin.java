package com.fendaTro.OpenMobile.Ui.notification;

// Source part of a ResponseKey
public enum Origin {
    /**
     * Becomes the prefix of the stored response key, e.g. Builtin:welcome.
     */
    Builtin,
    iPass,
    Customer,
    Partner
}
