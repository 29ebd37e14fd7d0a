/*
 * Declares a single no-argument callback for a back button press.
 */
package net.caldetra.mea.interfaces;

public interface BackButtonListener {
    void backButtonPressed();
}
