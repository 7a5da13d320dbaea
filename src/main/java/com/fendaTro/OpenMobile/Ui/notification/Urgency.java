package com.fendaTro.OpenMobile.Ui.notification;

/**
 * Priority levels stored by the builder; getUrgency falls back to Normal when none is set.
 */
public enum Urgency {
    UrgentWithDismissAll,
    Urgent,
    High,
    Normal,
    Low
}
