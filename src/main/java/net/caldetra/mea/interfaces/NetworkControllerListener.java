/*
 * Callback receiving an EEventType plus any number of untyped values.
 */
package net.caldetra.mea.interfaces;

import net.caldetra.mea.constants.EEventType;

public interface NetworkControllerListener {
    void onNetworkTaskFinished(EEventType _type, Object... _data);
}
