package com.selvovo.hwmonitorpro;

/**
 * Callback through which an int value is handed to the fragment.
 */
public interface FragmentCommunicator {
    public void passDataToFragment(int someValue);

}
