/*
 * Contract for handing a single int value to an activity.
 */
package com.selvovo.hwmonitorpro;

public interface ActivityCommunicator {
    public void passDataToActivity(int someValue);

}
