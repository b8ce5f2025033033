/*
 * Receives connection and disconnection events, and characteristic value changes keyed by UUID.
 */
package com.brivetia.skanappplus;

import java.util.UUID;

public interface BluetoothCallback
{
    void onConnected();

    void onCharacteristicChanged(UUID uuid, byte[] value);

    void onDisconnected();
}
