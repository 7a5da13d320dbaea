/*
 * Names the button or menu entry the user tapped as one fixed enum value, for receivers to switch
 * on.
 */
package com.sollevel.events;


/**
 * A button or menu entry was tapped.
 */
public class OMButtonTappedEvent extends OMEvent {

    private final ButtonEventType buttonTapped;

    public OMButtonTappedEvent(ButtonEventType buttonTapped) {
        this.buttonTapped = buttonTapped;
    }

    public ButtonEventType getButtonTapped() {
        return buttonTapped;
    }

    /**
     * The four SPEED_TEST values are separate constants, so code that handles speed tests must
     * match each one it cares about.
     */
    public enum ButtonEventType {
        SPEED_TEST,
        SPEED_TEST_START,
        SPEED_TEST_CANCEL,
        SPEED_TEST_RESTART,
        USAGEMETER,
        SENDLOG,
        TAKE_A_TOUR,
        HOTSPOT_FINDER,
        VERIFY_NOW_BUTTON,
        MANUAL_PROFILE_UPDTATE,
        SNOOZE,
        DONT_NOTIFY
    }
}
