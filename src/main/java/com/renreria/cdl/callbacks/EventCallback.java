package com.renreria.cdl.callbacks;

import com.renreria.cdl.enums.InkDeviceEvent;
import com.renreria.cdl.enums.UserAction;

/**
 * Receives the events of a device and the actions it waits for from the user.
 */
public interface EventCallback {

    /**
     * @param event     the event
     * @param eventInfo its value: the level (Integer) for BATTERY_LEVEL_EVENT, Boolean for
     *                  IS_CHARGING_EVENT, the new InkDeviceStatus for STATUS_CHANGED, null otherwise
     */
    void onEvent(InkDeviceEvent event, Object eventInfo);

    /**
     * The device waits for the user to perform the given action.
     */
    void onUserActionExpected(UserAction action);

    /**
     * The awaited action was performed (true) or not in time (false).
     */
    void onUserActionCompleted(UserAction action, boolean completeSuccessfully);
}
