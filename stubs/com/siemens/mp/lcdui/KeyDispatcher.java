package com.siemens.mp.lcdui;

/**
 * Stand-in for the Siemens phone API: receives the key presses of a Siemens Form first.
 */
public interface KeyDispatcher {
    /**
     * Returns true when the key is used up, false to let the form handle it too.
     */
    boolean keyEvent(int keyCode);
}
