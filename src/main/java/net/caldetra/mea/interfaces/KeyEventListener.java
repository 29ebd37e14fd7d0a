/*
 * Declares one callback that receives a pressed key's int code.
 */
package net.caldetra.mea.interfaces;

public interface KeyEventListener {
    void onKeyEvent(int _keyCode);
}
