package com.renreria.cdl.enums;

/**
 * Actions a device asks the user to perform on it.
 */
public enum UserAction {
    /**
     * Each is announced by onUserActionExpected and closed by onUserActionCompleted.
     */
    HOLD_BUTTON_TO_ENTER_USER_CONFIRMATION_MODE,
    TAP_BUTTON_TO_CONFIRM_CONNECTION,
    TAP_BUTTON_TO_RESTORE_CONNECTION
}
